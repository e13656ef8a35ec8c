/*
 * Feeds one device's requests into a ListView in reverse order, so the newest request comes first.
 * Each row's five text fields are filled from the request's formatted values, using the row's own
 * resources.
 */
package it.lannora.gt13_9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class DeviceRequestsAdapter extends BaseAdapter {

	public static final String DEBUG_TAG = "DeviceRequestsAdapter";

	private LayoutInflater inflater;
	private ApplicationController application;
	private Device localDevice;

	public DeviceRequestsAdapter(Context cont, ApplicationController app, Device device) {
		inflater = LayoutInflater.from(cont);
        application = app;
        localDevice = device;
	}

	@Override
	public int getCount() {
		return localDevice.getCountRequests();
	}

	// Requests are shown newest first
	@Override
    public DeviceRequest getItem(int position) {
        int last = (getCount()-1);
        // With 3 requests, position 0 maps to index 2 and position 2 maps to index 0. getCount is
        // read on every call, so the mapping always follows the device's current count.
        return localDevice.getRequest(last-position);
    }

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

        // A recycled row is reused as it is, and every text field is overwritten below, so no
        // stale text from another request remains.
        if (v == null) {
            v = inflater.inflate(R.layout.item_requests, parent, false);
        }

        DeviceRequest req = getItem(position);
        ((TextView)v.findViewById(R.id.request_date)).setText(req.getCreatedDate(v.getResources()));
        ((TextView)v.findViewById(R.id.request_update_date)).setText(req.getUpdatedDate(v.getResources()));
        ((TextView)v.findViewById(R.id.request_command)).setText(req.getRequestDescription(v.getResources()));
        ((TextView)v.findViewById(R.id.request_origin)).setText(req.getOrigin(v.getResources()));
        ((TextView)v.findViewById(R.id.request_result)).setText(req.getResult(v.getResources()));        
        return v;
	}
}
