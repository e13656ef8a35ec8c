/*
 * Holds one device's subscription JSON along with locally cached events and requests, and turns
 * its status codes into display strings, colours and flags. extractData pulls the nested "device"
 * object, the serial number, the alias and the credits out of the subscription. Most status
 * getters then read one field of that nested object and test bits of its integer value. Events and
 * requests live in two TreeMaps keyed by numeric id, so the highest id is the last entry and
 * positional reads follow ascending id. exportToJson and importFromJson save and restore the whole
 * state, including paging markers, credits and the last test time.
 */
package it.lannora.gt13_9;

import android.content.res.Resources;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	public static final String DEBUG_TAG = "Device";
	private static final String TAG_DEVICE_JSON = "DEVICE_JSON";
	private static final String TAG_LAST_TEST = "LAST_TEST";
	private static final String TAG_DEVICE_CREDITS = "DEV_CREDITS";
	private static final String TAG_EVT_TOTAL_PAGE = "EVT_TOTAL_PAGE";
	private static final String TAG_EVT_CURRENT_PAGE = "EVT_CURRENT_PAGE";
	private static final String TAG_EVT_NEXT_PAGE = "EVT_NEXT_PAGE";
	private static final String TAG_REQ_TOTAL_PAGE = "REQ_TOTAL_PAGE";
	private static final String TAG_REQ_CURRENT_PAGE = "REQ_CURRENT_PAGE";
	private static final String TAG_REQ_NEXT_PAGE = "REQ_NEXT_PAGE";
	private static final String TAG_TREE_EVENTS = "TREE_EVENTS";
	private static final String TAG_TREE_REQUESTS = "TREE_REQUESTS";
	private String nameDevice;
	/**
	 * The "device" object inside jsonSubscription. Every status getter reads from it, so
	 * extractData must have set it before any of them is called.
	 */
	private JSONObject jsonDevice;
	private JSONObject jsonSubscription;
	private String serialNumber;
	/**
	 * Paging state for the remote event and request lists. The page markers are kept as strings
	 * and are parsed only by convertValuePage.
	 */
	private int eventsTotalPages = 0;
	private String eventsCurrentPage = "";
	private String eventsNextPage = "";
	private int requestsTotalPages = 0;
	private String requestsCurrentPage = "";
	private String requestsNextPage = "";
	private TreeMap<String, DeviceEvent> localEvents;
	private TreeMap<String, DeviceRequest> localRequests;
	/**
	 * Null until set or imported. exportToJson writes it only when it is non-null, as epoch
	 * milliseconds.
	 */
	private Date lastTest=null;
	private int deviceCredits=0;

	public Device() {
		initialize();
	}

	public Device(JSONObject data) {
		initialize();
		extractData(data);
	}

	private void initialize() {
		// Keys are numeric ids, sorted by their integer value
		Comparator<String> comp = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				Integer i1 = Integer.parseInt(lhs);
				Integer i2 = Integer.parseInt(rhs);
				return i1.compareTo(i2);
			}
		};

		localEvents = new TreeMap<String, DeviceEvent>(comp);
		localRequests = new TreeMap<String, DeviceRequest>(comp);
	}

	public JSONObject exportToJson() throws JSONException {
		JSONObject exp = new JSONObject();
		// Only the raw subscription is stored. importFromJson rebuilds the name, the serial number
		// and the nested device object from it through extractData.
		exp.put(TAG_DEVICE_JSON, jsonSubscription);
		exp.put(TAG_EVT_TOTAL_PAGE, eventsTotalPages);
		exp.put(TAG_EVT_CURRENT_PAGE, eventsCurrentPage);
		exp.put(TAG_EVT_NEXT_PAGE, eventsNextPage);
		exp.put(TAG_REQ_TOTAL_PAGE, requestsTotalPages);
		exp.put(TAG_REQ_CURRENT_PAGE, requestsCurrentPage);
		exp.put(TAG_REQ_NEXT_PAGE, requestsNextPage);
		exp.put(TAG_DEVICE_CREDITS, deviceCredits);
		if(lastTest!=null){
			exp.put(TAG_LAST_TEST, lastTest.getTime());
		}

		// Events and requests are written as objects keyed by their id, in ascending numeric
		// order. An empty map still produces an empty object, which importFromJson needs because
		// it reads both trees with getJSONObject.
		JSONObject evtobj = new JSONObject();
		if (localEvents.size() > 0) {
			Iterator<String> iter = localEvents.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DeviceEvent evt = localEvents.get(key);
				evtobj.put(key, evt.getJsonEvent());
			}
		}
		exp.put(TAG_TREE_EVENTS, evtobj);
		JSONObject reqobj = new JSONObject();
		if (localRequests.size() > 0) {
			Iterator<String> iter = localRequests.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DeviceRequest req = localRequests.get(key);
				reqobj.put(key, req.getJsonRequest());
			}
		}
		exp.put(TAG_TREE_REQUESTS, reqobj);

		return exp;
	}

	public void importFromJson(JSONObject obj) throws JSONException {
		// extractData sets credits from the subscription, but the saved DEV_CREDITS value
		// overrides it a few lines below. Missing page totals or tree objects make this throw
		// JSONException, while missing page markers become empty strings.
		extractData(obj.getJSONObject(TAG_DEVICE_JSON));
		eventsTotalPages = obj.getInt(TAG_EVT_TOTAL_PAGE);
		eventsCurrentPage = obj.optString(TAG_EVT_CURRENT_PAGE);
		eventsNextPage = obj.optString(TAG_EVT_NEXT_PAGE);
		requestsTotalPages = obj.getInt(TAG_REQ_TOTAL_PAGE);
		requestsCurrentPage = obj.optString(TAG_REQ_CURRENT_PAGE);
		requestsNextPage = obj.optString(TAG_REQ_NEXT_PAGE);
		deviceCredits=obj.optInt(TAG_DEVICE_CREDITS, 0);
		// optLong gives 0 when LAST_TEST is absent, so lastTest keeps its previous value instead
		// of becoming the epoch.
		Long lt=obj.optLong(TAG_LAST_TEST);
		if(lt!=0){
			lastTest=new Date(lt);
		}

		// Entries are added to the existing maps without clearing them. An id that is already
		// present is replaced, and every other cached entry stays.
		JSONObject tevt = obj.getJSONObject(TAG_TREE_EVENTS);
		if (tevt.length() > 0) {
			Iterator<String> keys = tevt.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				JSONObject djson = tevt.getJSONObject(name);
				DeviceEvent devt = new DeviceEvent(djson);
				localEvents.put(name, devt);
			}
		}
		JSONObject treq = obj.getJSONObject(TAG_TREE_REQUESTS);
		if (treq.length() > 0) {
			Iterator<String> keys = treq.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				JSONObject djson = treq.getJSONObject(name);
				DeviceRequest dreq = new DeviceRequest(djson);
				localRequests.put(name, dreq);
			}
		}

	}

	/**
	 * Maps the low three bits of an alarm status code to a text: 0 is disarmed, 1 armed, 2 or 3
	 * armed_a, and 4 or 5 armed_b. For example "10" gives 10 & 7 = 2, the armed_a text. Codes 6
	 * and 7 return resp, the caller's fallback, unchanged, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static String getSystemStatusDescription(String value, String resp, Resources sysRes) {
		int val = Integer.parseInt(value);
		switch (val & 7) {
		case 0:
			resp = sysRes.getString(R.string.txt_st_sys_disarmed);
			break;
		case 1:
			resp = sysRes.getString(R.string.txt_st_sys_armed);
			break;
		case 2:
		case 3:
			resp = sysRes.getString(R.string.txt_st_sys_armed_a);
			break;
		case 4:
		case 5:
			resp = sysRes.getString(R.string.txt_st_sys_armed_b);
			break;
		default:
			break;

		}
		return resp;
	}
	/**
	 * Builds one line per set bit, where bit i names desc[i] of Input_descriptions. For example
	 * "5" sets bits 0 and 2 and gives desc[0], a newline, then desc[2]. Zero gives the no_input
	 * text. A negative or non-numeric value, or set bits that lie only beyond the array, leave
	 * resp as passed.
	 */
	public static String getInputDescription(String value, String resp, Resources sysRes) {
		try {
			int val = Integer.parseInt(value);
			String descAnn="";
			if(val>0){
				String[] desc = sysRes.getStringArray(R.array.Input_descriptions);
				int mask=1;
				for (int i = 0; i < desc.length; i++) {
					if ((val & mask) == mask) {
						if (descAnn.length() > 0) {
							descAnn += "\n";
						}
						
						descAnn += desc[i];
					}
					mask<<=1;
				}
			}else if(val==0){
				descAnn=sysRes.getString(R.string.no_input);
			}
			if (descAnn.length() > 0) {
				resp=descAnn;
			}
		} catch (NumberFormatException e) {
			ApplicationController.getInstance().printStackToLog(DEBUG_TAG,"Input wrong parse", e);
		}
		
		return resp;
	}

	private void extractData(JSONObject data) {
		jsonSubscription = data;
		try {
			// If "device" is missing, the error is only logged and jsonDevice keeps its earlier
			// value.
			jsonDevice = data.getJSONObject("device");
		} catch (JSONException e) {
			ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "Extract JSON Device", e);
		}
		serialNumber = jsonDevice.optString("serial_no");
		String name = jsonSubscription.optString("alias");
		deviceCredits=jsonSubscription.optInt("credits");
		// An empty or missing alias falls back to the serial number as the display name.
		if (name.equals("")) {
			name = serialNumber;
		}
		nameDevice = name;
	}

	public String getName() {
		return nameDevice;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSystemError(Resources sysRes) {
		String value = jsonDevice.optString("error_status");
		String response = sysRes.getString(R.string.empty);
		// Details are listed only when a warning bit is set; otherwise, including an invalid
		// value, the unknown text is returned. The bits tested here, 2, 4, 64, 128 and 256, are
		// exactly those in the mask of getWarningStatus, so a true warning always yields at least
		// one line.
		if (getWarningStatus() && Utility.isValid(value)) {
			int val = Integer.parseInt(value);
			String prefix = sysRes.getString(R.string.empty);
			if ((val & 2) == 2) {
				response += prefix + sysRes.getString(R.string.txt_st_err_lw_bat_sens);
				prefix = "\n";
			}
			if ((val & 4) == 4) {
				response += prefix + sysRes.getString(R.string.txt_st_err_main_power);
				prefix = "\n";
			}
			if ((val & 64) == 64) {
				response += prefix + sysRes.getString(R.string.txt_st_err_photocam);
				prefix = "\n";
			}
			if ((val & 128) == 128) {
				response += prefix + sysRes.getString(R.string.txt_st_err_tamper_cm);
				prefix = "\n";
			}
			if ((val & 256) == 256) {
				response += prefix + sysRes.getString(R.string.txt_st_err_tamper_ir);
			}
		} else {
			response = sysRes.getString(R.string.unknowtext);
		}
		return response;
	}

	public String getAlarmStatus(Resources sysRes) {
		String value = jsonDevice.optString("alarm_status");
		String resp = sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(value)) {
			resp = getSystemStatusDescription( value, resp, sysRes);
		}
		return resp;
	}

	/**
	 * Armed means any of the low three alarm bits is set, the same bits getSystemStatusDescription
	 * decodes. A missing or invalid value counts as not armed.
	 */
	public boolean getArmedStatus() {
		String value = jsonDevice.optString("alarm_status");
		int val = 0;
		if (Utility.isValid(value)) {
			val = Integer.parseInt(value);
			val = val & 7;
		}
		return val > 0;
	}

	public boolean getWarningStatus() {
		String value = jsonDevice.optString("error_status");
		int val = 0;
		if (Utility.isValid(value)) {
			val = Integer.parseInt(value);

			// Error bits reported as warnings
			val = val & 0x1c6;
		}
		// 0x1c6 is 2 + 4 + 64 + 128 + 256, so for example an error_status of 8 reads as no
		// warning.
		return val > 0;
	}

	public String getLastUpdate(boolean format_short, Resources sysRes) {
		String txtTime = jsonDevice.optString("updated_at");
		String resp = sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(txtTime)) {

			resp = Utility.getDateFormatted(txtTime, resp, format_short);

		}
		return resp;
	}

	public String getGSMField() {
		String csq = jsonDevice.optString("csq");
		int field = 0;
		if (Utility.isValid(csq)) {
			int val = Integer.parseInt(csq);
			// Scales a 0 to 31 signal value to a percentage with integer division: 31 gives 100,
			// and 15 gives 1500 / 31 = 48. The result comes back as a string, and as "0" when the
			// field is absent or invalid.
			field = (val) * 100 / 31;
		}
		return "" + field;
	}

	public int getId() {
		// Returns -1 when the id is missing or is not an integer.
		String idVal = jsonDevice.optString("id");
		int id = -1;
		try {
			id = Integer.parseInt(idVal);
		} catch (NumberFormatException e) {
			ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "getId", e);
		}
		return id;
	}

	public void addEvent(DeviceEvent evt) {
		// An event whose id is already stored replaces the older one. The id must parse as an
		// integer because of the map's comparator.
		localEvents.put(evt.getId(), evt);
	}

	public DeviceEvent getLastEvent() {

		DeviceEvent event;
		if (localEvents.isEmpty()) {
			event = null;
		} else {
			// lastKey is the largest numeric id.
			String key = localEvents.lastKey();

			event = localEvents.get(key);
		}
		return event;
	}

	public void addRequests(DeviceRequest req) {
		localRequests.put(req.getId(), req);
	}

	public DeviceRequest getLastRequests() {

		DeviceRequest request;
		if (localRequests.isEmpty()) {
			request = null;
		} else {
			String key = localRequests.lastKey();

			request = localRequests.get(key);
		}
		return request;
	}

	/**
	 * Re-reads the identity and credits from a fresh subscription. Cached events, requests and
	 * paging state are kept.
	 */
	public void updateData(JSONObject data) {
		extractData(data);

	}

	public int getCountEvents() {
		return localEvents.size();

	}

	public DeviceEvent getEvent(int position) {

		Set<String> keys = localEvents.keySet();
		// Position follows ascending numeric id, so position 0 is the lowest id. A position
		// outside 0 to getCountEvents() - 1 throws ArrayIndexOutOfBoundsException, and the key
		// array is rebuilt on every call.
		String[] keyA = keys.toArray(new String[keys.size()]);

		return localEvents.get(keyA[position]);
	}

	public void setEventsTotalPages(int totalPage) {
		this.eventsTotalPages = totalPage;
	}

	public int getEventsTotalPages() {
		return eventsTotalPages;
	}

	public void setEventsCurrentPage(String currentPage) {
		this.eventsCurrentPage = currentPage;
	}

	public String getEventsCurrentPage() {
		return eventsCurrentPage;
	}

	public int getEventsCurrentPageValue() {
		return convertValuePage(eventsCurrentPage);
	}

	private int convertValuePage(String value) {
		// Returns -1 for a page marker that is not an integer, which includes the empty default.
		int val = -1;
		try {
			val = Integer.parseInt(value);
		} catch (NumberFormatException e) {

			ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "convertValuePage", e);
		}
		return val;
	}

	public String getEventsNextPage() {
		return eventsNextPage;
	}

	public void setEventsNextPage(String eventsNextPage) {
		this.eventsNextPage = eventsNextPage;
	}

	public int getCountRequests() {
		return localRequests.size();
	}

	public int getRequestsTotalPages() {
		return requestsTotalPages;
	}

	public void setRequestsTotalPages(int requestsTotalPages) {
		this.requestsTotalPages = requestsTotalPages;
	}

	public String getRequestsCurrentPage() {
		return requestsCurrentPage;
	}

	public void setRequestsCurrentPage(String requestsCurrentPage) {
		this.requestsCurrentPage = requestsCurrentPage;
	}

	public String getRequestsNextPage() {
		return requestsNextPage;
	}

	public void setRequestsNextPage(String requestsNextPage) {
		this.requestsNextPage = requestsNextPage;
	}

	public int getRequestsCurrentPageValue() {
		return convertValuePage(requestsCurrentPage);
	}

	public DeviceRequest getRequest(int i) {
		Set<String> keys = localRequests.keySet();
		String[] keyA = keys.toArray(new String[keys.size()]);

		return localRequests.get(keyA[i]);
	}

	/***
	 * Retrieve the status of aux flag configurations
	 * 
	 * @return true if is enabled
	 */
	public Boolean isAuxEnabled() {
		String value = jsonDevice.optString("en_configurations");
		int val = 0;
		if (Utility.isValid(value)) {
			val = Integer.parseInt(value);
			// Bit value 128 of en_configurations decides whether DeviceAdapter shows the aux
			// block.
			return (val & 128) > 0;// AUX
		} else {
			return false;
		}
	}

	public Boolean isPhotoEnabled() {
		String value = jsonDevice.optString("en_configurations2");
		int val = 0;
		if (Utility.isValid(value)) {
			val = Integer.parseInt(value);
			return (val & 0x1) > 0;
		} else {
			return false;
		}
	}

	public String getAuxStatus(Resources sysRes) {
		String resp = sysRes.getString(R.string.txt_st_out_aux_disarmed);
		String value = jsonDevice.optString("alarm_status");
		if (Utility.isValid(value)) {
			int val = Integer.parseInt(value);
			// Aux is reported active when bit 6 (value 64) of alarm_status is set, whatever the
			// low three system bits hold. getAuxStatusIcon tests the same bit.
			if((val& (1<<6) )>0){
				resp = sysRes.getString(R.string.txt_st_out_aux_armed);
			}
			
		}
		return resp;
	}

	public Date getLastUpdateDate() {
		Date dLast = null;
		String timeF = jsonDevice.optString("updated_at");
		if (Utility.isValid(timeF)) {

			dLast = Utility.parseDate(timeF);

		}
		return dLast;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "Device: %s  Evt: %d Req: %d", getName(), getCountEvents(), getCountRequests());
	}

	public String getSystemStatusIcon(Resources sysRes) {
		String resp = "";
		String value = jsonDevice.optString("alarm_status");
		if (Utility.isValid(value)) {
			// Uses the same bit decoding as getSystemStatusDescription but returns an icon glyph
			// string. Codes 6 and 7, or an invalid value, give an empty string.
			switch (Integer.parseInt(value) & 7) {
			case 0:
				resp = sysRes.getString(R.string.str_ic_unlock);
				break;
			case 1:
				resp = sysRes.getString(R.string.str_ic_lock);
				break;
			case 2:
			case 3:
				resp = sysRes.getString(R.string.str_ic_lock_a);
				break;
			case 4:
			case 5:
				resp = sysRes.getString(R.string.str_ic_lock_b);
				break;
			default:
				break;
			}

		}
		return resp;
	}

	public CharSequence getAuxStatusIcon(Resources sysRes) {
		String resp = sysRes.getString(R.string.str_ic_flash_off);
		String value = jsonDevice.optString("alarm_status");
		if (Utility.isValid(value)) {
			int val = Integer.parseInt(value);
			if ((val & (1 << 6)) > 0) {
				resp = sysRes.getString(R.string.str_ic_flash_on);
			}
		}
		return resp;
	}

	public int getWarningLevel(Resources resources) {
		int lev = resources.getColor(R.color.backgroud_color_light);
		String value = jsonDevice.optString("error_status");
		
		if (Utility.isValid(value)) {
			// Main power failure is shown as error, anything else as warning
			if(((Integer.parseInt(value)) & 6 & 4)==4){
				lev=resources.getColor(R.color.system_error);
			}else{
				lev = resources.getColor(R.color.system_warning);
			}
		}
		return lev;
	}

	public int getStatusColor(Resources resources) {
		int resp=resources.getColor(R.color.system_disarmed);
		if (getArmedStatus()) {
			resp = resources.getColor(R.color.system_armed);
		}
		return resp;
	}

	public Date getLastTestDate() {
		return lastTest;
	}

	public void setLastTest(Date lastT) {
		lastTest=lastT;
	}

	public String getDeviceCreditsString() {
		// Formats with the default locale's digit grouping, so 1234 may show as "1,234" or
		// "1.234".
		return NumberFormat.getNumberInstance(Locale.getDefault()).format(deviceCredits);
	}
	public int getDeviceCredits() {
		return deviceCredits;
	}

	public void setCreditsValue(int creditValue) {
		deviceCredits=creditValue;
	}
}
