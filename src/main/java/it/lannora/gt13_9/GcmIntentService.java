/*
 * Handles incoming cloud messages on the IntentService worker thread. Send-error and deleted types
 * are only logged. A data message is parsed from its JSON extras and checked against the logged
 * user, then turned into request or event text. That text is either handed straight to
 * MainActivity while an activity is visible, or posted as a system notification.
 */
package it.lannora.gt13_9;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	public static final String DEBUG_TAG = "GcmIntentService";

	/**
	 * One fixed id is used, so each new notification replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	private NotificationManager mNotificationManager;
	private ApplicationController app;
	
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// app is kept in a field because extractDataFromNotification reads it as well.
		app=(ApplicationController) getApplicationContext();
		
		// The wakeful intent is released at the end on every path, including empty extras,
		// unknown message types and a payload that throws.
		try {
			if (!extras.isEmpty()) {

				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					app.printLog("I", DEBUG_TAG, "Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					app.printLog("I", DEBUG_TAG, "Deleted messages on server: "
							+ extras.toString());

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

					// Five 200 ms sleeps, about one second in total, run before the payload is
					// read. An interrupt is logged and the loop carries on.
					for (int i = 0; i < 5; i++) {
						app.printLog("I", DEBUG_TAG, "Working... " + (i + 1)
								+ "/5 @ " + SystemClock.elapsedRealtime());
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							ApplicationController.getInstance().printStackToLog(DEBUG_TAG,"Rx GCM",e);
						}
					}
					app.printLog("I", DEBUG_TAG, "Completed work @ " + SystemClock.elapsedRealtime());
			
					extractDataFromNotification(extras);
				}
			}
		} finally {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void extractDataFromNotification(Bundle extras){
		// Both objects start empty, so a missing subscription or device key makes optString fall
		// back to its defaults.
		JSONObject subscription = new JSONObject();
		JSONObject device = new JSONObject();
		if (extras.containsKey("subscription")){
			subscription = getJsonFromString(extras.getString("subscription"));
		}
		if (extras.containsKey("device")){
			device=getJsonFromString(extras.getString("device"));
		}
		String user_id = subscription.optString("user_id","");
		
		// Only handle notifications addressed to the logged user
		if (user_id.equals(app.getLoggedUserId())){
			
			// The type is read with no default. A value other than REQUEST or EVENT leaves msg
			// empty and typeMessage as "Success", and that empty message is still delivered.
			String nt_type = extras.getString("type");
			String usrCredit = subscription.optString("credits", "");
			String msg = "", alias = "";
			
			String typeMessage="Success";
			
			alias = subscription.optString("alias","");
			
			if (!usrCredit.equals("")) {
				app.printLog("I", DEBUG_TAG, "Credits : "+usrCredit);
				// Credits are saved against the subscription alias before the message is built, so
				// they are stored even when the type is not recognised.
				app.setDeviceCredits(usrCredit, alias);
			}

			if (nt_type.equals("REQUEST")) {
				JSONObject reqJS = getJsonFromString(extras.getString("request"));
				DeviceRequest req = new DeviceRequest(reqJS);

				msg = String.format(getResources().getString(R.string.cmd_notifcation_msg), 
						req.getRequestDescription(getResources()), alias, req.getResult(getResources()));

			} else if (nt_type.equals("EVENT")) {
				
				JSONObject evtJS = getJsonFromString(extras.getString("event"));
				DeviceEvent evt = new DeviceEvent(evtJS);
				
				msg = String.format(getResources().getString(R.string.cmd_notifcation_evt_msg),
						alias, evt.getStatus(getResources()), evt.getEventType(getResources()),
						evt.getCall(getResources()),
						evt.getRTC(getResources()));

				typeMessage=evt.getEventTypeMessage();
			}
			
			// If the app is in foreground deliver the message directly, otherwise notify
			if (app.isActivityVisible())
			{
				Intent int2send = new Intent(getApplicationContext(),
						MainActivity.class);
				// NEW_TASK lets this service context start an activity. SINGLE_TOP delivers the
				// intent to an existing top MainActivity instead of creating a new one.
				int2send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				int2send.putExtra("MSG", msg);
				int2send.putExtra("Device_name", alias);
				// fromNotification is false here and true on the notification path, which lets
				// MainActivity tell the two deliveries apart.
				int2send.putExtra("fromNotification", false);
				int2send.putExtra("type_Message", typeMessage) ;
																									
				getApplicationContext().startActivity(int2send);

			} else
				sendNotification(msg, alias,typeMessage);
			
		}
		else {
			app.printLog("I", DEBUG_TAG, String.format("User notification (%s) not match logged (%S)",user_id,app.getLoggedUserId()));
		}
	}
	
	/**
	 * Malformed JSON text is logged and yields an empty object instead of an exception reaching
	 * the caller.
	 */
	private JSONObject getJsonFromString(String js){
		JSONObject jsObj =new JSONObject();
		try{
			jsObj = new JSONObject(js);
		}catch (JSONException e) {
			ApplicationController.getInstance().printStackToLog(DEBUG_TAG,"GCM Extract JSON ",e);
		}
		return jsObj;
	}


	@SuppressLint("NewApi")
	private void sendNotification(String msg, String devName,String typeMessage) {
		
		PendingIntent contentIntent =null;
		
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	    // Notifications stay off unless pref_notification is true. When it is off, nothing is
	    // posted and only a debug line is logged.
	    if (!preferences.getBoolean("pref_notification", false)) {
			ApplicationController.getInstance().printLog("D", DEBUG_TAG, "Notificatin disabled");	    	 
	    }else {
	    	
			// The sound URI defaults to the system notification sound setting, and it is applied
			// only when pref_notification_sound is true.
			String desc = preferences.getString("pref_notification_sound_selection",  "content://settings/system/notification_sound");
			Uri sounduri = Uri.parse(desc);

			
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
	        Intent myIntent = new Intent(this, MainActivity.class);
	        myIntent.putExtra("fromNotification", true);
	        myIntent.putExtra("Device_name", devName);
	        myIntent.putExtra("MSG", msg);
	        myIntent.putExtra("type_Message", typeMessage) ;
	        
	        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and
	        // removes any activities above it.
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
	        
	
			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
			// extras with the latest message; Android 12 and later also ask for FLAG_IMMUTABLE.
			contentIntent = PendingIntent.getActivity(this, 0,
					myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_stat_gt_notification)
					.setContentTitle(
							getResources().getString(
									R.string.title_activity_main))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg).setAutoCancel(true);
	
			if (preferences.getBoolean("pref_notification_sound", false)) {
				mBuilder.setSound(sounduri);
			}
			
			final int dot=200;
			final int dash=500;
			final int short_gap=200;
			final int long_gap=1000;
			
			// The values alternate wait and vibrate, in milliseconds: no delay, 500 on, 200 off,
			// 200 on, 200 off, 500 on, then 1000 off.
			long[] pattern = {0,dash,short_gap,dot,short_gap,dash,long_gap} ;

	
			Vibrator vi = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibration is added only when the device has a vibrator and the vibration setting is
			// on.
			if (vi.hasVibrator())
				if (preferences.getBoolean("pref_notification_vibration", false))
					mBuilder.setVibrate(pattern);
	
			mBuilder.setLights( Color.YELLOW, 250, 100);

			mBuilder.setContentIntent(contentIntent);
			
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    }
	}

}
