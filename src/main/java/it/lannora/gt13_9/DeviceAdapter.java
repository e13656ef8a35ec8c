/*
 * Feeds a fixed five-row list that describes one Device: signal and credits, system and aux
 * status, warnings, the newest event and the newest request. Each row position has its own layout
 * and view type. getView inflates that layout once, then on every call rebinds the row from the
 * Device getters, which read the device's current JSON. getItem and getItemId carry no data, so
 * rows are identified only by position.
 */
package it.lannora.gt13_9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class DeviceAdapter extends BaseAdapter {

	public static final String DEBUG_TAG = "DeviceAdapter";

	private LayoutInflater inflater;
	private ApplicationController application;
	/**
	 * Held by reference and read on every bind, so changes made to this Device appear the next
	 * time a row is drawn.
	 */
	private Device localDevice;
	private Context context;
	

	public DeviceAdapter(Context context, ApplicationController application, Device device) {
		inflater = LayoutInflater.from(context);
		this.application = application;
		localDevice = device;
		this.context = context;
		application.printLog("D", DEBUG_TAG, "Create");

	}

	@Override
	public int getCount() {
		// Fixed row count, which getViewTypeCount returns as well. Adding a row needs a new case
		// in both switches of getView.
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Each row has a layout of its own, so the list recycles a row's view only for that row.
	@Override
	public int getViewTypeCount() {
		return getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View devView = null;
		// A recycled view is the one this position had, so it has the ids this row expects.
		if (convertView == null) {
			// Positions 0 to 4 each map to one layout; getCount limits positions to that range.
			switch (position) {
			case 0:
				devView = inflater.inflate(R.layout.item_device_gsm, parent, false);
				break;
			case 1:
				devView = inflater.inflate(R.layout.item_device_status, parent, false);
				break;
			case 2:
				devView = inflater.inflate(R.layout.item_device_warning, parent, false);
				break;
			case 3:
				devView = inflater.inflate(R.layout.item_device_events, parent, false);
				break;
			case 4:
				devView = inflater.inflate(R.layout.item_device_requests, parent, false);
				break;
			default:
				break;
			}
		} else {
			devView = convertView;
		}

		switch (position) {
		case 0:
			String valGsm = localDevice.getGSMField();
			String txtTime = localDevice.getLastUpdate(false,devView.getResources());
			// getGSMField returns the percentage as a decimal string, and that one number both
			// labels the text and sets the progress bar.
			int field = Integer.parseInt(valGsm);


			String labelGSM = String.format(Locale.getDefault(), "GSM %d %%", field);
			String devCredit = String.format("%s : %s", context.getResources().getString(R.string.labelCredits), localDevice.getDeviceCreditsString());

			TextView textCredits = (TextView) devView.findViewById(R.id.userCredits);
			textCredits.setText(devCredit);
			
			TextView textGSM = (TextView) devView.findViewById(R.id.labelGSM);
			textGSM.setText(labelGSM);

			ProgressBar bar = (ProgressBar) devView.findViewById(R.id.progressBarGSM);
			bar.setProgress(field);

			TextView textShow = (TextView) devView.findViewById(R.id.textUpdate_At);
			textShow.setText(txtTime);
			// Visibility is set to VISIBLE first because a recycled view may still be INVISIBLE
			// from an earlier bind. INVISIBLE keeps the row's space when the update time is
			// unknown.
			textShow.setVisibility(View.VISIBLE);
			if (txtTime.equals(context.getResources().getString(R.string.unknowtext))) {
				textShow.setVisibility(View.INVISIBLE);
			}
			break;
		case 1:
			TextView textView = (TextView) devView.findViewById(R.id.labelStatus);
			textView.setText(context.getResources().getString(R.string.ldi_label_System));
			String txtStato = localDevice.getAlarmStatus(devView.getResources());
			TextView iconStat = (TextView) devView.findViewById(R.id.iconStatus);
			TextView iconOutStat = (TextView) devView.findViewById(R.id.iconOutStatus);
			LinearLayout llSysS = (LinearLayout) devView.findViewById(R.id.layoutStatus);
			iconStat.setTypeface(application.fontIconSL);
			iconOutStat.setTypeface(application.fontIconSL);

			iconStat.setText(localDevice.getSystemStatusIcon(context.getResources()));

			textShow = (TextView) devView.findViewById(R.id.textStatus);
			textShow.setText(txtStato);
			// The background is the armed or disarmed colour, chosen by getArmedStatus.
			int colorBk=localDevice.getStatusColor(context.getResources());
			llSysS.setBackgroundColor(colorBk);
			textShow.setVisibility(View.VISIBLE);
			if (txtStato.equals(context.getResources().getString(R.string.unknowtext))) {
				textShow.setVisibility(View.INVISIBLE);
			}
			LinearLayout llOutS = (LinearLayout) devView.findViewById(R.id.outStatus);
			TextView textOutShow = (TextView) devView.findViewById(R.id.textOutStatus);
			// The aux block is shown only when en_configurations has bit 128 set. Otherwise it is
			// hidden and its texts are not refreshed.
			if (localDevice.isAuxEnabled()) {
				iconOutStat.setText(localDevice.getAuxStatusIcon(context.getResources()));
				textOutShow.setText(localDevice.getAuxStatus( context.getResources()));
				llOutS.setVisibility(View.VISIBLE);
			} else {
				llOutS.setVisibility(View.INVISIBLE);
			}
			break;
		case 2:
			((TextView) devView.findViewById(R.id.labelStatus)).setText(context.getResources().getString(R.string.device_label_warning));
			TextView iconWarn = (TextView) devView.findViewById(R.id.iconWarning);
			iconWarn.setTypeface(application.fontIconAW);

			LinearLayout layout = (LinearLayout) devView.findViewById(R.id.layoutStatus);
			txtStato = localDevice.getSystemError(devView.getResources());

			textShow = (TextView) devView.findViewById(R.id.textStatus);
			textShow.setText(txtStato);
			// Text and icon start hidden on every bind and are shown, tinted with
			// getWarningLevel's colour, only when getWarningStatus is true. The error text is set
			// even while hidden.
			textShow.setVisibility(View.INVISIBLE);
			iconWarn.setVisibility(View.INVISIBLE);
			int colorW=localDevice.getWarningLevel(context.getResources());
			if (localDevice.getWarningStatus()) {
				textShow.setBackgroundColor(colorW);
				iconWarn.setTextColor(colorW);
				textShow.setVisibility(View.VISIBLE);
				iconWarn.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			DeviceEvent lastEvt = localDevice.getLastEvent();
			// With no cached event, the fields keep whatever they held from inflation or from an
			// earlier bind.
			if (lastEvt != null) {
				((TextView) devView.findViewById(R.id.event_date)).setText(lastEvt.getRTC(devView.getResources()));
				((TextView) devView.findViewById(R.id.event_call)).setText(lastEvt.getCall(devView.getResources()));
				((TextView) devView.findViewById(R.id.event_error)).setText(lastEvt.getError(devView.getResources()));
			}
			break;
		case 4:
			DeviceRequest lastReq = localDevice.getLastRequests();
			// With no cached request the fields are left unchanged; otherwise the row background
			// takes the request's status colour.
			if (lastReq != null) {
				((TextView) devView.findViewById(R.id.request_date)).setText(lastReq.getUpdatedDate(devView.getResources()));
				((TextView) devView.findViewById(R.id.request_command)).setText(lastReq.getRequestDescription(devView.getResources()));
				((TextView) devView.findViewById(R.id.request_origin)).setText(lastReq.getOrigin(devView.getResources()));
				((TextView) devView.findViewById(R.id.request_result)).setText(lastReq.getResult(devView.getResources()));
				((LinearLayout) devView.findViewById(R.id.LinearLayoutMain)).setBackgroundColor(lastReq.getStatusColor(devView.getResources()));
			}
			break;
		default:
			break;
		}
		return devView;
	}
}
