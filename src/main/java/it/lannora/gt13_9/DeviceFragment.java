/*
 * Shows details of the device currently in use through a DeviceAdapter list, and decides on each
 * resume whether the host activity should request fresh device info. updateDeviceInfo rebuilds the
 * adapter from the device found by the in-use name; it runs from both onCreateView and
 * onActivityCreated. testTimeElapsedFromLastAction limits how often it runs by using the device's
 * last test date. When the last known update is too old, it calls onDeviceInfoRequestSend on the
 * host, which onAttach requires to implement OnDeviceInfoRequestListener.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Date;

public class DeviceFragment extends Fragment {
	public static final String DEBUG_TAG = "DeviceFragment";
	private DeviceAdapter adapterD;
	private ApplicationController application;
	private ListView listDevice;
	private View view;
	private OnDeviceInfoRequestListener requestInfoCallback;
	/**
	 * Holds a copy of the device's last test date, refreshed by each check.
	 */
	private java.util.Date lastTest;
		
	public interface OnDeviceInfoRequestListener {
		public void onDeviceInfoRequestSend(java.util.Date lastUpdate);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		setHasOptionsMenu(true);
		getActivity().invalidateOptionsMenu();
		application.setSelectTab(false);
		updateDeviceInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		testTimeElapsedFromLastAction();
	}
	
	/**
	 * The check runs only when no test date is stored or the last one is older than
	 * DEVICE_TIME_LAST_UPDATE_LOCK. The reference date is the device's last update, replaced by
	 * the updated_at of its last request when that request is an INFO request with a later date.
	 * Example: a device updated at 10:00 plus a later INFO request updated at 12:00 makes 12:00
	 * the reference. Without a device update date, nothing happens and no test date is stored.
	 */
	public void testTimeElapsedFromLastAction(){//Al massimo ogni mezz'ora: se l'ultimo aggiornamento ha più di quattro ore richiede le info
	    Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		String sn=application.getSerialFromName(application.getDeviceInUse());
		Device device=application.getDevice(sn);
		if (device!=null){
			java.util.Date resumeNow=new java.util.Date(System.currentTimeMillis());
			lastTest=device.getLastTestDate();
			if ((lastTest==null)||((resumeNow.getTime()-lastTest.getTime())>Constants.DEVICE_TIME_LAST_UPDATE_LOCK)){
				java.util.Date dLastUp=device.getLastUpdateDate();
				if (dLastUp!=null){
					DeviceRequest lastReq=device.getLastRequests();
					if ((lastReq!=null)&&(lastReq.isInfoRequest())){
						java.util.Date requestDU=lastReq.getLastUpdateDate();
						if ((requestDU!=null)&&(requestDU.after(dLastUp))){
							dLastUp=requestDU;
						}
					}
					// The test date is stored and saved before the age check. So the next resume
					// within the lock period skips the check whether or not a request was sent.
					lastTest=new java.util.Date(System.currentTimeMillis());
					device.setLastTest(lastTest);
					application.saveData();
					if ((lastTest.getTime()-dLastUp.getTime())>Constants.DEVICE_TIME_LAST_UPDATE){
						requestInfoCallback.onDeviceInfoRequestSend(dLastUp);
					}
				}
			}
		}
	}

	public void updateDeviceInfo(){
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		String sn=application.getSerialFromName(application.getDeviceInUse());
		Device device=application.getDevice(sn);
		if (device!=null){
			
			// Creates a new adapter on each call, so repeated calls show the current device
			// object.
			adapterD=new DeviceAdapter(getActivity(),application,device);
			listDevice.setAdapter(adapterD);			
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = ((ApplicationController)activity.getApplication());
		try {
			requestInfoCallback = (OnDeviceInfoRequestListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeviceERItemClickListener and OnDeviceInfoRequestListener");
        }
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
		view= inflater.inflate(R.layout.activity_device,container,false);
		listDevice=(ListView)view.findViewById(R.id.listView_device);
		updateDeviceInfo();
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Utility.printMethodName(DEBUG_TAG,new Exception(),true);//DEBUG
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

}
