/*
 * Shows the requests of the device currently in use, with a footer label that reads either "none"
 * or "end". Tapping that footer asks the host activity to load the next page. onAttach stores the
 * application and the page listener. onCreateView builds the list and its footer, then runs
 * updateDeviceRequests, and onActivityCreated runs it again. updateDeviceRequests finds the device
 * by serial from the name in use.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class DeviceRequestsFragment extends Fragment {
	
	public static final String DEBUG_TAG = "DeviceRequestsFragment";

    private ApplicationController application;
    private Device device;
    private ListView listRequests;
    private DeviceRequestsAdapter adapterDR;
    private TextView textFooter;
    private OnNextPageRequestsClickListener activityNextPageCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		application.printLog("D", DEBUG_TAG, "onActivityCretaed");
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        updateDeviceRequests();

    }

    public void updateDeviceRequests() {
        application.setSelectTab(false);
        String sn=application.getSerialFromName(application.getDeviceInUse());
        device=application.getDevice(sn);
        // If no device matches the serial, the adapter and the footer text are left as they were.
        if (device!=null) {
            // The adapter is built once, with the device found on the first call. Later calls only
            // notify it to re-read the data.
            if (adapterDR==null){
                adapterDR = new DeviceRequestsAdapter(getActivity(), application, device);
                listRequests.setAdapter(adapterDR);
            }
            else
                adapterDR.notifyDataSetChanged();
            if (device.getCountRequests()==0){
                textFooter.setText(getResources().getString(R.string.device_requests_none));
            }
            else {
                textFooter.setText(getResources().getString(R.string.device_requests_end));
            }
        }
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = (ApplicationController) activity.getApplication();
		
		// Attaching fails at once when the host activity does not implement the listener, and the
		// exception message names that activity.
		try {
            this.activityNextPageCallback = (OnNextPageRequestsClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()	+ " must implement OnNextPageRequestsClickListener");
        }
		
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    		Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.activity_device_requests, container, false);

	        // The footer is inflated with no parent and added to the list, so it sits after the
	        // last request.
	        View footerList = inflater.inflate(R.layout.item_footer, null);
	        
	        textFooter = (TextView) footerList.findViewById(R.id.labelFooter);
	        
	        // Tapping the footer loads the next page of requests, if any
	        textFooter.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // Reads the device set by updateDeviceRequests, so a tap before a device was
		            // found does nothing.
		            if (device != null && device.getCountRequests() != 0) {
		                int cpage=device.getRequestsCurrentPageValue();
		                int tpage=device.getRequestsTotalPages();
		                // The next page is requested only while the current page is below the
		                // total. For example, page 2 of 3 asks for more, while page 3 of 3 does
		                // nothing.
		                if (cpage<tpage){
		                	activityNextPageCallback.OnNextPageRequestsClick(device.getName(),device.getRequestsNextPage());
		                }
		            }
		        }
		    });
	        
	        listRequests = (ListView) view.findViewById(R.id.listView_device_requests); 
	        listRequests.addFooterView(footerList);

	        application.printLog("D", DEBUG_TAG, "OnCreate");
	        // listRequests and textFooter are set by this point, and updateDeviceRequests needs
	        // both of them.
	        updateDeviceRequests();
	        
	        return view;
	    }
	    
	    public interface OnNextPageRequestsClickListener {
	        public void OnNextPageRequestsClick(String deviceName, String page);
	    }
}
