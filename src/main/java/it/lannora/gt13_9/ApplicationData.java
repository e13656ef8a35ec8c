/*
 * Keeps the app's session state in memory (login flag, credentials, registration id, auth token
 * map, subscription and user JSON, and a name-keyed map of Device objects) and round-trips it
 * through one JSONObject. exportData always writes the flag, registration id and version, and
 * writes the rest under the private # tags only while logged is true. importData reads the same
 * tags back and rebuilds both maps from nested objects, so the two methods must keep one tag set.
 * setJsonUserInfo derives userCredits from the user JSON through getCreditValueConversion, while
 * importData restores the stored number directly.
 */
package it.lannora.gt13_9;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData {
    public static final String DEBUG_TAG = "ApplicationData";
    /**
     * Keys of the exported object. A renamed tag no longer matches objects saved under the old
     * name, and that field then falls back to its opt default on import.
     */
    final private static String TAG_REG_ID = "#REDID", TAG_AUTH = "#AUTH", TAG_DEV_IN_USE = "#DEVINUSE", TAG_USER = "#USER",
            TAG_PWD = "#PWD", TAG_LOGGED = "#LOGGED", TAG_DEVICES_JSON = "#DEVICESJ", TAG_USER_JSON = "#USERJ",
            TAG_HASH_DEVICES = "#HASH_DEVICES", TAG_VERSION = "#VERSION", TAG_FRAGMENT = "#FRAGMENT", TAG_USER_CREDITS = "#CREDITS";
    private String localUser, localPassword,
            regId, deviceInUse, crFragment;
    /**
     * Boxed flag, set to false by the constructor; it decides how much exportData writes and
     * importData reads.
     */
    private Boolean logged;
    private JSONArray localSubscriptions;
    private JSONObject localUserInfo;
    /**
     * Keyed by device name: exportData uses each key as a JSON field name, and importData turns
     * the field names back into keys.
     */
    private HashMap<String,Device> hashDevice;
    /**
     * String pairs exported as one nested object under #AUTH; importData replaces the whole map
     * instead of merging into it.
     */
    private HashMap<String,String> authToken;
    private int appVersion, userCredits;

    /**
     * Strings start empty rather than null, so toString and the exports always have text to write;
     * the JSON fields stay null and credits stay 0 until set.
     */
    public ApplicationData () {
        this.localPassword = "";
        this.localUser = "";
        logged = false;
        this.deviceInUse = "";
        this.regId = "";
        this.crFragment = "";
        hashDevice = new HashMap<>();
        authToken = new HashMap<>();
    }

    public String getRegistrationId() {
        return regId;
    }
    public void setRegistrationId(String regId) {
        this.regId = regId;
    }

    public int getAppVersion() {
        return appVersion;
    }
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }
    public Boolean getLogged() {
        return logged;
    }
    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public String getPassword() {
        return localPassword;
    }
    public void setPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public String getUser() {
        return localUser;
    }
    public void setUser(String localUser) {
        this.localUser = localUser;
    }

    public JSONArray getJsonSubscriptions() {
        return localSubscriptions;
    }
    public void setJsonSubscriptions(JSONArray subscriptions) { this.localSubscriptions = subscriptions;}

    public String getDeviceInUse() {
        return deviceInUse;
    }
    public void setDeviceInUse(String device) {
        this.deviceInUse = device;
    }

    public JSONObject getJsonUserInfo() {
        return localUserInfo;
    }
    /**
     * A null argument leaves the previous credit count untouched. With credits "150" the count
     * becomes 150, and a missing key gives "" and so 0.
     */
    public void setJsonUserInfo(JSONObject localUsrInfo) {
        this.localUserInfo = localUsrInfo;
        // Parse user credits
        String crd;
        if (localUserInfo!=null) {
            crd = localUserInfo.optString(Constants.SUBSCRIPTION_CREDITS);
            setUserCredits(getCreditValueConversion(crd));
        }
    }

    public void setUserCredits(int cr) { this.userCredits = cr; }
    public int getUserCredits() {
        return this.userCredits;
    }

    /**
     * Returns the live map, so changes made through it show up in later exports.
     */
    public  HashMap<String,String> getAuthToken() {
        return this.authToken;
    }

    /**
     * Later authTokenPut calls write into the map passed here.
     */
    public void setAuthToken(HashMap<String,String> authToken) {
        this.authToken = authToken;
    }

    public void authTokenPut(String key, String value) {
        authToken.put(key,value);
    }
    public String authTokenGet(String key) {
        return authToken.get(key);
    }

    /**
     * Throws JSONException when position is out of range or the entry is not an object.
     */
    public JSONObject getJsonObjJsonDevices(int position) throws JSONException {
        return localSubscriptions.getJSONObject(position);
    }

    public HashMap<String,Device> getHashDevice() {
        return hashDevice;
    }
    public void setHashDevice(HashMap<String,Device> hashDevice) {
        this.hashDevice = hashDevice;
    }
    public void putDevice(String key, Device dev) { this.hashDevice.put(key,dev);}
    public boolean deviceContainsKey(String name) { return this.hashDevice.containsKey(name);}
    public Device getDevice(String name) { return this.hashDevice.get(name);}
    public int deviceCount() { return this.hashDevice.size();}

    @Override
    public String toString() {
        String resp = "Appplication Data: \n";
        resp += String.format("Logged: %s - U: %s P: %s", logged.toString(), localUser, localPassword);
        if (localSubscriptions!=null) resp += "\nLocal Deviceces: " + localSubscriptions.toString();
        else resp += "\nLocal Deviceces: null";
        if (authToken.size()>0) {
            for (String s : authToken.keySet())
                resp += String.format("\n Auth: (%s) %s",s,authToken.get(s));
        } else {
            resp += "\nAuth Token Null";
        }
        if (hashDevice.size()>0) {
            for (String s : hashDevice.keySet()) {
                Device d = hashDevice.get(s);
                resp += String.format("\n Hash Device: (%s) %s #E: %d #R: %d",s,d.getName(),d
                        .getCountEvents(),d.getCountRequests());
            }
        } else {
            resp +="\nHash device:  Null";
        }
        return resp;
    }

    /**
     * When not logged in, only the logged flag, the registration id and the app version are
     * written, so a later import restores nothing else.
     */
    public JSONObject exportData() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put(TAG_LOGGED, logged);
        obj.put(TAG_REG_ID, regId);
        obj.put(TAG_VERSION, appVersion);
        if (logged) {
            obj.put(TAG_USER, localUser);
            // The password is not kept: the session goes on with the auth tokens.
            obj.put(TAG_PWD, "");
            obj.put(TAG_DEV_IN_USE, deviceInUse);
            obj.put(TAG_DEVICES_JSON, localSubscriptions);   // Array
            obj.put(TAG_USER_JSON, localUserInfo);
            obj.put(TAG_AUTH, new JSONObject(authToken));
            obj.put(TAG_FRAGMENT,crFragment);
            obj.put(TAG_USER_CREDITS, userCredits);
            // devobj is written even when empty, so every logged-in export carries a #HASH_DEVICES
            // object for importData.
            JSONObject devobj = new JSONObject();
            if (hashDevice.size()>0) {
                Device dev;
                String key;
                Iterator<String> iter = hashDevice.keySet().iterator();

                while (iter.hasNext()) {
                    key = iter.next();
                    dev = this.hashDevice.get(key);
                    // Each Device serialises itself, nested under its map key.
                    devobj.put(key, dev.exportToJson());
                }
            }
            obj.put(TAG_HASH_DEVICES, devobj);
        }
        return obj;
    }


    public void importData(JSONObject obj) throws JSONException {
        // The opt reads fall back to false, "" and 0 when a tag is missing.
        logged = obj.optBoolean(TAG_LOGGED);
        regId = obj.optString(TAG_REG_ID);
        appVersion = obj.optInt(TAG_VERSION);
        // Read whether logged or not, though exportData writes it only while logged in, so a
        // logged-out import sets it to "".
        crFragment = obj.optString(TAG_FRAGMENT);
        if (logged) {
            localUser = obj.optString(TAG_USER);
            // Comes back as "" because exportData always stores an empty password.
            localPassword = obj.optString(TAG_PWD);
            deviceInUse = obj.optString(TAG_DEV_IN_USE);
            localSubscriptions = obj.optJSONArray(TAG_DEVICES_JSON); // Array
            localUserInfo = obj.optJSONObject(TAG_USER_JSON);
            JSONObject ao = obj.optJSONObject(TAG_AUTH);
            userCredits = obj.optInt(TAG_USER_CREDITS);
            Iterator<String> keys = ao.keys();
            String k;
            // A fresh map, so tokens held before the import are dropped.
            authToken = new HashMap<>();
            while (keys.hasNext()) {
                k = keys.next();
                authToken.put(k, ao.getString(k));
            }
            JSONObject dev = obj.optJSONObject(TAG_HASH_DEVICES);
            // Rebuilt from scratch: each entry gets a new Device filled by importFromJson, and
            // devices absent from the object are gone.
            hashDevice = new HashMap<>();
            Device dobj;
            if (dev.length()>0) {
                keys = dev.keys();
                JSONObject djson;
                String name;
                while (keys.hasNext()) {
                    dobj = new Device();
                    name = keys.next();
                    djson = dev.getJSONObject(name);
                    dobj.importFromJson(djson);
                    hashDevice.put(name, dobj);
                }
            }
        }
    }

    public String getUserId() {
        // Returns "" both without user info and when the id key is missing, since optString falls
        // back to "".
        if (localUserInfo==null) return "";
        return localUserInfo.optString(Constants.USER_ID);
    }

    public int getHashDeviceSize() {
        return hashDevice.size();
    }


    /**
     * "null" or "" return 0 without logging. Text that fails to parse, such as "12.5", is logged
     * and also gives 0. "-3" gives -3.
     */
    public int getCreditValueConversion(String val) {
        int value=0;
        if (val.equals(Constants.STRING_NULL) || val.equals(Constants.STRING_EMPTY)) return value;

        try {
            value = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "Get UserCredits Value", e);
        }
        return value;
    }

    public void updateCurrentFrag(String frTag) {
        this.crFragment = frTag;
    }
    public String getCurrentFrag() {
        return this.crFragment;
    }

    /**
     * Scans every entry without stopping at the first match. An entry lacking a device object
     * throws inside getJSONObject, is logged and skipped, and so never counts as a match.
     */
    public boolean jSonNotContainsDevice(String nam) {
        // True when no subscribed device has the given serial number
        boolean resp = true;
        String serialnumb;
        for (int id=0; id<localSubscriptions.length(); id++) {

            try {
                serialnumb = this.getJsonObjJsonDevices(id).getJSONObject(Constants.SUBSCRIPTIONS_DEVICE).optString(Constants.DEVICE_SERIAL);
                if (nam.equals(serialnumb)) resp = false;
            } catch (JSONException e) {
                ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "JSON no Device", e);
            }
        }
        return resp;
    }

    // Formatta i crediti locali
    public String getUserCreditsString(Locale locale) {
        // Grouping follows the locale: 12345 gives "12,345" with Locale.US and "12.345" with
        // Locale.ITALY.
        int crd = getUserCredits();
        return NumberFormat.getNumberInstance(locale).format(crd);
    }
}
