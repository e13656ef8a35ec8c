/*
 * Lists every device held by the application. Each row gets the device name, status icon and
 * colour, GSM signal bar, credits, last update, alarm status and warning icon, and the icon fonts
 * come from the application.
 */
package it.lannora.gt13_9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DevicesAdapter extends BaseAdapter {

	public static final String DEBUG_TAG = "DevicesAdapter";

	private LayoutInflater inflater;
	private ApplicationController application;

	public DevicesAdapter(Context cont, ApplicationController app) {
		inflater = LayoutInflater.from(cont);
		application = app;
	}

	@Override
	public int getCount() {
		// The count and the items both come straight from the application, so calling
		// notifyDataSetChanged after its device list changes is enough to refresh the list.
		return application.getCountDevices();
	}

	@Override
	public Device getItem(int position) {
		return application.getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.item_devices_index, parent, false);
		}

		Device dev = getItem(position);
		
		// A null device leaves the row as it was inflated or last recycled.
		if (dev != null){
			
			
			((TextView) v.findViewById(R.id.textAlias)).setText(dev.getName());
			
			TextView iw=((TextView) v.findViewById(R.id.iconWarning));
			TextView is=((TextView) v.findViewById(R.id.iconStatus));
			
			((TextView)v.findViewById(R.id.imageArrow)).setTypeface(application.fontIconAW);
			iw.setTypeface(application.fontIconAW);
			is.setTypeface(application.fontIconSL);
			
			is.setText(dev.getSystemStatusIcon(v.getResources()));
			is.setTextColor(dev.getStatusColor(v.getResources()));
			
			String val =dev.getGSMField();  
			// The GSM field is parsed as an integer for the progress bar; a non-numeric value
			// throws NumberFormatException here.
			int field = Integer.parseInt(val);
			
			((ProgressBar)v.findViewById(R.id.progressBarGSM)).setProgress(field);
			
			String txtTime= dev.getLastUpdate(true, v.getResources());
			String txtStato= dev.getAlarmStatus(v.getResources());
			
			TextView lastUpdate=((TextView)v.findViewById(R.id.textUpdate_At));
			TextView statoSys=((TextView)v.findViewById(R.id.textStatus));
			
			
			((TextView) v.findViewById(R.id.textDeviceCredit)).setText(dev.getDeviceCreditsString());
			
			
			lastUpdate.setText(txtTime);
			
			statoSys.setText(txtStato);
			
			// A field whose text equals the unknown-text string is hidden with INVISIBLE, which
			// keeps its space in the layout. Both branches set the visibility, so a recycled row
			// is always reset.
			if (txtTime.equals(v.getResources().getString(R.string.unknowtext)))
				lastUpdate.setVisibility(View.INVISIBLE);
			else 
				lastUpdate.setVisibility(View.VISIBLE);
			
			if (txtStato.equals(v.getResources().getString(R.string.unknowtext)))
				statoSys.setVisibility(View.INVISIBLE);
			else 
				statoSys.setVisibility(View.VISIBLE);
			
			// The warning icon is tinted by warning level but shown only when the warning status
			// is set.
			int visible = View.INVISIBLE;
			
			if (dev.getWarningStatus()){
				visible = View.VISIBLE;
			}
			
			iw.setTextColor(dev.getWarningLevel(v.getResources()));				
			
			iw.setVisibility(visible);
			
		}
		return v;
	}
}
