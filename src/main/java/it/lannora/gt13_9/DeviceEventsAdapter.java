/*
 * Feeds one device's events to a ListView, filling each row with the event's date, call reason,
 * status, input and error texts. A photo button is shown only for events that have photos. Tapping
 * it opens PhotosActivity with the event's call text and photo JSON.
 */
package it.lannora.gt13_9;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;

public class DeviceEventsAdapter extends BaseAdapter {
	public static final String DEBUG_TAG = "DeviceEventsAdapter";

	private ApplicationController application;
	private LayoutInflater inflater;
	private Device localDevice;
	
	public DeviceEventsAdapter(Context cont, ApplicationController app, Device device) {
		super();
		inflater=LayoutInflater.from(cont);
		this.application=app;
		this.localDevice=device;
	}

	@Override
	public int getCount() {
		return localDevice.getCountEvents();
	}

	@Override
	public DeviceEvent getItem(int position) {
		// Positions run in reverse of the device's storage order: with 5 events, position 0 reads
		// event 4 and position 4 reads event 0.
		int last=getCount()-1;
		return localDevice.getEvent(last-position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View eventsView;
		
		if (convertView==null){
			eventsView=inflater.inflate(R.layout.item_events,parent,false);
		}else{
			eventsView=convertView;
		}
		
		final DeviceEvent evt=getItem(position);
		
		Button ph=((Button)eventsView.findViewById(R.id.show_photos));
		ph.setTypeface(application.fontIconSL);
		// Hidden first because a recycled row may still show the button from an earlier event.
		ph.setVisibility(View.INVISIBLE);
		if (evt.isEventWithPhoto()) ph.setVisibility(View.VISIBLE);
		// The listener is replaced on every bind so it captures this row's event, not the one the
		// view last showed.
		ph.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showPhotos(evt, v.getContext());
			}});
		((TextView)eventsView.findViewById(R.id.event_date)).setText(evt.getRTC(eventsView.getResources()));
		((TextView)eventsView.findViewById(R.id.event_call)).setText(evt.getCall(eventsView.getResources()));
		((TextView)eventsView.findViewById(R.id.event_status)).setText(evt.getStatus(eventsView.getResources()));
		((TextView)eventsView.findViewById(R.id.event_input)).setText(evt.getInput(eventsView.getResources()));	
		((TextView)eventsView.findViewById(R.id.event_error)).setText(evt.getError(eventsView.getResources()));
		
		return eventsView;
	}

	/**
	 * The photos travel as a JSON string, and getPhotosData never returns null, so the extra is
	 * always present.
	 */
	private void showPhotos(DeviceEvent evt, Context cnt) {
		JSONArray ph=evt.getPhotosData();
		String evtDesc=evt.getCall(cnt.getResources());
		Intent phIntent = new Intent(cnt, PhotosActivity.class);
		phIntent.putExtra("PhotoDesc",evtDesc);
		phIntent.putExtra("PhotoJson", ph.toString());
		cnt.startActivity(phIntent);
	}

}
