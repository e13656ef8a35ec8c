/*
 * Wraps one request record sent to a device, kept as JSON, and turns its fields into display texts
 * and colors. The constructor stores the object and caches its id. Getters read the object on
 * demand with optString, so absent keys give the unknown text or the default color. isInfoRequest
 * and getLastUpdateDate let DeviceFragment treat a recent INFO request as a newer update date.
 */
package it.lannora.gt13_9;

import android.content.res.Resources;

import java.util.Date;

import org.json.JSONObject;

public class DeviceRequest {
	public static final String DEBUG_TAG = "Request";
	private JSONObject jsonRequest;
	private String idRequest;
	
	public DeviceRequest(JSONObject data){
		extractData(data);
	}

	private void extractData(JSONObject data) {
		setJsonRequest(data);
		idRequest=data.optString("id");
	}

	public String getId() {
		return idRequest;
	}
	
	public String getUpdatedDate(Resources sysRes) {
		String txtTime=getJsonRequest().optString("updated_at");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(txtTime)){
			resp=Utility.getDateFormatted(txtTime,resp,false);
		}
		return resp;
	}
	
	public String getCreatedDate(Resources sysRes) {
		String txtTime=getJsonRequest().optString("created_at");
		String resp=sysRes.getString(R.string.unknowtext);
		if (Utility.isValid(txtTime)){
			resp=Utility.getDateFormatted(txtTime,resp,false);
		}
		return resp;
	}

	@Override
	public String toString(){
		return getJsonRequest().toString();
	}
	
	/**
	 * The lookup key is command followed by params, with params dropped when it reads as the text
	 * null. For example, command INFO with null params gives the key INFO. The first matching
	 * index in Constants.STR_REQUESTS selects the same index in Device_Request_Description, so the
	 * two arrays must stay aligned. No match keeps the unknown text.
	 */
	public String getRequestDescription(Resources sysRes) {
		String resp=sysRes.getString(R.string.unknowtext);
		String rPar=getJsonRequest().optString("params");
		if (rPar.equals("null")) rPar="";
		String req=getJsonRequest().optString("command")+rPar;
		String[] strRequests = sysRes.getStringArray(R.array.Device_Request_Description);
		int pnt=-1;
		for (int i=0;i<Constants.STR_REQUESTS.length;i++){
			if (req.equals(Constants.STR_REQUESTS[i])){
				pnt=i;
				break;
			}
		}
		if (pnt>=0){
			resp=strRequests[pnt];			
		}
		return resp;
	}
	
	/**
	 * WEB_USER must match exactly, while SMS and MOBILE match as prefixes; anything else gives the
	 * unknown text.
	 */
	public String getOrigin(Resources sysRes) {
		String resp=sysRes.getString(R.string.unknowtext);
		String req=getJsonRequest().optString("origin");
		if (req.equals("WEB_USER")){
			resp=sysRes.getString(R.string.request_origin_web);
		}else if(req.startsWith("SMS")){
			resp=sysRes.getString(R.string.request_origin_sms);			
		}else if(req.startsWith("MOBILE")){
			resp=sysRes.getString(R.string.request_origin_mobile);			
		}
		return resp;
	}
	
	public String getResult(Resources sysRes) {
		String resp=sysRes.getString(R.string.unknowtext);
		String req=getJsonRequest().optString("status");
		// The status letters N, M, T and K map to texts here and to colors in getStatusColor, so
		// the two methods must stay in step.
		if (req.equals("N")){
			resp=sysRes.getString(R.string.request_status_n);
		}else if(req.equals("M")){
			resp=sysRes.getString(R.string.request_status_m);			
		}else if(req.equals("T")){
			resp=sysRes.getString(R.string.request_status_t);			
		}else if(req.equals("K")){
			resp=sysRes.getString(R.string.request_status_k);			
		}
		return resp;
	}

	public JSONObject getJsonRequest() {
		return jsonRequest;
	}

	public void setJsonRequest(JSONObject jsonRequest) {
		this.jsonRequest = jsonRequest;
	}
	
	/**
	 * Only the exact command INFO counts; an absent or empty command gives false.
	 */
	public boolean isInfoRequest(){
		String cmd= jsonRequest.optString("command");
		boolean resp=false;
		if (Utility.isValid(cmd)){
			resp=cmd.equals("INFO");
		}
		return resp;
	}
	
	/**
	 * Returns null when updated_at is absent or empty; otherwise it returns whatever
	 * Utility.parseDate yields.
	 */
	public Date getLastUpdateDate(){
		Date dLast=null;
		String timeF=jsonRequest.optString("updated_at");
		if (Utility.isValid(timeF)){
			dLast=Utility.parseDate(timeF);
		}
		return dLast;
	}
	
	/**
	 * Statuses other than N, M, T and K keep the light background color.
	 */
	public int getStatusColor(Resources resources) {
		int resp=resources.getColor(R.color.backgroud_color_light);
		String req=getJsonRequest().optString("status");
		if (req.equals("N")){
			resp=resources.getColor(R.color.system_info);
		}else if(req.equals("M")){
			resp=resources.getColor(R.color.system_success);			
		}else if(req.equals("T")){
			resp=resources.getColor(R.color.system_warning);			
		}else if(req.equals("K")){
			resp=resources.getColor(R.color.system_error);			
		}
		return resp;
	}

}
