/*
 * Drives a single-activity client that logs a user in through OAuth password and refresh-token
 * grants, registers this phone for Google Cloud Messaging push, lists the user's subscribed
 * devices, shows one device's dashboard, events and requests in action-bar tabs, and sends
 * commands such as arming or panic to a device. Each screen except settings is a fragment placed
 * in R.id.content_frame and tagged "Login", "Devices", "Device", "Events", "Requests" or "User".
 * The current tag is saved on the ApplicationController so that screen can be rebuilt on resume.
 * Server calls go through the Volley queue, and every error passes through requestManageError; on
 * an expired token it stacks the failed call's name, runs requestRefreshToken and then replays the
 * call with retryRequest. Login is a chain of three calls tracked by loginState: token, mobile
 * registration, then the device list. A banner inflated from a ViewStub shows progress and errors,
 * with priority and auto-hide rules kept in onMessageEvent.
 */
package it.lannora.gt13_9;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its fragments: login clicks, device picks in the index, next-page
 * requests on the event and request lists, device-info requests on the dashboard, and banner
 * events through MessageListener. Most state that must outlive the activity (device in use, saved
 * fragment tag, tokens, command stack) lives on the ApplicationController rather than in these
 * fields.
 */
public class MainActivity extends Activity
        implements LoginFragment.LoginListener,
        IndexDevicesFragment.OnDevicesIndexItemClickListener,
        DeviceEventsFragment.OnNextPageEventsClickListener,
        DeviceRequestsFragment.OnNextPageRequestsClickListener,
        DeviceFragment.OnDeviceInfoRequestListener,
        MessageListener {

    public static final String DEBUG_TAG = "MainActivity";

    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sender id passed to gcm.register in registerInBackground; the registration id it yields is
     * what requestRegisterMobile sends to the server as "token".
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Set to this activity in onCreate; callbacks and the AsyncTask use it as the Context, because
     * inside those inner classes this would mean the inner object.
     */
    private Context context;
    //GCM Component
    private GoogleCloudMessaging gcm;

    /**
     * Shared application object holding preferences, tokens, devices, the device in use, the saved
     * fragment tag and the command stack, persisted through loadData and saveData.
     */
    private ApplicationController application;
    private ActionBar actionBar;
    private FragmentManager fragmentManager;
    private Fragment fragmentView;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private String[] drawerListViewItems;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Set in onCreate when the launch intent came from a notification; the next onResume clears it
     * and reloads the device list with the banner.
     */
    private boolean updateData = false;
    /**
     * Whatever application.containsDevice returned for the device named by a launching
     * notification. showDevices uses it as the device in use when it adds the device index to an
     * empty frame; it is empty for any other launch.
     */
    private String showNotificationDev = "";

    /**
     * Step of the login chain: requestLogin sets LOGIN_REG_MOBILE, the mobile-registration reply
     * moves it to LOGIN_DEVICES, and the device-list reply returns it to LOGIN_NONE. Status 500
     * handling checks it to abandon a half-done login.
     */
    private LoginSequence loginState = LoginSequence.LOGIN_NONE;

    /**
     * Fragment committed last by one of the show methods. It is assigned at commit time, so it is
     * newer than findFragmentById, which only sees a transaction once the FragmentManager has
     * executed it.
     */
    private Fragment currentFragment;
    private ActionBar.TabListener tabListener;
    /**
     * True while a banner from onNewIntent is up: "Hide" events leave it visible, and only a
     * "Close" from a tap or the timer clears the flag.
     */
    private boolean persistentMessage = false;

    /**
     * Last show flag given to requestUserInfo, read again when that request is replayed.
     */
    private Boolean showUserI;
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Set in onCreate when a user is already logged in; while it is true, onResume rebuilds the
     * saved screen through restoreCurrentFragment.
     */
    private boolean setRestore = false;
    /**
     * True while a refresh-token call started by requestRefreshToken is pending.
     */
    private boolean lockReqRefreshT = false;
    /**
     * Command map built by setCommandToSend or by the device-info dialog and read by the dialog's
     * positive-button listener; each new dialog replaces it.
     */
    private HashMap<String, String> cmdHash;

    /**
     * Root view of the banner; the stub is inflated once in onCreate, and afterwards only this
     * view's visibility and content change.
     */
    private View messageStub;
    /**
     * Auto-hide timer of the banner; null until the first timed message.
     */
    private CountDownTimer tmrHide;
    /**
     * Message now in the banner, whose type a newly shown message must outrank to replace it.
     */
    private Message currentMessage;
    /**
     * True only while restoreCurrentFragment runs; showDevice and showDeviceListEvents then
     * replace a fragment with the same tag instead of updating it in place.
     */
    private boolean restoreNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (ApplicationController) getApplication();
        // Preferences and stored data must be loaded before the drawer and action bar are built,
        // because initDrawerLayout reads the menu items from the application.
        application.checkPreferences();
        application.loadData();
        application.printLog("D", DEBUG_TAG, "OnCreate");
        context = this;

        // A ViewStub can be inflated only once, so the inflated view is kept and started hidden;
        // later code only toggles its visibility.
        messageStub = ((ViewStub) findViewById(R.id.viewStubMessage)).inflate();
        messageStub.setVisibility(View.GONE);

        fragmentManager = getFragmentManager();
        fragmentView = fragmentManager.findFragmentById(R.id.content_frame);

        // initMessageStub looks up children of messageStub, so it must follow the inflate above.
        initMessageStub();

        initDrawerLayout();

        initActionBar();

        // Looks up or fetches the GCM registration id; without Play Services the activity may be
        // finished inside checkPlayServices.
        managePlayService();

        // A logged-in user gets the saved screen back in onResume; here only the notification
        // extras are read and the restore is armed.
        if (application.isLoggedIn()) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // A launch from a notification marks the data for reload on resume and remembers
                // which device it named.
                if (extras.containsKey("fromNotification")) {
                    updateData = true;
                    showNotificationDev = application.containsDevice(extras.getString("Device_name"));
                } else showNotificationDev = "";
            } else showNotificationDev = "";

            setRestore = true;
        } else {
            // Standard navigation hides the device tabs behind the login screen.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            showLogin();
        }
    }

    protected void initActionBar() {
        actionBar = getActionBar();
        // Home is enabled so the app icon acts as the drawer toggle, handled in
        // onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // One listener serves every tab and routes by the tag given in addTab.
        tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                Utility.printMethodName(DEBUG_TAG, new Exception(), true);
                // Removes the screen committed last, using the transaction the framework passes
                // for the tab change.
                if (null != currentFragment) {
                    ft.remove(currentFragment);
                }
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                Utility.printMethodName(DEBUG_TAG, new Exception(), true);

                String action = tab.getTag().toString();

                String device = application.getDeviceInUse();

                // Tabs act only while a device is in use. The application's select-tab flag is a
                // guard: when it is already true the selection came from code that places the
                // fragment itself, such as showDevice calling setSelectedNavigationItem, so
                // nothing happens here; otherwise the flag is set and the matching screen is
                // shown.
                if (!device.equals("")) {
                    if (!application.getSelectTab()) {
                        application.setSelectTab(true);
                        if (action.equals("Device")) {
                            showDevice(device);
                        } else if (action.equals("Events")) {
                            showDeviceListEvents(device);
                        } else if (action.equals("Requests")) {
                            showDeviceListRequests(device);
                        }
                    }
                }
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                Utility.printMethodName(DEBUG_TAG, new Exception(), true);
            }
        };

        // The tags "Device", "Events" and "Requests" must match the strings compared in
        // onTabSelected and the fragment tags used by the show methods; their positions 0, 1 and 2
        // are what restoreCurrentFragment selects.
        addTab(R.layout.tab_layout, tabListener, R.string.str_ic_home, "Device", getResources().getString(R.string.btn_device_dashboard));
        addTab(R.layout.tab_layout, tabListener, R.string.str_ic_calendar, "Events", getResources().getString(R.string.btn_device_events));
        addTab(R.layout.tab_layout, tabListener, R.string.str_ic_tag, "Requests", getResources().getString(R.string.btn_device_requests));
    }

    protected void initDrawerLayout() {
        // Menu items come from the application; updateDrawer reloads them the same way whenever
        // the screen changes.
        drawerListViewItems = application.getMenuItems();
        //Prepare drawer menu
        drawerListView = (ListView) findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        int selected = 0;
        drawerListView.setAdapter(
                new ArrayAdapter<String>(this, R.layout.drawer_listview_item, drawerListViewItems));
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
        // Row 0 is marked checked here and in updateDrawer, whatever screen is shown.
        drawerListView.setItemChecked(selected, true);

        // The toggle links the drawer to the action-bar home icon; its callbacks only call super,
        // and onPostCreate and onConfigurationChanged keep its state in step.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

    }

    protected void managePlayService() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // getRegistration returns an empty string when no id is stored or when the stored one
            // belongs to another app version; in both cases a new id is fetched in the background.
            application.setRegistrationID(getRegistration(getApplicationContext()));

            if (application.getRegistrationID().isEmpty()) {
                registerInBackground();
            }
        } else {
            ApplicationController.getInstance().printLog("I", DEBUG_TAG, "No valid Google Play Service APK found");
        }

        // Sets ViewConfiguration's private sHasPermanentMenuKey field to false through reflection,
        // so hasPermanentMenuKey reports false in this process. A missing field makes
        // getDeclaredField throw, and that or any other failure is only logged.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            application.printStackToLog(DEBUG_TAG, "Google Play Service", ex);
        }
    }

    private void addTab(int rTabLayout, ActionBar.TabListener tabListener, int strIcHome, String tag, String desc) {

        // Custom tab view: the icon is a glyph drawn in the icon font and the text is the label;
        // tab.setText keeps the label on the tab object as well.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(rTabLayout, null);

        TextView icon = (TextView) v.findViewById(R.id.tabIcon);
        icon.setText(getString(strIcHome));
        icon.setTypeface(application.fontIconSL);

        TextView text = (TextView) v.findViewById(R.id.tabText);
        text.setText(desc);

        ActionBar.Tab tab = actionBar.newTab();
        tab.setTabListener(tabListener);
        tab.setCustomView(v);
        // The tag is the routing key read in onTabSelected and in setTabLayout.
        tab.setTag(tag);
        tab.setText(desc);
        actionBar.addTab(tab);
    }

    private void initMessageStub() {

        TextView message_icon = (TextView) messageStub.findViewById(R.id.message_icon);
        message_icon.setTypeface(application.fontIconSL);

        // Tapping the banner closes it the way the timer does, which also clears
        // persistentMessage, and cancels any pending timer.
        messageStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessageEvent("Close", new Message());
                stopTimer();
            }
        });
    }

    /**
     * Reads currentMessage, so it needs a prior setStubMessage; onMessageEvent calls it only while
     * the banner is visible, and the first Show on a hidden banner always sets the message.
     */
    private String getStubMessageType() {
        return currentMessage.getTypeMessage();
    }

    private void setStubMessage(Message msg) {
        currentMessage = msg;
        // Any running timer is cancelled first, so a new message is never closed by an older
        // message's countdown.
        stopTimer();
        setTypeMessage(msg);

        TextView message_title = (TextView) messageStub.findViewById(R.id.message_title);
        message_title.setText(msg.getTitleMessage());
        TextView message_body = (TextView) messageStub.findViewById(R.id.message_body);
        message_body.setText(msg.getBodyMessage());

        // A time of zero or less leaves the banner until a tap, a Hide or a Close; a positive time
        // in milliseconds starts the auto-close.
        if (msg.getTimeMessage() > 0) {
            setTimeOut(msg.getTimeMessage());
        }
    }

    @SuppressLint("NewApi")
    private void setTypeMessage(Message msg) {
        // Picks background shape and icon glyph by type; any type other than Error, Info, Success
        // and Warning keeps the blank shape and pin icon.
        String type = msg.getTypeMessage();
        Drawable back = getResources().getDrawable(R.drawable.shape_rounded_blank);
        String icon = getResources().getString(R.string.str_ic_pin);
        if (type.equals("Error")) {
            back = getResources().getDrawable(R.drawable.shape_rounded_error);
            icon = getResources().getString(R.string.str_ic_close);
        } else if (type.equals("Info")) {
            back = getResources().getDrawable(R.drawable.shape_rounded_info);
            icon = getResources().getString(R.string.str_ic_info);
        } else if (type.equals("Success")) {
            back = getResources().getDrawable(R.drawable.shape_rounded_success);
            icon = getResources().getString(R.string.str_ic_check);
        } else if (type.equals("Warning")) {
            back = getResources().getDrawable(R.drawable.shape_rounded_warning);
            icon = getResources().getString(R.string.str_ic_arrow_left);
        }
        // setBackground exists only from API 16; older versions use setBackgroundDrawable for the
        // same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            messageStub.setBackground(back);
        } else messageStub.setBackgroundDrawable(back);

        TextView message_icon = (TextView) messageStub.findViewById(R.id.message_icon);
        message_icon.setText(icon);
    }

    /**
     * Cancels the current timer if there is one; a cancelled CountDownTimer does not call
     * onFinish.
     */
    protected void stopTimer() {
        if (tmrHide != null)
            tmrHide.cancel();
    }

    /**
     * Counts down timeMessage milliseconds with one-second ticks that do nothing, then sends
     * Close. For example 3000 closes the banner after about three seconds, and that Close also
     * clears persistentMessage.
     */
    private void setTimeOut(int timeMessage) {
        tmrHide = new CountDownTimer(timeMessage, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                onMessageEvent("Close", new Message());
            }
        }.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an intent reaches the already running activity; it reads the extras "MSG",
        // "Device_name", "fromNotification" and "type_Message" from it.
        Bundle data = intent.getExtras();
        String message = data.getString("MSG");
        String devMsg = data.getString("Device_name");
        // A tap on the notification makes its device the one in use and reloads the device list
        // with the banner, whose answer then shows that device.
        if (data.getBoolean("fromNotification")) {
            application.setDeviceInUse(devMsg);
            requestSubscriptions(true);
        } else {
            // Otherwise the push text is shown as a toast and as a persistent banner titled by its
            // type; an unknown type keeps the Info title.
            application.showMessage(this, message, Toast.LENGTH_LONG);

            String typeM = data.getString("type_Message");
            String titleM = getResources().getString(R.string.msg_title_info);
            if (typeM.equals("Error")) {
                titleM = getResources().getString(R.string.msg_title_error);
            } else if (typeM.equals("Success")) {
                titleM = getResources().getString(R.string.msg_title_success);
            } else if (typeM.equals("Warning")) {
                titleM = getResources().getString(R.string.msg_title_warning);
            }

            Message msg = new Message(typeM, titleM, message, Constants.MESSAGE_TIME_INFINITE);
            // persistentMessage must be set before Show so that the Hide sent by the following
            // reload leaves this banner visible.
            persistentMessage = true;
            onMessageEvent("Show", msg);

            // Same device as in use: reload quietly. Another device: go to the first tab if tabs
            // are shown, switch to that device, then reload quietly.
            if (devMsg.equals(application.getDeviceInUse())) {
                requestSubscriptions(false);
            } else {
                if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
                    actionBar.setSelectedNavigationItem(0);
                showDevice(devMsg);
                requestSubscriptions(false);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * gcm.register blocks on the network, so it runs in an AsyncTask off the main thread. On
     * success the id is saved with the current app version; an IOException is only logged and the
     * id is not set, so the next managePlayService tries again. onPostExecute ignores the returned
     * text.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    application.setRegistrationID(gcm.register(SENDER_ID));
                    msg = "Device registered, registration ID=" + application.getRegistrationID();
                    storeRegistrationId(context,
                            application.getRegistrationID());
                } catch (IOException ex) {
                    application.printStackToLog(DEBUG_TAG, "Register in Backgroud", ex);
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Saving the app version next to the id lets getRegistration drop the id after an app update.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);

        application.setAppVersion(appVersion);
        application.setRegistrationID(regId);
        application.saveData();
    }

    /**
     * Returns the stored id, or an empty string when none is stored or it was saved under another
     * versionCode. Example: saved version 3 and installed version 4 give an empty string and also
     * clear the stored user and password.
     */
    private String getRegistration(Context applicationContext) {
        String registrationId = application.getRegistrationID();

        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            int registeredVersion = application.getAppVersion();
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                application.printLog("I", DEBUG_TAG, "App version changed . ");
                application.clearUserAndPassword();
                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * versionCode of this app's own package; NameNotFoundException is rethrown as a
     * RuntimeException instead of being returned as a value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onSaveInstanceState(Bundle outState) {
        saveCurrentFragment();
    }

    /**
     * Rebuilds the screen from the saved tag and the device in use. The select-tab flag is set
     * first so the tab selections below do not make onTabSelected build a second fragment, and
     * restoreNow forces a replace where the same tag is already shown.
     */
    protected void restoreCurrentFragment() {
        Utility.printMethodName(DEBUG_TAG, new Exception(), true);
        restoreNow = true;
        fragmentManager.beginTransaction();
        fragmentManager.findFragmentById(R.id.content_frame);

        String rTag = application.getCurrentFragment();
        String device = application.getDeviceInUse();
        application.setSelectTab(true);
        application.printLogD(DEBUG_TAG, String.format("Restore this fragment %s ", rTag));
        // A missing tag with a device in use, or "Device", gives the dashboard on tab 0; a missing
        // or empty tag without a device, or "Devices", gives the device list; "Events" and
        // "Requests" open tabs 1 and 2; "User" the profile. "Login" matches no branch and leaves
        // the frame as it is.
        if ((rTag == null && !device.equals("")) || "Device".equals(rTag)) {
            showDevice(device);
            actionBar.setSelectedNavigationItem(0);
        } else if (rTag == null || rTag.equals("") || rTag.equals("Devices")) {
            showDevices();
        } else if (rTag.equals("Events")) {
            showDeviceListEvents(device);
            actionBar.setSelectedNavigationItem(1);
        } else if (rTag.equals("Requests")) {
            showDeviceListRequests(device);
            actionBar.setSelectedNavigationItem(2);
        } else if (rTag.equals("User")) {
            showUserInfo();
        }

        restoreNow = false;
    }

    /**
     * Prefers currentFragment over findFragmentById, because a just-committed transaction runs
     * later and the manager may still return the old fragment. An empty frame stores an empty tag,
     * which restoreCurrentFragment turns into the device list.
     */
    private void saveCurrentFragment() {
        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        if (null != currentFragment) {
            fr = currentFragment;
        }
        String frTag = "";
        if (fr != null) {
            frTag = fr.getTag();
        }
        application.updateCurrentFrag(frTag);
        application.saveData();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the persisted application data after the system restores the activity.
        super.onRestoreInstanceState(savedInstanceState);
        application.loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While setRestore is true, every resume rebuilds the saved screen before anything else
        // happens.
        if (setRestore) {
            restoreCurrentFragment();
        }

        application.activityResumed();
        // Repeated on each resume; a recoverable problem shows the Play Services dialog and any
        // other problem finishes the activity.
        checkPlayServices();
        // Cleared before the call so the reload for a notification launch happens once.
        if (updateData) {
            updateData = false;
            requestSubscriptions(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        application.activityPaused();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        application.printLog("D", DEBUG_TAG, "CreateOptionMenu");
        getMenuInflater().inflate(R.menu.main, menu);

        SpannableString ic;
        SpannableString s;
        String txt;
        String icS;
        String sep;
        String txtS;
        CustomTypefaceSpan ctS = new CustomTypefaceSpan("", application.fontIconSL);
        // Each item's title becomes glyph, " - " and label, and its condensed title becomes the
        // glyph alone, with the icon font spanning only the glyph. Example: a one-glyph condensed
        // title and the title "Refresh" give an 11-character title with the span over index 0 to
        // 1. An empty condensed title drops the separator and leaves an empty span.
        for (int i = 0; i < menu.size(); i++) {
            icS = (String) menu.getItem(i).getTitleCondensed();
            sep = " - ";
            txtS = (String) menu.getItem(i).getTitle();
            if (icS.isEmpty()) sep = "";
            txt = icS + sep + txtS;
            s = new SpannableString(txt);
            ic = new SpannableString(icS);
            s.setSpan(ctS, 0, icS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ic.setSpan(ctS, 0, ic.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            menu.getItem(i).setTitle(s);
            menu.getItem(i).setTitleCondensed(ic);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon opens or closes the drawer.
                drawerToggle.onOptionsItemSelected(item);
                break;
            case R.id.action_settings:
                showSettings();
                break;
            case R.id.action_arming:
                setCommandToSend("cmd_arming_all");
                break;
            case R.id.action_arming_a:
                setCommandToSend("cmd_arming_a");
                break;
            case R.id.action_arming_b:
                setCommandToSend("cmd_arming_b");
                break;
            case R.id.action_disarming:
                setCommandToSend("cmd_disarming");
                break;
            case R.id.action_panic:
                setCommandToSend("cmd_panic");
                break;
            case R.id.action_photo:
                setCommandToSend("cmd_photo");
                break;
            case R.id.action_aux_on:
                setCommandToSend("cmd_aux_on");
                break;
            case R.id.action_aux_off:
                setCommandToSend("cmd_aux_off");
                break;
            // Refresh reloads what the current screen shows: the profile for "User", the first
            // page of events or requests on those tabs, and the device list for any other tag or
            // an empty frame. The -1 id means the device in use.
            case R.id.action_refresh:
                if (fr == null)
                    requestSubscriptions(true);
                else {
                    if (fr.getTag().equals("User")) {
                        requestUserInfo(true);
                    } else if (fr.getTag().equals("Events")) {
                        requestDeviceEvents(-1, "", true);
                    } else if (fr.getTag().equals("Requests")) {
                        requestDeviceRequests(-1, "", true);
                    } else
                        requestSubscriptions(true);
                }
                break;
            case R.id.action_info:
                setCommandToSend("cmd_info");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCommandToSend(String commandInfo) {
        // Maps a menu key to the server command name and a label; every command is sent with empty
        // params. device_id is the id of the device in use as text. An unknown key leaves command
        // and params out and the label empty.
        cmdHash = new HashMap<String, String>();
        cmdHash.put("device_id", "" + application.getDeviceId(application.getDeviceInUse()));
        String cmd = "";
        if (commandInfo.equals("cmd_info")) {
            cmd = getResources().getString(R.string.action_info);
            cmdHash.put("command", "INFO");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_arming_all")) {
            cmd = getResources().getString(R.string.action_arming);
            cmdHash.put("command", "ENABLE_ALARM_FULL");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_arming_a")) {
            cmd = getResources().getString(R.string.action_arming_a);
            cmdHash.put("command", "ENABLE_ALARM_A");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_arming_b")) {
            cmd = getResources().getString(R.string.action_arming_b);
            cmdHash.put("command", "ENABLE_ALARM_B");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_disarming")) {
            cmd = getResources().getString(R.string.action_disarming);
            cmdHash.put("command", "DISABLE_ALARM");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_panic")) {
            cmd = getResources().getString(R.string.action_panic);
            cmdHash.put("command", "PANIC");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_aux_on")) {
            cmd = getResources().getString(R.string.action_aux_enable);
            cmdHash.put("command", "ENABLE_AUX");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_aux_off")) {
            cmd = getResources().getString(R.string.action_aux_disable);
            cmdHash.put("command", "DISABLE_AUX");
            cmdHash.put("params", "");
        } else if (commandInfo.equals("cmd_photo")) {
            cmd = getResources().getString(R.string.action_take_picture);
            cmdHash.put("command", "TAKE_PHOTO");
            cmdHash.put("params", "");
        }

        // The credit check picks the dialog: with credits a Yes/No confirmation, without them an
        // explanation with a single OK. The listener checks credits again at click time, so OK
        // without credits only closes the dialog.
        Boolean okCredit = application.checkDeviceCredits();

        String msg = String.format(getResources().getString(R.string.cmd_alert_msg_credit), cmd);
        String positiveText = getResources().getString(R.string.alert_ok);
        if (okCredit) {
            positiveText = getResources().getString(R.string.alert_yes);
            msg = String.format(getResources().getString(R.string.cmd_alert_msg), cmd);
        }
        TextView txtMsg = new TextView(this);
        txtMsg.setText(msg);
        txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtMsg.setGravity(Gravity.CENTER);


        String title = getResources().getString(R.string.cmd_alert_title);

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int d) {
                if (application.checkDeviceCredits())
                    requestSendCommand(cmdHash);
            }
        };
        createAlert(title, msg, positiveText, okCredit, click);
    }

    private void setTabLayout(Boolean state) {

        // Adds a "Pictures" tab at the end when state is true and removes it when false. The last
        // tab's tag is checked first, so two calls with the same state neither add a second
        // Pictures tab nor remove a different tab.
        int cnt = actionBar.getTabCount();

        ActionBar.Tab tab = actionBar.getTabAt(cnt - 1);

        if (state) {
            if (!tab.getTag().toString().equals("Pictures")) {
                addTab(R.layout.tab_layout, tabListener, R.string.str_ic_pictures, "Pictures", getResources().getString(R.string.btn_device_pictures));
            }
        } else {
            if (tab.getTag().toString().equals("Pictures")) {
                actionBar.removeTab(tab);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        application.printLogD(DEBUG_TAG,
                String.format("id: %d - Item: %s - SDK: %d", featureId, item.getClass().getName(), Build.VERSION.SDK_INT));
        // Below API 18 the condensed title, a SpannableString set in onCreateOptionsMenu, is
        // replaced by a plain String of the same text before the framework handles the item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && item.getTitleCondensed() != null) {
            application.printLogD(DEBUG_TAG,
                    String.format("fId: %d - Item: %s", featureId, item.getClass().getName()));
            item.setTitleCondensed(item.getTitleCondensed().toString());
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String tag;
        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        Boolean vis = application.isLoggedIn();
        Boolean vis_type = false;
        Boolean vis_type_aux = false;
        Boolean vis_type_photo = false;

        // Logged out: every action is hidden. Logged in: refresh shows, and device commands show
        // only when the tag (from the frame, or the saved tag when the frame is empty) is not
        // "User", "Devices" or empty; aux and photo also need the device's flags. Example:
        // "Events" with aux and photo off shows refresh, info, arming, disarming and panic only.
        if (vis) {
            if (fr != null)
                tag = fr.getTag();
            else tag = application.getCurrentFragment();
            if (!tag.equals("User") && !tag.equals("Devices") && !tag.equals("")) {
                vis_type_aux = application.isAuxEnabled();
                vis_type_photo = application.isPhotoEnabled();
                vis_type = true;
            }
        }

        menu.findItem(R.id.action_refresh).setVisible(vis);
        menu.findItem(R.id.action_info).setVisible(vis_type);
        menu.findItem(R.id.action_arming).setVisible(vis_type);
        menu.findItem(R.id.action_arming_a).setVisible(vis_type);
        menu.findItem(R.id.action_arming_b).setVisible(vis_type);
        menu.findItem(R.id.action_disarming).setVisible(vis_type);
        menu.findItem(R.id.action_panic).setVisible(vis_type);
        menu.findItem(R.id.action_aux_on).setVisible(vis_type_aux);
        menu.findItem(R.id.action_aux_off).setVisible(vis_type_aux);
        menu.findItem(R.id.action_photo).setVisible(vis_type_photo);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    private void selectItem(int position) {

        // Rows are read from the end: the last logs out, the one before it opens the profile, row
        // 0 opens the device list when there is more than one device, and any other row is taken
        // as a device name. Example: with five rows, 4 logs out, 3 shows the profile, 1 or 2 open
        // that device. With one row nothing more happens.
        String descListItem = (String) drawerListView.getItemAtPosition(position);
        drawerLayout.closeDrawer(drawerListView);

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);

        if (drawerListView.getCount() > 1) {
            if (position == (drawerListView.getCount() - 1)) {
                logout();
            } else if (position == (drawerListView.getCount() - 2)) {
                // Stored profile data is shown at once when the profile is already on screen and
                // has data; otherwise it is fetched and shown on arrival.
                if (fr.getTag().equals("User") && application.getUserInfo().size() > 0) {
                    showUserInfo();
                } else requestUserInfo(true);
            } else if ((application.getCountDevices() > 1) && (position == 0)) {
                showDevices();
            } else {
                showDevice(descListItem);
            }
        }
    }

    private void logout() {
        // Asks for confirmation; on Yes the stored credentials are cleared, a toast and a success
        // banner confirm it, and the login screen replaces the current one.
        String msg = getResources().getString(R.string.exit_alert_msg);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                application.clearUserAndPassword();
                application.showMessage(context, getResources().getString(R.string.logout_executed), Toast.LENGTH_LONG);
                Message msg = new Message("Success", getResources().getString(R.string.msg_title_success), getResources().getString(R.string.logout_executed), Constants.MESSAGE_TIME_LONG);
                onMessageEvent("Show", msg);
                showLogin();
            }
        };
        createAlert("", msg, getResources().getString(R.string.alert_yes), true, click);
    }

    private void createAlert(String title, String msg, String btnPos, Boolean twoK, DialogInterface.OnClickListener posClick) {


        // Builds and shows a dialog with the message centred in a TextView. A non-empty title gets
        // the device credits appended, as "Send (5)" for title "Send" and credits "5"; empty
        // credits leave the title alone, and an empty title gives no title view. twoK adds a No
        // button that cancels.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        float dim = getResources().getDimension(R.dimen.text_normal_size);

        if (!title.isEmpty()) {
            String credits = application.getDeviceCreditsString();
            TextView titleA = new TextView(this);
            String locT = String.format("%s (%s)", title, credits);
            if (credits.equals("")) {
                locT = title;
            }
            titleA.setText(locT);
            titleA.setTextColor(getResources().getColor(R.color.system_info));
            titleA.setGravity(Gravity.CENTER);
            titleA.setTextAppearance(context, R.style.textNormalBold);
            alert.setCustomTitle(titleA);
        }

        TextView txtMsg = new TextView(this);
        txtMsg.setText(msg);
        txtMsg.setTextColor(getResources().getColor(R.color.system_info));
        txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, dim);
        txtMsg.setGravity(Gravity.CENTER);
        txtMsg.setTextAppearance(context, R.style.textNormal);

        alert.setView(txtMsg);

        alert.setPositiveButton(btnPos, posClick);
        if (twoK) {
            alert.setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        // Button styles are applied after show, since getButton returns the buttons only once the
        // dialog has been created.
        AlertDialog aD = alert.create();
        aD.show();
        Button bPos = aD.getButton(DialogInterface.BUTTON_POSITIVE);
        Button bNeg = aD.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (bPos != null)
            bPos.setTextAppearance(context, R.style.textNormalBold);
        bNeg.setTextAppearance(context, R.style.textNormalBold);
    }

    /**
     * OnCLick LOGIN
     */

    protected void requestLogin(String usr, String pwd) {
        // Does nothing without connectivity. Otherwise a persistent progress banner is shown and a
        // form-encoded POST asks the token endpoint for a password grant.
        if (application.checkConnectivity(this)) {
            Message msg = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.login_request), Constants.MESSAGE_TIME_INFINITE);
            onMessageEvent("Show", msg);

            // Credentials are stored before the answer arrives; both the invalid-answer path and
            // the error listener clear them again.
            application.setUserAndPassword(usr, pwd);
            String url_request = Constants.API_BASE_URL + "/oauth/access_token";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", usr);
            params.put("password", pwd);
            params.put("grant_type", "password");
            params.put("client_id", "YOUR_CLIENT_ID");
            params.put("client_secret", "YOUR_CLIENT_SECRET");

            TokenRequest req = new TokenRequest(
                    com.android.volley.Request.Method.POST,
                    url_request,
                    headers,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The answer is valid only when access_token, refresh_token and
                            // token_type are all non-empty, and optString gives "" for a missing
                            // key. Example: {"access_token":"a","token_type":"bearer"} lacks
                            // refresh_token and is treated as wrong credentials. Text that is not
                            // JSON shows the wrong-response message instead.
                            HashMap<String, String> auth_token = new HashMap<String, String>();
                            JSONObject jResponse = new JSONObject();
                            Boolean valid = true;
                            Boolean wrongJson = false;
                            try {
                                jResponse = new JSONObject(response);
                                auth_token.put("access_token", jResponse.optString("access_token"));
                                auth_token.put("refresh_token", jResponse.optString("refresh_token"));
                                auth_token.put("token_type", jResponse.optString("token_type"));
                                for (String val : auth_token.values()) {
                                    if (val == null || val.equals("")) valid = false;
                                }
                            } catch (JSONException e) {
                                valid = false;
                                wrongJson = true;
                                application.printStackToLog(DEBUG_TAG, "Error Parse login response to JSON", e);
                            }

                            if (valid) {
                                application.saveUserAuthData(auth_token);
                                // When the next stacked command is "refresh", the waiting calls
                                // are replayed through retryRequest instead of starting the login
                                // chain with the mobile registration.
                                if ((application.readNextCommandInStack()).equals("refresh")) {
                                    retryRequest();
                                    application.saveData();
                                } else {
                                    application.setLoggedState(true);

                                    application.showMessage(context, getResources().getString(R.string.login_done), Toast.LENGTH_SHORT);
                                    Message msg = new Message("Success", getResources().getString(R.string.msg_title_success), getResources().getString(R.string.login_done), Constants.MESSAGE_TIME_LONG);
                                    onMessageEvent("Show", msg);

                                    loginState = LoginSequence.LOGIN_REG_MOBILE;
                                    requestRegisterMobile();
                                }
                            } else {
                                application.clearUserAndPassword();
                                String msgTxt = getResources().getString(R.string.login_wrong_credentials);
                                if (wrongJson) msgTxt = getResources().getString(R.string.server_wrong_response);
                                application.showMessage(context, msgTxt, Toast.LENGTH_LONG);
                                Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), msgTxt, Constants.MESSAGE_TIME_SHORT);
                                onMessageEvent("Show", msg);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Reported as "login", so a 401 shows wrong credentials; the stored
                            // user and password are cleared afterwards.
                            requestManageError("login", error);
                            application.clearUserAndPassword();

                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Request MOBILE registration
     */
    protected void requestRegisterMobile() {
        // Sends the GCM registration id to the server as this phone's push token, with platform
        // and a model text. Only during the login chain does its answer go on to load the device
        // list.
        if (application.checkConnectivity(this)) {
            String url_request = Constants.API_BASE_URL + "/mobiles";

            // Example: manufacturer "acme", device "a1" and model "m2" give "ACME A1 (M2)";
            // Locale.ENGLISH keeps the upper-casing independent of the phone's language.
            String descDevice = String.format("%s %s (%s)", Build.MANUFACTURER, Build.DEVICE, Build.MODEL).toUpperCase(Locale.ENGLISH);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", application.getRegistrationID());
            params.put("platform", "ANDROID");
            params.put("model", descDevice);

            JSONObject par = new JSONObject(params);

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.POST,
                    url_request,
                    par,
                    headers,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (loginState == LoginSequence.LOGIN_REG_MOBILE) {
                                loginState = LoginSequence.LOGIN_DEVICES;
                                requestSubscriptions(true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("register_mobile", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Request LIST DEVICES
     */
    protected void requestSubscriptions(Boolean showAction) {
        if (application.checkConnectivity(this)) {
            String url_request = Constants.API_BASE_URL + "/subscriptions";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            // The progress banner is skipped during the login chain, so the login success banner
            // stays, and also when showAction is false.
            if (loginState != LoginSequence.LOGIN_DEVICES) {
                Message msg = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.refresh_request), Constants.MESSAGE_TIME_INFINITE);
                if (showAction)
                    onMessageEvent("Show", msg);
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET,
                    url_request,
                    null,
                    headers,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            application.saveDevicesData(response);
                            application.printLogD(DEBUG_TAG, "JS: " + response.toString());
                            String device = application.getDeviceInUse();

                            // At the end of the login chain the state returns to LOGIN_NONE and
                            // the next screen appears without hiding the banner; a normal reload
                            // hides the progress banner first. Either way the device in use is
                            // shown, or the list when there is none.
                            if (loginState == LoginSequence.LOGIN_DEVICES) {
                                loginState = LoginSequence.LOGIN_NONE;
                                if (device.equals("")) showDevices();
                                else showDevice(device);
                                application.saveData();
                            } else {
                                application.saveData();
                                onMessageEvent("Hide", new Message());
                                if (device.equals("")) showDevices();
                                else showDevice(device);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("devices", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Request EVENTS for device id int_page or all
     */
    protected void requestDeviceEvents(int id, String page, boolean refresh) {
        if (application.checkConnectivity(this)) {
            int idDevice = id;
            // A negative id means the device in use; when none is in use the call is dropped.
            if (idDevice < 0) {
                if (application.getDeviceInUse().equals("")) return;
                idDevice = application.getDeviceId(application.getDeviceInUse());
            }
            String endUrl;
            // Example: id -1, a device in use whose id is 7, and page "2" give
            // /events?device_id=7&page=2; an empty page sends no page parameter.
            if (page.equals("")) {
                endUrl = String.format("/events?device_id=%1$s", idDevice);
            } else endUrl = String.format("/events?device_id=%1$s&page=%2$s", idDevice, page);

            Message msg = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.refresh_request), Constants.MESSAGE_TIME_INFINITE);
            if (refresh)
                onMessageEvent("Show", msg);

            String url_request = Constants.API_BASE_URL + endUrl;

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET,
                    url_request,
                    null,
                    headers,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress banner is hidden for every successful answer, also when
                            // this call did not show it.
                            application.saveDeviceEvents(response);
                            onMessageEvent("Hide", new Message());
                            Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
                            // When the events tab is open, it refreshes that list. Otherwise the
                            // data is loaded in the background and the device dashboard is
                            // updated, while a device is still in use.
                            if (fr != null && fr.getTag().equals("Events")) showDeviceListEvents(application.getDeviceInUse());
                            else if (!application.getDeviceInUse().equals("")) showDeviceEvents();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("events", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /*
     * Request REQUESTS for device id int_page or all
     */
    protected void requestDeviceRequests(int id, String page, boolean refresh) {
        if (application.checkConnectivity(this)) {
            int idDevice = id;
            // Same id and page rules as requestDeviceEvents against /requests; for example id 7
            // and an empty page give /requests?device_id=7.
            if (idDevice < 0) {
                if (application.getDeviceInUse().equals("")) return;
                idDevice = application.getDeviceId(application.getDeviceInUse());
            }
            String endUrl;
            if (page.equals("")) {
                endUrl = String.format("/requests?device_id=%1$s", idDevice);
            } else endUrl = String.format("/requests?device_id=%1$s&page=%2$s", idDevice, page);

            String url_request = Constants.API_BASE_URL + endUrl;

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            Message msg = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.refresh_request), Constants.MESSAGE_TIME_INFINITE);
            if (refresh)
                onMessageEvent("Show", msg);

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET,
                    url_request,
                    null,
                    headers,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            application.saveDeviceRequests(response);
                            Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
                            onMessageEvent("Hide", new Message());
                            // Same routing as for events: the requests tab refreshes in place, and
                            // any other screen falls back to the device dashboard while a device
                            // is still in use.
                            if (fr != null && fr.getTag().equals("Requests")) showDeviceListRequests(application.getDeviceInUse());
                            else if (!application.getDeviceInUse().equals("")) showDeviceRequests();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("requests", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Request USER detail
     */
    protected void requestUserInfo(Boolean show) {
        if (application.checkConnectivity(this)) {
            // Kept in a field so that retryRequest can repeat this call after a token refresh
            // with the same show flag.
            showUserI = show;
            String url_request = Constants.API_BASE_URL + "/users";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            // A progress banner is shown unless loginState is LOGIN_USER.
            if (loginState != LoginSequence.LOGIN_USER) {
                Message msg = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.refresh_request), Constants.MESSAGE_TIME_INFINITE);
                onMessageEvent("Show", msg);
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET,
                    url_request,
                    null,
                    headers,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The profile is always stored but shown only when asked for; in
                            // LOGIN_USER the state returns to LOGIN_NONE and the device screen or
                            // list follows, otherwise the banner is hidden.
                            application.saveUserInfo(response);

                            if (showUserI)
                                showUserInfo();

                            if (loginState == LoginSequence.LOGIN_USER) {
                                loginState = LoginSequence.LOGIN_NONE;
                                String device = application.getDeviceInUse();
                                if (device.equals("")) showDevices();
                                else showDevice(device);
                                application.saveData();
                            } else onMessageEvent("Hide", new Message());

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("user", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Request SEND COMMAND
     */
    protected void requestSendCommand(HashMap<String, String> cmd) {
        if (application.checkConnectivity(this)) {
            String url_request = Constants.API_BASE_URL + "/requests";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", application.getAuthToken());
            headers.put("Accept", "application/json");

            // The command is stored on the application before sending so that retryRequest can
            // resend the same map after a token refresh. The params map is a separate copy, so
            // adding "origin" does not change the stored command.
            application.setHashCommand(cmd);
            HashMap<String, String> params = new HashMap<String, String>();
            params.putAll(cmd);
            params.put("origin", "MOBILE_ANDROID_USER");

            JSONObject par = new JSONObject(params);

            JsonObjectRequest req = new JsonObjectRequest(
                    com.android.volley.Request.Method.POST,
                    url_request,
                    par,
                    headers,
                    new Response.Listener<JSONObject>() {
                        // After a sent command, a device, events or requests screen reloads the
                        // device list with the banner, whose answer routes back to the device in
                        // use; other screens are left as they are.
                        @Override
                        public void onResponse(JSONObject response) {
                            Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
                            if (fr != null
                                    && (fr.getTag().equals("Requests") || fr.getTag().equals("Events") || fr.getTag().equals("Device")))
                                requestSubscriptions(true);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestManageError("commands", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Constant names are matched against the server's "error" text with valueOf, which is
     * case-sensitive, so renaming a constant changes which texts are recognised.
     */
    private enum ManageError {invalid_request, unauthorized_client, access_denied, unsupported_response_type, invalid_scope, server_error, temporarily_unavailable, unsupported_grant_type, invalid_client, invalid_grant, invalid_credentials, invalid_refresh}

    /**
     * fromWho names the failed call and, on an expired token, becomes the command stacked for
     * retryRequest. AuthFailureError and ServerError are examined by status code or by the body's
     * "error" field; network, timeout and parse errors only show a toast and a banner.
     */
    protected void requestManageError(String fromWho, VolleyError error) {
        boolean clearLock = true;
        NetworkResponse errorResponse = error.networkResponse;
        int statusCode = 0;
        // Starts empty so a missing or unparseable body compares equal to "{}" below.
        JSONObject messageResponse = new JSONObject();
        if (errorResponse != null) {
            statusCode = errorResponse.statusCode;
            if (errorResponse.data != null) {
                try {
                    messageResponse = new JSONObject(new String(errorResponse.data));
                } catch (JSONException e) {
                    application.printStackToLog(DEBUG_TAG, "Error message ", e);
                }
            }
        }
        if (error instanceof AuthFailureError || error instanceof ServerError) {
            // With no usable body the status decides: 400 ends the session only for a failed
            // refresh; 401 means wrong credentials at login, a refused refresh at refresh, and an
            // expired token for any other call; 500 reports and, mid-login, ends the session. Any
            // other code only releases the refresh lock.
            if (messageResponse.toString().equals("{}")) {
                switch (statusCode) {
                    case 400:
                        if (fromWho.equals("refresh")) {
                            application.clearUserAndPassword();
                            loginState = LoginSequence.LOGIN_NONE;
                            showLogin();
                        }
                        break;
                    case 401: {
                        if (fromWho.equals("login")) {
                            application.showMessage(context, getResources().getString(R.string.login_wrong_credentials), Toast.LENGTH_LONG);
                            Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), getResources().getString(R.string.login_wrong_credentials), Constants.MESSAGE_TIME_LONG);
                            onMessageEvent("Show", msg);

                        } else if (fromWho.equals("refresh")) {
                            // A refused refresh token ends the session, as a 400 does.
                            application.clearUserAndPassword();
                            loginState = LoginSequence.LOGIN_NONE;
                            showLogin();
                        } else {
                            // clearLock stays false because the refresh started next, or one
                            // already running, owns the lock.
                            clearLock = false;
                            // The command name pushed here must match one of the branches in
                            // retryRequest ("devices", "user", "events", "requests", "commands",
                            // "register_mobile", "refresh"). Any other name is popped later and
                            // silently dropped.
                            application.addCommandToStack(fromWho);
                            requestRefreshToken();
                        }
                    }
                    break;
                    case 500: {
                        application.showMessage(context, String.format(getResources().getString(R.string.server_error), statusCode), Toast.LENGTH_LONG);
                        Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), String.format(getResources().getString(R.string.server_error), statusCode), Constants.MESSAGE_TIME_LONG);
                        onMessageEvent("Show", msg);
                        // loginState other than LOGIN_NONE means the login chain is half done, so
                        // it is abandoned and the login screen shown.
                        if (loginState != LoginSequence.LOGIN_NONE) {
                            application.clearUserAndPassword();
                            loginState = LoginSequence.LOGIN_NONE;
                            showLogin();
                        }
                    }
                    break;
                }
            } else {
                String errorR = messageResponse.optString("error");
                // The server's "error" string is looked up among the ManageError constant names.
                // A body with "error" missing or with any other value, and values that do parse
                // but have no case below (such as invalid_grant), are only logged.
                ManageError mError = null;
                try {
                    mError = ManageError.valueOf(errorR);
                } catch (IllegalArgumentException e) {
                    application.printStackToLog(DEBUG_TAG, "Error message ", e);
                }
                application.printLog("I", DEBUG_TAG, String.format("[%s] AuthFail error: $%s", error.getClass().toString(), errorR));
                if (mError != null) switch (mError) {
                    // An access_denied body is handled like a 401 on a normal call: the call is
                    // stacked and the token refreshed, keeping the lock.
                    case access_denied: {
                        clearLock = false;
                        application.addCommandToStack(fromWho);
                        requestRefreshToken();
                    }
                    break;
                    case invalid_credentials: {
                        application.showMessage(context, getResources().getString(R.string.login_wrong_credentials), Toast.LENGTH_LONG);
                        Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), getResources().getString(R.string.login_wrong_credentials), Constants.MESSAGE_TIME_LONG);
                        onMessageEvent("Show", msg);
                    }
                    break;
                    // invalid_request ends the session: a toast with the status, a warning banner
                    // about the session, cleared credentials and the login screen.
                    case invalid_request: {
                        application.showMessage(context, String.format(getResources().getString(R.string.server_error), statusCode), Toast.LENGTH_LONG);
                        Message msg = new Message("Warning", getResources().getString(R.string.msg_title_warning), getResources().getString(R.string.invalid_session), Constants.MESSAGE_TIME_LONG);
                        onMessageEvent("Show", msg);
                        application.clearUserAndPassword();
                        loginState = LoginSequence.LOGIN_NONE;
                        showLogin();
                    }
                    break;
                    case server_error: {
                        application.showMessage(context, String.format(getResources().getString(R.string.server_error), statusCode), Toast.LENGTH_LONG);
                        Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), String.format(getResources().getString(R.string.server_error), statusCode), Constants.MESSAGE_TIME_LONG);
                        onMessageEvent("Show", msg);
                        if (loginState != LoginSequence.LOGIN_NONE) {
                            application.clearUserAndPassword();
                            loginState = LoginSequence.LOGIN_NONE;
                            showLogin();
                        }
                    }
                    break;
                }
            }
            // Releases the refresh lock after any auth or server error unless a refresh was just
            // requested; the other error types leave the lock as it was.
            if (clearLock) lockReqRefreshT = false;
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            application.showMessage(context, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
            Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), getResources().getString(R.string.network_error), Constants.MESSAGE_TIME_LONG);
            onMessageEvent("Show", msg);
        } else if (error instanceof TimeoutError) {
            application.showMessage(context, getResources().getString(R.string.network_timeout_error), Toast.LENGTH_SHORT);
            Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), getResources().getString(R.string.network_timeout_error), Constants.MESSAGE_TIME_LONG);
            onMessageEvent("Show", msg);
        } else if (error instanceof ParseError) {
            application.showMessage(context, getResources().getString(R.string.server_wrong_response), Toast.LENGTH_SHORT);
            Message msg = new Message("Error", getResources().getString(R.string.msg_title_error), getResources().getString(R.string.server_wrong_response), Constants.MESSAGE_TIME_LONG);
            onMessageEvent("Show", msg);
        }
    }

    /**
     * Manage Google play service
     */
    private boolean checkPlayServices() {
        // Returns true only when Play Services is available. A user-fixable problem shows the
        // library's error dialog with PLAY_SERVICES_RESOLUTION_REQUEST; any other problem finishes
        // the activity.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        boolean res = true;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            res = false;
        }

        return res;
    }

    /**
     * Request REFRESH TOKEN
     */
    protected void requestRefreshToken() {
        // The lockReqRefreshT flag lets only one refresh-token call run at a time. Several
        // requests can fail with 401 together; each pushes its own command onto the stack, but
        // only the first one starts a refresh. The flag is cleared when the refresh succeeds or
        // gets no answer, in requestManageError when clearLock stays true, or when retryRequest
        // pops a "refresh" entry.
        if (!lockReqRefreshT && application.checkConnectivity(this)) {
            lockReqRefreshT = true;
            String url_request = Constants.API_BASE_URL + "/oauth/access_token";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // A refresh_token grant with the stored refresh token, sent form-encoded to the same
            // endpoint as the login.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("client_secret", "YOUR_CLIENT_SECRET");
            params.put("grant_type", "refresh_token");
            params.put("client_id", "YOUR_CLIENT_ID");
            params.put("refresh_token", application.getRefreshToken());

            TokenRequest req = new TokenRequest(
                    com.android.volley.Request.Method.POST,
                    url_request,
                    headers,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            lockReqRefreshT = false;
                            JSONObject jResponse = new JSONObject();
                            try {
                                jResponse = new JSONObject(response);
                            } catch (JSONException e) {
                                application.printStackToLog(DEBUG_TAG, "Error Parse refresh response to JSON", e);
                                // The stored tokens stay, and the answer is shown as a wrong one.
                                requestManageError("refresh", new ParseError(e));
                                return;
                            }

                            // Both tokens are replaced, and a key missing from the answer stores
                            // "" since optString returns that; then the stacked call is replayed
                            // with the new token.
                            application.updateAuthToken(jResponse.optString("access_token"), jResponse.optString("refresh_token"));

                            retryRequest();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A refresh that got no answer from the server frees the lock, so the
                            // next 401 can refresh again.
                            if (error.networkResponse == null) lockReqRefreshT = false;
                            requestManageError("refresh", error);
                        }
                    }
            );
            ApplicationController.getInstance().addToRequestQueue(req);
        }
    }

    protected void retryRequest() {
        // Takes one command from the application's stack and repeats that call. A "refresh" entry
        // only frees the lock and recurses for the next entry, so each call replays at most one
        // other command. Events and requests are replayed quietly for the device in use; a command
        // reuses the map saved by requestSendCommand.
        String lastCommand = application.getCommandFromStack();
        if (lastCommand.equals("refresh")) {
            lockReqRefreshT = false;
            retryRequest();
        } else if (lastCommand.equals("devices"))
            requestSubscriptions(true);
        else if (lastCommand.equals("user"))
            requestUserInfo(showUserI);
        else if (lastCommand.equals("events"))
            requestDeviceEvents(-1, "", false);
        else if (lastCommand.equals("requests"))
            requestDeviceRequests(-1, "", false);
        else if (lastCommand.equals("commands"))
            requestSendCommand(application.getHashCommand());
        else if (lastCommand.equals("register_mobile"))
            requestRegisterMobile();
    }

    protected void showDeviceRequests() {
        // Runs after request data arrives off the requests tab: shows the dashboard for the device
        // in use, updating it in place when it is already shown and otherwise adding or replacing
        // a new DeviceFragment. The device in use and the saved tag are not changed here.
        String descListItem = application.getDeviceInUse();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        DeviceFragment deviceF = new DeviceFragment();
        updateDrawer();
        if (fr == null) {
            setTitle(descListItem);
            transaction.add(R.id.content_frame, deviceF, "Device");
            transaction.commit();
            currentFragment = deviceF;
        } else if (fr.getTag().equals("Device")) {
            ((DeviceFragment) fr).updateDeviceInfo();
        } else { // replace with a new Device fragment
            setTitle(descListItem);
            transaction.replace(R.id.content_frame, deviceF, "Device");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            currentFragment = deviceF;
        }
    }

    protected void showDeviceEvents() {
        // Same steps as showDeviceRequests, run after event data arrives: update the dashboard in
        // place when shown, otherwise add or replace it.
        String descListItem = application.getDeviceInUse();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        DeviceFragment deviceF = new DeviceFragment();
        updateDrawer();
        if (fr == null) {
            setTitle(descListItem);
            transaction.add(R.id.content_frame, deviceF, "Device");
            transaction.commit();
            currentFragment = deviceF;
        } else if (fr.getTag().equals("Device")) {
            ((DeviceFragment) fr).updateDeviceInfo();
        } else { // replace with a new Device fragment
            setTitle(descListItem);
            transaction.replace(R.id.content_frame, deviceF, "Device");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            currentFragment = deviceF;
        }
    }

    protected void showUserInfo() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        UserFragment userF = new UserFragment();
        userF.setRetainInstance(true);
        // The profile has no device tabs, so navigation switches to standard mode.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        updateDrawer();
        if (fr == null) {
            setTitle(getResources().getString(R.string.title_activity_user));
            transaction.add(R.id.content_frame, userF, "User");
            transaction.commit();
            currentFragment = userF;
        } else if (fr.getTag().equals("User")) {
            // A resumed User fragment only reloads its data; one that is not resumed is replaced
            // by a new one and the device in use is cleared.
            if (fr.isResumed()) {
                ((UserFragment) fr).updateUserInfo();
            } else {
                setTitle(getResources().getString(R.string.title_activity_user));
                transaction.replace(R.id.content_frame, userF, "User");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                application.setDeviceInUse("");
                currentFragment = userF;
            }
        } else {
            setTitle(getResources().getString(R.string.title_activity_user));
            transaction.replace(R.id.content_frame, userF, "User");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            currentFragment = userF;
        }
        // The tag is saved on every path so a restore reopens the profile.
        saveCurrentFragment();
    }

    @SuppressLint("NewApi")
    protected void showDeviceListEvents(String device) {
        Utility.printMethodName(DEBUG_TAG, new Exception(), true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        DeviceEventsFragment deviceEF = new DeviceEventsFragment();
        deviceEF.setRetainInstance(true);

        String title = String.format(getResources().getString(R.string.title_activity_events), application.getDeviceInUse());
        setTitle(title);
        updateDrawer();
        // Tabs are turned on because the events list belongs to a device screen.
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // An empty frame gets a new events list and sets the select-tab flag; an Events fragment
        // already shown is refreshed in place unless restoring; anything else, and any restore, is
        // replaced.
        if (fr == null) {

            if (application.getDeviceInUse().equals("")) showDevice(application.getDeviceInUse());
            else {
                setTitle(title);
                application.setSelectTab(true);
                transaction.add(R.id.content_frame, deviceEF, "Events");
                transaction.commit();
                currentFragment = deviceEF;
            }
        } else if (!restoreNow && fr.getTag().equals("Events")) {
            ((DeviceEventsFragment) fr).updateDeviceEvents();
        } else {
            transaction.replace(R.id.content_frame, deviceEF, "Events");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            currentFragment = deviceEF;
        }
        saveCurrentFragment();
    }

    protected void showSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    @SuppressLint("NewApi")
    protected void showDeviceListRequests(String device) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        DeviceRequestsFragment deviceRF = new DeviceRequestsFragment();
        deviceRF.setRetainInstance(true);

        String title = String.format(getResources().getString(R.string.title_activity_requests), application.getDeviceInUse());
        setTitle(title);
        updateDrawer();
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Like the events version, except that an existing Requests fragment is refreshed in place
        // even during a restore.
        if (fr == null) {
            if (application.getDeviceInUse().equals("")) showDevice(application.getDeviceInUse());
            else {
                setTitle(title);
                application.setSelectTab(true);
                transaction.add(R.id.content_frame, deviceRF, "Requests");
                transaction.commit();
                currentFragment = deviceRF;
            }
        } else if (fr.getTag().equals("Requests")) {
            ((DeviceRequestsFragment) fr).updateDeviceRequests();
        } else {
            transaction.replace(R.id.content_frame, deviceRF, "Requests");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            currentFragment = deviceRF;
        }
        saveCurrentFragment();
    }

    protected void showDevice(String descListItem) {
        Utility.printMethodName(DEBUG_TAG, new Exception(), true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        DeviceFragment deviceF = new DeviceFragment();
        deviceF.setRetainInstance(true);
        updateDrawer();
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Empty frame: the named device becomes the one in use and a new dashboard is added, with
        // the select-tab flag set.
        if (fr == null) {
            setTitle(descListItem);
            application.setDeviceInUse(descListItem);
            application.setSelectTab(true);
            application.printLogD(DEBUG_TAG, Utility.getMethodName(new Exception()) + " fragment null");
            transaction.add(R.id.content_frame, deviceF, "Device");
            transaction.commit();
            currentFragment = deviceF;
        } else { // update or replace the current fragment
            String tag = fr.getTag();
            application.printLogD(DEBUG_TAG, String.format("%s fragment : %s", Utility.getMethodName(new Exception()), tag));
            if (tag.equals("Device")) {
                setTitle(descListItem);
                // The same device outside a restore only refreshes the dashboard; a different
                // device, or a restore, makes it the device in use, selects tab 0 and replaces the
                // dashboard.
                if (!restoreNow && descListItem.equals(application.getDeviceInUse())) {
                    ((DeviceFragment) fr).updateDeviceInfo();
                } else {
                    application.setDeviceInUse(descListItem);
                    application.setSelectTab(true);
                    actionBar.setSelectedNavigationItem(0);
                    transaction.replace(R.id.content_frame, deviceF, "Device");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();

                }
            } else {
                setTitle(descListItem);
                application.setDeviceInUse(descListItem);
                // The select-tab flag is set only when coming from a screen without device tabs;
                // from the events or requests tab it is left as it is before tab 0 is selected.
                if (tag.equals("User") || tag.equals("Devices") || tag.equals("Login")) {
                    application.setSelectTab(true);
                }
                actionBar.setSelectedNavigationItem(0);
                transaction.replace(R.id.content_frame, deviceF, "Device");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                currentFragment = deviceF;
            }
            saveCurrentFragment();

            // After any change to a shown frame, the first pages of events and requests for the
            // device in use load quietly; their answers refresh the dashboard through
            // showDeviceEvents and showDeviceRequests.
            requestDeviceEvents(-1, "", false);
            requestDeviceRequests(-1, "", false);
        }
    }

    protected void showLogin() {
        // Switches to the login screen unless it is already shown; tabs are hidden and the drawer
        // reloaded, and the tag is saved only when a new login fragment is placed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        updateDrawer();
        if (fr == null || !fr.getTag().equals("Login")) {
            setTitle(R.string.title_activity_login);

            LoginFragment loginF = new LoginFragment();

            if (fr == null) {
                transaction.add(R.id.content_frame, loginF, "Login");
            } else {
                transaction.replace(R.id.content_frame, loginF, "Login");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            transaction.commit();
            currentFragment = loginF;
            saveCurrentFragment();
        }
    }

    protected void showDevices() {
        // When userHasOneDevice is true, the list is skipped and getDevice(0) opens. Otherwise the
        // index is shown: a resumed index only refreshes, a paused one or any other screen is
        // replaced and the device in use cleared, and an empty frame gets a new index with the
        // device in use taken from showNotificationDev.
        if (application.userHasOneDevice()) {
            application.setSelectTab(true);
            String dev = application.getDevice(0).getName();
            showDevice(dev);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            Fragment fr = fragmentManager.findFragmentById(R.id.content_frame);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            updateDrawer();
            if (fr != null) {
                if (fr.getTag().equals("Devices")) {
                    if (fr.isResumed()) {
                        ((IndexDevicesFragment) fr).viewDevices();
                    } else {
                        setTitle(R.string.title_activity_Devices);
                        IndexDevicesFragment index = new IndexDevicesFragment();
                        transaction.replace(R.id.content_frame, index, "Devices");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                        application.setDeviceInUse("");
                        currentFragment = index;
                    }
                } else {
                    setTitle(R.string.title_activity_Devices);
                    IndexDevicesFragment index = new IndexDevicesFragment();
                    transaction.replace(R.id.content_frame, index, "Devices");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    application.setDeviceInUse("");
                    currentFragment = index;
                }
            } else {
                setTitle(R.string.title_activity_Devices);
                IndexDevicesFragment index = new IndexDevicesFragment();
                transaction.add(R.id.content_frame, index, "Devices");
                transaction.commit();
                application.setDeviceInUse(showNotificationDev);
                currentFragment = index;
            }
            saveCurrentFragment();
        }
    }

    private void updateDrawer() {
        // Replaces the drawer adapter so its rows follow the application's current menu items, and
        // checks row 0 again.
        drawerListViewItems = application.getMenuItems();
        int selected = 0;
        drawerListView.setAdapter(
                new ArrayAdapter<String>(this, R.layout.drawer_listview_item, drawerListViewItems));
        drawerListView.setItemChecked(selected, true);
    }

    /* Listener callbacks from the fragments */
    @Override
    public void onLoginClick(String user, String password) {
        requestLogin(user, password);
    }

    @Override
    public void onDeviceIndexClick(String device) {
        showDevice(device);
    }

    @Override
    public void OnNextPageEventsClick(String device, String page) {
        // Paging passes the device by name; getDeviceId turns it into the id for the URL, and the
        // progress banner is shown.
        requestDeviceEvents(application.getDeviceId(device), page, true);
    }

    @Override
    public void OnNextPageRequestsClick(String device, String page) {
        requestDeviceRequests(application.getDeviceId(device), page, true);
    }

    @Override
    public void onDeviceInfoRequestSend(Date dLast) {
        // Asks whether to request fresh info from the device in use, showing its last update in
        // the user's date and time formats; does nothing when no device is in use. Credits decide
        // wording and buttons as in setCommandToSend.
        if (!application.getDeviceInUse().equals("")) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            String date = dateFormat.format(dLast);
            String time = timeFormat.format(dLast);

            Boolean okCredit = application.checkDeviceCredits();

            String coremsg = getResources().getString(R.string.device_last_update_msg_credit);
            String btnPositive = getResources().getString(R.string.alert_ok);
            if (okCredit) {
                coremsg = getResources().getString(R.string.device_last_update_msg);
                btnPositive = getResources().getString(R.string.alert_yes);
            }

            String msg = String.format(coremsg, application.getDeviceInUse(), date, time);

            String title = getResources().getString(R.string.device_last_update_title);

            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int d) {
                    // The INFO map is built at click time for the device in use then, and credits
                    // are checked again before sending.
                    cmdHash = new HashMap<String, String>();
                    cmdHash.put("device_id", "" + application.getDeviceId(application.getDeviceInUse()));
                    cmdHash.put("command", "INFO");
                    cmdHash.put("params", "");
                    if (application.checkDeviceCredits())
                        requestSendCommand(cmdHash);
                }
            };
            createAlert(title, msg, btnPositive, okCredit, click);
        }
    }

    @Override
    public void onMessageEvent(String event, Message msg) {
        if (event.equals("Show")) {
            // Show: while a banner is visible the new message replaces it only if msg.hasPriority
            // with the shown message's type is true, otherwise the old text stays; the banner
            // becomes visible either way.
            boolean update = true;
            if (messageStub.getVisibility() == View.VISIBLE) {
                String stubMsg = getStubMessageType();
                update = msg.hasPriority(stubMsg);
            }
            messageStub.setVisibility(View.VISIBLE);
            if (update)
                setStubMessage(msg);
        } else if (event.equals("Hide")) {
            // Hide leaves a persistent banner alone; Hide and Close both reset the banner with the
            // given message, which also cancels its timer.
            if (!persistentMessage) {
                messageStub.setVisibility(View.GONE);
                setStubMessage(msg);
            }
        } else if (event.equals("Close")) {
            // Close always hides the banner and ends persistence; it comes from a tap or the
            // timer.
            persistentMessage = false;
            messageStub.setVisibility(View.GONE);
            setStubMessage(msg);
        }
    }

    /**
     * Forwards drawer row clicks to selectItem by position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Steps of the login chain kept in loginState; LOGIN_NONE means no chain is running and normal
     * progress banners apply.
     */
    private enum LoginSequence {LOGIN_REG_MOBILE, LOGIN_DEVICES, LOGIN_USER, LOGIN_NONE}

}
