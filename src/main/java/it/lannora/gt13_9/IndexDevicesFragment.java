/*
 * Shows the application's device list and reports each tap to the host activity by device name.
 * onAttach stores the application and the listener, and onCreateView inflates the list and builds
 * the adapter. onActivityCreated then attaches the adapter, and viewDevices lets the activity
 * refresh the list after the application's devices change.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class IndexDevicesFragment extends Fragment {

	public static final String DEBUG_TAG = "IndexDevicesFragment";
	
	private DevicesAdapter adapterJ;
    private ApplicationController application;
    private ListView listDevice;

	
	private OnDevicesIndexItemClickListener activityCallback;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		application = (ApplicationController) activity.getApplication();

		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException that names the activity.
			activityCallback = (OnDevicesIndexItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDevicesIndexClickListener");
		}

	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_devices_index, container, false);
        listDevice = (ListView) view.findViewById(R.id.listViewDevices); 
        // The adapter is created here but only set on the list in onActivityCreated, once the
        // activity exists.
        adapterJ = new DevicesAdapter(getActivity(), application);
        application.printLog("D", DEBUG_TAG, "OnCreate");
        
        listDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The name is read back from the row's alias text, which DevicesAdapter fills with
            	// the device name. The activity therefore receives the displayed name, not a
            	// position.
            	TextView alias = (TextView)view.findViewById(R.id.textAlias);
                String name = (String) alias.getText();
                activityCallback.onDeviceIndexClick(name);
            }
        });
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		application.printLog("D", DEBUG_TAG, "onActivityCretaed");
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        
        if (listDevice==null)
        	application.printLogD(DEBUG_TAG,"List null");
        
        listDevice.setAdapter(adapterJ);
        
        adapterJ.notifyDataSetChanged();
    }
    
    public void viewDevices(){
    	// Does nothing before onCreateView has built the adapter.
    	if (adapterJ!=null)
			adapterJ.notifyDataSetChanged();
	}
	
    
    public interface OnDevicesIndexItemClickListener {
        public void onDeviceIndexClick(String deviceName);
    }
}
