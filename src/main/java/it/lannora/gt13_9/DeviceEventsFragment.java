/*
 * Shows the events of the device currently in use in a list with a clickable footer. On every
 * resume it looks up that device, attaches a fresh DeviceEventsAdapter, and sets the footer to the
 * no-events or end-of-list text. Tapping the footer asks the host activity, through
 * OnNextPageEventsClickListener, to load the next page when the device reports more pages.
 * reloadData only refreshes the existing adapter. The fragment is retained across configuration
 * changes, and onAttach reads the host as both application controller source and callback.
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

public class DeviceEventsFragment extends Fragment {
	public static final String DEBUG_TAG = "DeviceEventsFragment";
	private Device device;
	private DeviceEventsAdapter adapterDE;
	private OnNextPageEventsClickListener activityNextPageCallback;
	private TextView textFooter;
	private ApplicationController application;
	private ListView listEvents;


	/**
	 * Implemented by the host activity, which receives the device name and the value from
	 * getEventsNextPage.
	 */
	public interface OnNextPageEventsClickListener {
		public void OnNextPageEventsClick(String d,String p);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		// Keeps this instance and its device and adapter fields when the activity is recreated;
		// the view is still rebuilt through onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		setHasOptionsMenu(true);
	}
	

	/**
	 * Works only after updateDeviceEvents has created adapterDE for a found device.
	 */
	public void reloadData() {
	    Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		adapterDE.notifyDataSetChanged();
	}
	
	/**
	 * Needs listEvents and textFooter from onCreateView, which the lifecycle runs before onResume
	 * calls this method. Each call replaces the adapter with a new one. When no device matches,
	 * the list and footer are left unchanged.
	 */
	public void updateDeviceEvents(){
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		
		application.setSelectTab(false);
		String sn=application.getSerialFromName(application.getDeviceInUse());
		device=application.getDevice(sn);
		if (device!=null){
			adapterDE=new DeviceEventsAdapter(getActivity(),application,device);
			listEvents.setAdapter(adapterDE);
			
			if (device.getCountEvents()==0){
				textFooter.setText(getResources().getString(R.string.device_events_none));
			}else{
				textFooter.setText(getResources().getString(R.string.device_events_end));
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = ((ApplicationController)activity.getApplication());
		try {
			// The cast fails when the activity lacks the interface, and the rethrow names the
			// missing interface in its message.
			activityNextPageCallback = (OnNextPageEventsClickListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNextPageEventsClickListener");
        }
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_device_events,container,false);
		
		// Inflated with no parent because addFooterView attaches it to the list.
		View footerList = inflater.inflate(R.layout.item_footer, null);
		textFooter=((TextView)footerList.findViewById(R.id.labelFooter));
		textFooter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// device is null until updateDeviceEvents finds one, and a tap before that does
				// nothing.
				if (device!=null && device.getCountEvents()!=0){
					int cpage=device.getEventsCurrentPageValue();
					int tpage=device.getEventsTotalPages();
					// Requests a page only when the current page is below the total, so a tap on
					// the last page does nothing.
					if (cpage<tpage){
						activityNextPageCallback.OnNextPageEventsClick(device.getName(),
								device.getEventsNextPage());
					}
				}
				}});
		listEvents=(ListView)view.findViewById(R.id.listView_device_events);
		// The footer is added here, before updateDeviceEvents sets any adapter.
		listEvents.addFooterView(footerList);
		
	    Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onStop() {
		super.onStop();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onPause() {
		super.onPause();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public void onResume() {
		super.onResume();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		updateDeviceEvents();
	}

	@Override
	public void onStart() {
		super.onStart();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}
	
	

}
