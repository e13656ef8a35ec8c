/*
 * Wraps one device event received as JSON and turns its fields into display text. The constructor
 * stores the object and caches its id. Every getter then reads the stored object on demand, so
 * absent keys give the unknown text or an empty value rather than an exception. Call reason codes
 * are resolved in two ways: through mapEvent to an entry of Cause_of_Call, and through the three
 * code lists to a category. Error status is read as a bit field over Event_error.
 */
package it.lannora.gt13_9;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEvent {
	public static final String DEBUG_TAG = "Event";
	private JSONObject jsonEvent;
	private String idEvent;
	/**
	 * Keys are call reason codes and values are indices into Cause_of_Call. The indices do not
	 * follow code order: code 86 gives index 10, while code 5 gives index 20.
	 */
	private static final Map<String, Integer> mapEvent;
    static
    {
    	Map<String, Integer> aMap = new HashMap<>();
    	aMap.put("0", 0);
    	aMap.put("1", 1);
    	aMap.put("2", 2);
    	aMap.put("3", 3);
    	aMap.put("4", 4);
    	aMap.put("5", 20);
    	aMap.put("6", 21);
    	aMap.put("36", 5);
    	aMap.put("37", 6);
    	aMap.put("42", 7);
    	aMap.put("72", 8);
    	aMap.put("83", 9);
    	aMap.put("86", 10);
    	aMap.put("87", 11);
    	aMap.put("88", 12);
    	aMap.put("89", 13);
    	aMap.put("90", 14);
    	aMap.put("9100", 15);
    	aMap.put("9101", 16);
    	aMap.put("9102", 17);
    	aMap.put("9103", 18);
    	aMap.put("92", 19);
    	aMap.put("93", 22);
        mapEvent = Collections.unmodifiableMap(aMap);
    }

    /**
     * No code appears in more than one of these lists, so at most one category can match in
     * getEventType and getEventTypeMessage.
     */
    private String[] typeAlarm = {"0","1","2","3","4","5","6","86","87","88","89","90"};
	private String[] typeError = {"36","37","42","72","83","92"};
	private String[] typeEvent = {"9100","9101","9102","9103","93"};
	
	public DeviceEvent(JSONObject data){
		extractData(data);
	}
	
	private void extractData(JSONObject data) {
		setJsonEvent(data);
		idEvent=data.optString("id");
	}
	
	public String getId() {
		return idEvent;
	}

	/**
	 * An invalid or empty rtc skips formatting and returns the unknown text. That same text is
	 * also passed to getDateFormatted as its fallback.
	 */
	public String getRTC(Resources sysRes) {
		String txtTime=getJsonEvent().optString("rtc");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(txtTime)){
			resp=Utility.getDateFormatted(txtTime,resp,false);
		}
		return resp;
	}

	public String getCreateAt(Resources sysRes) {
		String txtTime=getJsonEvent().optString("created_at");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(txtTime)){
			resp=Utility.getDateFormatted(txtTime,resp,false);
		}
		return resp;
	}

	public String getCallCode() {
		return getJsonEvent().optString("call_reason");
	}
	
	public String getStatusCode() {
		return getJsonEvent().optString("alarm_status");
	}
	
	public String getInputCode() {
		return getJsonEvent().optString("input_status");
	}
	
	public String getErrorCode() {
		return getJsonEvent().optString("error_status");
	}
	
	/**
	 * Example: code 9101 maps to 16, so the 17th Cause_of_Call entry is returned. An absent or
	 * unmapped code keeps the unknown text.
	 */
	public String getCall(Resources sysRes) {
		String resp=sysRes.getString(R.string.unknowtext);
		String evt=getCallCode();
		String[] strCause = sysRes.getStringArray(R.array.Cause_of_Call);
		int evtVal=-1;
		if (mapEvent.containsKey(evt)) evtVal=mapEvent.get(evt);
		if (evtVal>-1){
			resp=strCause[evtVal];			
		}
		return resp;
	}

	public String getStatus(Resources sysRes) {
		String value=getJsonEvent().optString("alarm_status");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(value)){
			resp=Device.getSystemStatusDescription(value,resp,sysRes);
		}
		return resp;
	}

	public String getInput(Resources sysRes) {
		String value=getJsonEvent().optString("input_status");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(value)){
			resp=Device.getInputDescription(value,resp,sysRes);
		}
		return resp;
	}
	
	/**
	 * Bit i of error_status selects Event_error entry i, and the selected entries are joined by
	 * newlines, with no separator before an empty entry. Example: 5 is binary 101, giving entries
	 * 0 and 2 on two lines. Zero, negative values and an empty result keep the none text. An
	 * absent or non-numeric field fails to parse, is logged, and also gives the none text.
	 */
	public String getError(Resources sysRes) {
		String resp=sysRes.getString(R.string.txt_st_err_none);
		String evt=getJsonEvent().optString("error_status");
		try {
			int val = Integer.parseInt(evt);
			String descAnn="";
			if (val>0){		
				String[] desc=sysRes.getStringArray(R.array.Event_error);
				int mask=1;
				for (int i=0;i<desc.length;i++){
					if ((val&mask)==mask){
						if ((descAnn.length()>0)&&(desc[i].length()>0)) descAnn=descAnn+"\n";
						descAnn=descAnn+desc[i];					
					}
					mask<<=1;
				}
			}
			if (descAnn.length()>0){
				resp=descAnn;
			}
			
		} catch (NumberFormatException e) {
			ApplicationController.getInstance().printStackToLog("Event","Evento Error wrong parse",e);
		}
		return resp;
	}
	
	@Override
	public String toString(){
		return getJsonEvent().toString();
	}

	public JSONObject getJsonEvent() {
		return jsonEvent;
	}

	public void setJsonEvent(JSONObject jsonEvent) {
		this.jsonEvent = jsonEvent;
	}

	/**
	 * Each check overwrites resp, and a code found in no list keeps the unknown text.
	 */
	public String getEventType(Resources sysRes){
		String value=getJsonEvent().optString("call_reason");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(value)){
			if (Arrays.asList(typeAlarm).contains(value)) {
				resp=sysRes.getString(R.string.event_type_alarm);
			}
			if (Arrays.asList(typeError).contains(value)) {
				resp=sysRes.getString(R.string.event_type_error);
			}
			if (Arrays.asList(typeEvent).contains(value)) {
				resp=sysRes.getString(R.string.event_type_event);
			}
		}
		return resp;
	}
	
	/**
	 * Uses the same lists as getEventType but returns fixed level words, with Info for unmatched
	 * or empty codes.
	 */
	public String getEventTypeMessage(){
		String value=getJsonEvent().optString("call_reason");
		if (Utility.isValid(value)){
			if (Arrays.asList(typeAlarm).contains(value)) {
				return "Warning";
			}
			if (Arrays.asList(typeError).contains(value)) {
				return "Error";
			}
			if (Arrays.asList(typeEvent).contains(value)) {
				return "Info";
			}
		}
		return "Info";
	}
	
	/**
	 * getJSONArray throws when photos is absent or is not an array; that counts as no photo, just
	 * like an empty array.
	 */
	public Boolean isEventWithPhoto() {
		Boolean resp;
		try {
			JSONArray photos=getJsonEvent().getJSONArray("photos");
			if (photos.length()==0) {
				resp=false;
			}else{
				resp=true;
			}
		} catch (JSONException e) {
			resp=false;
		}
		return resp;
	}
	
	/**
	 * The same failure cases give a new empty array, so the result is never null.
	 */
	public JSONArray getPhotosData() {
		JSONArray jsonArray;
		try {
			jsonArray=getJsonEvent().getJSONArray("photos");
		} catch (JSONException e) {
			jsonArray=new JSONArray();
		}
		return jsonArray;
	}

}
