package it.lannora.gt13_9;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationController extends Application {

    public static final String DEBUG_TAG = "ApplicationController";
    public static final String LOG_W = "W";
    public static final String LOG_I = "I";
    public static final String LOG_D = "D";
    /**
     * variable mRequestQueue: it is the queue of the request to be made to the server
     */
    private RequestQueue mRequestQueue;
    /**
     * mImageLoader: it is used for loading the thumbnail of the device img.
     * Thumbnails are taken by server.
     */
    private ImageLoader mImageLoader;
    /*The appData represents the data of the current session of the app*/
    private ApplicationData appData;
    private HashMap<String, String> hashCommand;
    private Stack<String> httpCommand;
    private boolean selectTab = false;
    public Typeface fontIconSL;
    public Typeface fontIconAW;

    private final static String APPLICATION_DATA_FILE = "AppData.txt";

    private static ApplicationController sInstance;

    private static boolean activityVisible;

    /**
     * @see Application#onCreate()
     * Override the method for setting the static class variables sInstance
     * The static method getInstance returns the sInstance value.
     * the onCreate method initialize also the font styles.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        /*Only for debug*/
        printLog(LOG_D, DEBUG_TAG, "onCreate");
        TypefaceUtils.overrideFont(getApplicationContext(), "DEFAULT", "fonts/HelveticaNeue.ttf");
        TypefaceUtils.overrideFont(getApplicationContext(), "DEFAULT_BOLD", "fonts/HelveticaNeueBold.ttf");
        fontIconSL = Typeface.createFromAsset(getAssets(), "fonts/Simple-Line-Icons.ttf");
        fontIconAW = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        appData = new ApplicationData();
        httpCommand = new Stack<>();
        loadData();
    }

    /**
     * @return sInstance: static istance of AppController
     */
    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /**
     * @return mRequestQueue: a queue for the current application request
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * getImageLoader is a  singletone pattern for take the image where is in the cache memory,
     * otherwise take it from server.
     * @return the shared image loader
     */
    public ImageLoader getImageLoader() {
        // The queue must exist before the loader is built because the constructor reads the
        // mRequestQueue field directly instead of going through the getter.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue,
                    new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    /**
     * <T> type of the request
     * @param req : is the current request from activity/fragment
     * @param tag: a specific tag for used request
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to DEBUG_TAG, so cancelPendingRequests(DEBUG_TAG) also
        // cancels untagged requests sent through this overload.
        req.setTag(TextUtils.isEmpty(tag) ? DEBUG_TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * <T> the type of the response expected from the server
     * @param req: is the current request made by Activity/Fragment
     *
     * This method sets the retry policy and adds the current request to the requests queue
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // Volley's DefaultRetryPolicy takes (initial timeout ms, max retries, backoff multiplier):
        // one minute, one retry, and a multiplier of 1 keeps the second try at one minute too. Any tag
        // passed earlier is overwritten with DEBUG_TAG, so these requests can only be cancelled
        // together under that tag.
        req.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_CONNECT_TIMEOUT, 1, 1f));
        req.setTag(DEBUG_TAG);
        getRequestQueue().add(req);
    }

    /**
     * @param tag: the tag request to be canceled
     *
     * Cancels the operation of requesting objects specified by Tag
     */
    public void cancelPendingRequests(Object tag) {
        // Before the queue is first built lazily there is nothing pending, so cancelling is
        // skipped rather than forcing the queue to be created.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * <p>
     *     checkConnectivity is used to see if the device has an active network connection. If not,
     *     the activity (which must implement MessageListener) is notified so it can show
     *     a network unavailable message.
     * </p>
     * @param act: actual running activity
     * @return boolean: connection state (connected - disconnected)
     */
    public boolean checkConnectivity(Activity act){
        // The cast throws ClassCastException at once if the activity does not implement
        // MessageListener, even when the network is up.
        MessageListener messageCallBack = (MessageListener) act;
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection still being set up counts as connected, so a request sent right after this
        // check can still fail.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if(!isConnected){
            showMessage(act, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG);
            /*
             Ask the listening activity to show a message dialog about the unavailable network
             */
            Message msg = new Message("Error",getResources().getString(R.string.msg_title_error),
                    getResources().getString(R.string.network_unavailable),
                    Constants.MESSAGE_TIME_LONG);
            messageCallBack.onMessageEvent("Show",msg);
        }
        return isConnected;
    }

    /**
     * Placeholder for showing a short message on the screen; currently does nothing.
     * @param context the current activity context
     * @param messageText the message to show
     * @param toastDuration duration of the message
     */
    public void showMessage(Context context, String messageText, int toastDuration) {
    }

    /**
     * Check if at least one activity is visible
     */
    public boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Tell the application there is one activity visible
     */
    public void activityResumed() {
        activityVisible = true;
    }

    /**
     * Tell the application there is no activity visible
     */
    public void activityPaused() {
        activityVisible = false;
    }

    public String getLoggedUserId() {
        if (!isLoggedIn()) {
            return "";
        } else {
            return appData.getUserId();
        }
    }

    public Boolean isLoggedIn(){
        return appData.getLogged();
    }

    public void setLoggedState(Boolean state){
        appData.setLogged(state);
    }

    /**
     * Load data from internal memory
     */
    public void loadData() {
        /*Only for debug*/
        printLog(LOG_I, DEBUG_TAG, "Load data");
        try {
            FileInputStream fis = openFileInput(APPLICATION_DATA_FILE);
            InputStreamReader isr = new InputStreamReader(fis);
            StringBuilder sb = new StringBuilder();
            // ready() only says whether a read will block, and this loop reads one char at a time
            // until it reports false. An empty file yields "" and the JSONObject constructor then
            // throws JSONException, which is logged like a missing file.
            while (isr.ready()) {
                sb.append((char) isr.read());
            }
            isr.close();
            fis.close();
            // Any failure leaves appData as freshly built in onCreate, so a first run or an
            // unreadable file starts logged out with empty data.
            JSONObject obj = new JSONObject(sb.toString());
            appData.importData(obj);
        } catch (FileNotFoundException e) {
            printStackToLog(DEBUG_TAG, "Load Data", e);
        } catch (IOException e) {
            printStackToLog(DEBUG_TAG, "Load Data", e);
        } catch (JSONException e) {
            printStackToLog(DEBUG_TAG, "Load Data", e);
        }
    }

    /**
     * Save data to internal memory in JSON format
     */
    public void saveData() {
        /*Only for debug*/
        printLog(LOG_I, DEBUG_TAG, "Save data");
        try {
            JSONObject data = appData.exportData();
            // MODE_PRIVATE replaces the whole file on every save instead of appending.
            FileOutputStream fos = openFileOutput(APPLICATION_DATA_FILE, Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset while loadData reads with
            // InputStreamReader's default. The two stay consistent only while both run with the
            // same default.
            fos.write(data.toString().getBytes());
            fos.close();
        } catch (JSONException e) {
            printStackToLog(DEBUG_TAG, "Save Data", e);
        } catch (FileNotFoundException e) {
            printStackToLog(DEBUG_TAG, "Save Data", e);
        } catch (IOException e) {
            printStackToLog(DEBUG_TAG, "Save Data", e);
        }
    }
     public void savePreferencesData(){
     }

     public void loadPreferencesData(){


     }

    public void setUserAndPassword(String usr, String pwd){
        appData.setUser(usr);
        appData.setPassword(pwd);
    }

    public void clearUserAndPassword(){
            appData.setPassword("");
            appData.setUser("");
            appData.setAuthToken(null);
            appData.setJsonSubscriptions(new JSONArray());
            appData.setJsonUserInfo(new JSONObject());
            appData.setHashDevice(new HashMap<String, Device>());
            // The pending command stack is cleared together with the credentials, so a command
            // queued by one user is never replayed for the next.
            httpCommand.clear();
            appData.setDeviceInUse("");
            setLoggedState(false);
            // The cleared state is written at once, so a restart after logout loads the logged-out
            // data rather than the old session.
            saveData();
    }

    public void saveUserAuthData(HashMap<String,String> auth_token){
        appData.setAuthToken(auth_token);
    }

    public String getAuthToken(){
        String auth = "";
        if(appData.getAuthToken()!=null)
            auth = String.format("%s %s",appData.authTokenGet("token_type"),appData.authTokenGet("access_token") );
        return auth;
    }

    public String getRefreshToken(){
        String auth = "";
        if(appData.getAuthToken()!=null)
            auth = appData.authTokenGet("refresh_token");
        return auth;
    }

    public void updateAuthToken(String newToken, String newRefresh){
        // A missing token map is only logged, and the puts below still go to appData, whatever
        // authTokenPut does in that case.
        if(appData.getAuthToken()==null)
            printLogD(DEBUG_TAG, "AuthToken null !!");
        appData.authTokenPut("access_token", newToken);
        appData.authTokenPut("refresh_token",newRefresh);
        saveData();
    }

    public String getUsername(){
       return appData.getUser();
    }
    public String getPassword() {
       return appData.getPassword();
    }

    public HashMap<String, String> getHashCommand(){
        return this.hashCommand;
    }
    public void setHashCommand(HashMap<String,String> hashCommand){
        this.hashCommand = hashCommand;
    }

    public void saveUserInfo(JSONObject response) {
        // User info is dropped while logged out, so a late server reply cannot restore data that
        // clearUserAndPassword removed.
        if (appData.getLogged())
            appData.setJsonUserInfo(response);
    }

    public void saveDevicesData(JSONObject response){
         /*
          *  Method saveDevicesData receives the response from the server,
          *  containing the user's subscriptions and the user info.
          */
        Device d;
         if(appData.getLogged()){
             try{
                 appData.setJsonSubscriptions(response.getJSONArray("subscriptions"));
                 saveUserInfo(response.getJSONObject("user"));
                 // Existing Device objects are updated in place rather than replaced, so events
                 // and requests already attached to them survive a refresh. A subscription that
                 // fails to parse is skipped, and the rest are still stored.
                 for(int i=0; i<appData.getJsonSubscriptions().length(); i++) {
                     /*
                      * For each subscription the procedure register the device informations in
                      * hashmap
                      */
                     try {
                         d = new Device(appData.getJsonObjJsonDevices(i));
                         String name = d.getSerialNumber();
                         if(appData.getHashDevice().containsKey(name)) {
                              d = appData.getDevice(name);
                              d.updateData(appData.getJsonObjJsonDevices(i));
                         }
                         appData.putDevice(name,d);
                     }catch (JSONException e){
                                 printStackToLog(DEBUG_TAG, "DeviceData in Save Device Data", e);
                         }
                     }
                 /*
                  * Remove the stored devices that are no longer in the subscriptions
                  */
                 if(appData.getJsonSubscriptions().length() != appData.getHashDeviceSize()){
                     HashMap<String, Device> locHash = appData.getHashDevice();
                     Iterator it = locHash.entrySet().iterator();
                     while (it.hasNext()) {
                         Map.Entry pairs = (Map.Entry)it.next();
                         String nameD = (String)pairs.getKey();
                         if(appData.jSonNotContainsDevice(nameD)){
                             // Device in use holds the display name, not the serial, so it is
                             // compared to getName(). It is cleared before removal so nothing
                             // points at a device that is gone.
                             if(getDeviceInUse().equals(((Device) pairs.getValue()).getName()))
                                 setDeviceInUse("");
                             // Removing through the iterator avoids
                             // ConcurrentModificationException while walking the map.
                             it.remove();
                         }
                     }
                     appData.setHashDevice(locHash);
                 }
             }catch (JSONException e){
                 printStackToLog(DEBUG_TAG,"SaveDevicesData", e);
             }
        }
    }

    private String extractPage(JSONObject response, String pageJ) throws JSONException {
        /*
            In the response of the server there's also the links item which contains some pages
         */
        JSONObject links = response.getJSONObject("_links");
        String ePage = links.getJSONObject(pageJ).getString("href");
        int index = ePage.indexOf("page=");
        // For "...?page=3" this returns "3". Anything after the number, e.g. "page=3&size=10",
        // comes back as "3&size", and a missing "page=" makes indexOf -1 and substring throw.
        return ePage.substring(index).split("=")[1];
    }

    /**
     * @return the items of a page under _embedded, an empty array when it has none
     */
    private JSONArray getPageItems(JSONObject page, String items) {
        JSONObject embedded = page.optJSONObject(Constants.JSON_OBJECT);
        JSONArray array = (embedded != null) ? embedded.optJSONArray(items) : null;
        return (array != null) ? array : new JSONArray();
    }

    /**
     * @return the number of the next page, "" on the last page (it has no next link)
     */
    private String getNextPage(JSONObject page) throws JSONException {
        if (!page.getJSONObject(Constants.JSON_LINKS).has(Constants.LINK_NEXT)) return "";
        return extractPage(page, Constants.LINK_NEXT);
    }

    /**
     *
     * @param page :page of events returned by the server
     * Adds the events to the device in use and keeps its paging.
     */
    public void saveDeviceEvents(JSONObject page){
        /*
           Check if the User is logged and the device in use is not null
        */
            if(appData.getLogged()&& appData.getDeviceInUse()!=null) {
            /*
                Read the current Device in use
            */
                DeviceEvent evt;
                // An empty device-in-use name maps to serial "", and getDevice("") may return
                // null. The page is then dropped, as no device takes it.
                Device dev = getDevice(getSerialFromName(appData.getDeviceInUse()));
                JSONArray response = getPageItems(page, Constants.EVENTS_ARRAY);
                int totalItems = response.length();
                if (dev != null && totalItems > 0) {
                    try {
                        dev.setEventsCurrentPage(extractPage(page, Constants.LINK_SELF));
                        dev.setEventsNextPage(getNextPage(page));
                        dev.setEventsTotalPages(page.getInt(Constants.JSON_PAGES));
                    } catch (JSONException e) {
                        printStackToLog(DEBUG_TAG, "Page in Save Device Events", e);
                    }
                    // Events that fail to parse are skipped, and the rest are still added. The
                    // device is put back under its serial only when the array is non-empty.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            evt = new DeviceEvent(response.getJSONObject(i));
                            dev.addEvent(evt);
                        } catch (JSONException e) {
                            printStackToLog(DEBUG_TAG, "Device Events in Save Device Events", e);
                        }
                    }
                    appData.putDevice(dev.getSerialNumber(), dev);
                }
            }
    }
    /**
     *
     * @param page :page of requests returned by the server
     * Adds the requests to the device in use and keeps its paging.
     */
    public void saveDeviceRequests(JSONObject page){
        /*
           Check if the User is logged and the device in use is not null
        */
        if(appData.getLogged() && appData.getDeviceInUse()!=null) {
            /*
                Read the current Device in use
            */
            DeviceRequest req;
            // As with events, the lookup goes through the display name, so two devices with the
            // same name resolve to whichever the map iterates first.
            Device dev = getDevice(getSerialFromName(appData.getDeviceInUse()));
            JSONArray response = getPageItems(page, Constants.REQUESTS_ARRAY);
            int totalItems = response.length();
            if (dev != null && totalItems > 0) {
                try {
                    dev.setRequestsCurrentPage(extractPage(page, Constants.LINK_SELF));
                    dev.setRequestsNextPage(getNextPage(page));
                    dev.setRequestsTotalPages(page.getInt(Constants.JSON_PAGES));
                } catch (JSONException e) {
                    printStackToLog(DEBUG_TAG, "Page in Save Device Requests", e);
                }
                for (int i = 0; i < response.length(); i++) {
                    try {
                        req = new DeviceRequest(response.getJSONObject(i));
                        dev.addRequests(req);
                    } catch (JSONException e) {
                        printStackToLog(DEBUG_TAG, "DeviceRequest in SaveDeviceRequests", e);
                    }
                }
                appData.putDevice(dev.getSerialNumber(), dev);
            }
        }
    }

    /**
     *
     * @return String[] : the list of item that has to be shown in the DrawerMenu
     */
    public String[] getMenuItems(){
        ArrayList<String> list = new ArrayList<>();
        List<String> itemList;
        // When logged in, device names come before the fixed menu entries, so menu positions shift
        // with the number of devices.
        if(isLoggedIn()){
            List<String> devicesList = getListDevices();
            list.addAll(devicesList);
            itemList = Arrays.asList(getResources().getStringArray(R.array.nav_drawer_items_logged));
        }
        else {
            itemList = Arrays.asList(getResources().getStringArray(R.array.nav_drawer_items_not_logged));
        }
        list.addAll(itemList);
        return list.toArray(new String[list.size()]);
    }

    /**
     * @return a list of String containing the devices in the user list,
     * preceded by the devices header when there is more than one device
     */
    private List<String> getListDevices() {
        List<String> retValues = new ArrayList<String>();
        if(appData.getHashDeviceSize() == 0)
                retValues.addAll(Arrays.asList(new String[]{}));
        else {
            // The header row shows only with two or more devices. With one device, the menu starts
            // directly with its name.
            if(appData.getHashDeviceSize()>1)
                retValues.add(getResources().getString(R.string.nav_drawer_index_device));
            // Order follows the subscriptions JSON array, not the map, so menu order matches the
            // server list. An index with no stored device yields an empty row so later positions
            // still line up.
            for(int i=0; i<appData.getHashDeviceSize(); i++){
                String key = getSerialFromJson(i);
                Device device = appData.getDevice(key);
                if(device!=null)
                    retValues.add(device.getName());
                else
                    retValues.add("");
            }
        }
        return retValues;
    }

    public int getCountDevices() {
        return appData.getHashDeviceSize();
    }

    public Device getDevice(int position){
        // Position indexes the subscriptions JSON array, not the device header row that
        // getListDevices may prepend.
        return getDevice(getSerialFromJson(position));
    }

    public Device getDevice(String serial) {
        return appData.getDevice(serial);
    }

    public String getSerialFromName(String name) {
        Device dev;
        // If no device has this name, the serial stays "". The first match wins and ends the loop.
        String serial = "";
        Iterator it = appData.getHashDevice().keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            dev = appData.getDevice(key);
            if (dev.getName().equals(name)) {
                serial = dev.getSerialNumber();
                break;
            }
        }
        return serial;
    }

    private String getSerialFromJson(int position) {
        /*
           In the Json object the serial number of the device is passed into the field serial_no
           of the Device item (another Json object)
         */
        String serialnumb = "";
        try {
            serialnumb = appData.getJsonObjJsonDevices(position).getJSONObject("device").optString("serial_no");
        } catch (JSONException e) {
            printStackToLog(DEBUG_TAG, "GetSn from Json", e);
        }
        return serialnumb;
    }

    public void printLogD(String tag, String msg){
        Log.d(tag, msg);
    }

    /**
     * Modes other than "I", "D" or "W" are not logged.
     */
    public void printLog(String mode, String tag, String msg){
        if(mode.equals(LOG_I))
        Log.i(tag,msg);
        if(mode.equals(LOG_D))
        Log.d(tag, msg);
        if (mode.equals(LOG_W))
        Log.w(tag, msg);
    }

    public void printStackToLog(String tag, String desc, Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        printLog("W",tag,String.format("Exception (%s): %s",desc, sw.toString()));
    }

    public void setDeviceInUse(String descListItem){
         appData.setDeviceInUse(descListItem);
    }

    public String getDeviceInUse(){
        return appData.getDeviceInUse();
    }

    public void addCommandToStack(String commandDevices) {
        httpCommand.push(commandDevices);
    }
    public String readNextCommandInStack(){
        // Reading and popping an empty stack both return "" instead of throwing
        // EmptyStackException.
        return  httpCommand.empty() ? "" : httpCommand.peek();
    }
    public String getCommandFromStack(){
        return  httpCommand.empty() ? "" : httpCommand.pop();
    }

    public LinkedHashMap<String, String> getIconUserInfo(){
        LinkedHashMap<String, String> userI = new LinkedHashMap<>();
        // The keys are the same labels used by getUserInfo, so the two maps can be matched key by
        // key. LinkedHashMap keeps this display order.
        userI.put(getResources().getString(R.string.labelUserName),getResources().getString(R.string.str_ic_user) );
        userI.put(getResources().getString(R.string.labelMail), getResources().getString(R.string.str_ic_mail));
        userI.put(getResources().getString(R.string.labelMobile), getResources().getString(R.string.str_ic_mobile));
        userI.put(getResources().getString(R.string.labelCompany),  getResources().getString(R.string.str_ic_factory));
        return userI;
    }

    public LinkedHashMap<String, String> getUserInfo(){
        LinkedHashMap<String, String> userI = new LinkedHashMap<>();
        JSONObject localUserInfo = appData.getJsonUserInfo();
        // Without stored user info the map is empty, not null.
        if(localUserInfo!=null) {
            String name = String.format("%s %s", localUserInfo.optString("firstname"), localUserInfo.optString("lastname"));
            appData.getUserCreditsString(Locale.getDefault());
            userI.put(getResources().getString(R.string.labelUserName),name);
            userI.put(getResources().getString(R.string.labelMail), localUserInfo.optString("email"));
            userI.put(getResources().getString(R.string.labelMobile), localUserInfo.optString("mobile"));
            userI.put(getResources().getString(R.string.labelCompany),  localUserInfo.optString("company"));
        }
        return userI;
    }

    public int getDeviceId(String devicename){
        Device dev = getDevice(getSerialFromName(devicename));
        return (dev != null) ? dev.getId() : -1;
    }

    public void setRegistrationID(String registration) {
        appData.setRegistrationId(registration);

    }

    public String getRegistrationID() {
        return appData.getRegistrationId();
    }

    public int getAppVersion(){
        return appData.getAppVersion();
    }

    public void setAppVersion(int appVersion){
        appData.setAppVersion(appVersion);
    }

    public String getDeviceName(String requestsDeviceId) {
        String name = "";
        // A non-numeric id keeps reqId at -1, which matches only a device whose id is -1. With
        // duplicate ids, the last one iterated wins because the loop does not break.
        int reqId = -1;
        Device dev;

        try{
            reqId = Integer.parseInt(requestsDeviceId);
        }catch (NumberFormatException e){
            printStackToLog(DEBUG_TAG, "GetDeviceName", e);
        }
        Iterator it = appData.getHashDevice().keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            dev = appData.getDevice(key);
            if (reqId == dev.getId()) {
                name = dev.getName();
            }
        }
        return name;
    }

    /**
     * this function goes to check if the hashmap contains the device with name as devN
     * @param devN : the device Name
     * @return: if the device name is contained in the list, returns the device name, otherwise an empty string
     */
    public String containsDevice(String devN) {
        String response = "";
        String sn = getSerialFromName(devN);
        // The name is resolved to a serial and back, so the result is either devN itself or "".
        if(appData.deviceContainsKey(sn)){
            Device d = appData.getDevice(sn);
            response = d.getName();
        }
        return response;
    }

    public boolean userHasOneDevice() {
            return (appData.getHashDeviceSize() == 1);
    }


    public Boolean isPhotoEnabled() {
        Device d = getDevice(getSerialFromName(getDeviceInUse()));
        return ((d !=null)? d.isPhotoEnabled(): false);
    }

    public Boolean isAuxEnabled() {
        Device d = getDevice(getSerialFromName(getDeviceInUse()));
        return ((d !=null)? d.isAuxEnabled(): false);
    }

    public boolean checkUserCredits() {
        // A strict > means one credit more than NO_CREDIT_COMMAND is the smallest amount that
        // passes. The device check below uses the same bound.
        return appData.getUserCredits() > Constants.NO_CREDIT_COMMAND;
    }


    public void checkPreferences(){
        // Reading from SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults are applied only on a first run with no stored preferences. Passing false to
        // setDefaultValues also makes it skip any that were already set.
        if (preferences.getAll().isEmpty()){
            printLog(LOG_I,DEBUG_TAG,"Setup Preferences !!");
            PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false);
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            edit.commit();
        }
        else
            printLog(LOG_I,DEBUG_TAG,"Preferences exists!!");
    }

    /***
     * get the state of the tab
     * @return whether a tab has to be selected
     */
    public boolean getSelectTab() {
        return selectTab;
    }

    public void setSelectTab(boolean b) {
        this.selectTab = b;
    }

    public void updateCurrentFrag(String frTag) {
        appData.updateCurrentFrag(frTag);
    }

    public String getCurrentFragment() {
        return appData.getCurrentFrag();
    }

    public void setUserCredits(String usrCredit) {
        appData.setUserCredits(appData.getCreditValueConversion(usrCredit));
    }

    public String getUserCreditsString() {
        return String.format("%s : %s",
                getResources().getString(R.string.labelCredits),
                appData.getUserCreditsString(Locale.getDefault()));
    }

    public boolean checkDeviceCredits() {
        boolean z = false;
        String device = getDeviceInUse();
        // With no device in use, the check fails without a lookup, and so it does for a name that
        // matches no device.
        if(!device.equals("")) {
            Device d = getDevice(getSerialFromName(device));
            if(d != null && d.getDeviceCredits() > Constants.NO_CREDIT_COMMAND)
                z = true;
        }
        return z;
    }

    public void setDeviceCredits(String usrCredit, String alias) {
        Device dev = getDevice(getSerialFromName(alias));
        int i = appData.getCreditValueConversion(usrCredit);
        // A push may name a device that is not stored, or no longer under that name.
        if (dev != null) dev.setCreditsValue(i);
    }

    public String getDeviceCreditsString() {
        String device = getDeviceInUse();
        // With no device in use, the empty name is returned as the credits text, and "" for a
        // name that matches no device.
        if(!device.equals("")) {
            Device d = getDevice(getSerialFromName(device));
            device = (d != null) ? d.getDeviceCreditsString() : "";
        }
        return device;
    }
}
