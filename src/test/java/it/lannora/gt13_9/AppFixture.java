/*
 * Base for the app's Robolectric tests. Each test gets a fresh ApiServer on the port from the
 * api.port system property, started before it and stopped after it, and drives MainActivity
 * through its views and menus. Requests go over the network, but their results land on the main
 * looper, which the test must run by hand. So every user action is followed by settle or waitFor,
 * which idle that looper until the responses have been handled.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Starts the API stand-in for each test and drives MainActivity as a user would.
 */
public abstract class AppFixture {

    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(Integer.getInteger("api.port"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start() {
        // setup takes the activity through create, start and resume, and settle then lets its
        // start-up requests finish before the test reads the screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls about every 20 ms for up to 10 000 ms of wall time, idling the looper before each
        // check so posted callbacks can make the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("Condition not met in time");
    }

    /** Runs the main looper until the server has had no new call for 300 ms. */
    protected void settle() {
        // Starting at -1, which no call count equals, makes the first pass reset quiet to 0.
        // Fifteen quiet rounds of 20 ms each give the 300 ms.
        int calls = -1;
        int quiet = 0;
        while (quiet < 15) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = server.calls().size();
            // Example: counts 3, 5, 5, 5 give quiet 0, 0, 1, 2, and any new call drops it back to
            // 0, so the loop ends only after 15 equal counts in a row.
            quiet = (now == calls) ? quiet + 1 : 0;
            calls = now;
            sleep(20);
        }
    }

    protected void signIn(String user, String password) {
        // The login fragment is found by its tag, not through the content frame.
        View login = activity.getFragmentManager().findFragmentByTag("Login").getView();
        ((TextView) login.findViewById(R.id.userText)).setText(user);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        settle();
    }

    /** Signs anna in and taps her device at the position in the list. */
    protected void openDevice(int position) {
        start();
        signIn("anna", "anna-pwd");
        ListView list = (ListView) fragmentView().findViewById(R.id.listViewDevices);
        // Passing the row's own view makes the click look like a real tap on that row.
        list.performItemClick(row(R.id.listViewDevices, fragmentView(), position), position, 0);
        settle();
    }

    protected String fragmentTag() {
        Fragment fr = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // Null when the content frame holds no fragment.
        return fr == null ? null : fr.getTag();
    }

    protected View fragmentView() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** The view that the list shows at a position, laid out as on screen. */
    protected static View row(int listId, View parent, int position) {
        ListView list = (ListView) parent.findViewById(listId);
        // populateItems makes the list build its child views without a real layout pass. Children
        // are indexed from the first visible position, so subtracting it maps an adapter position
        // to a child, and a position off screen gives null.
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected boolean bannerShown() {
        // isShown is true only if the view and every ancestor are visible, so hiding the banner
        // container makes this false.
        return activity.findViewById(R.id.message_title).isShown();
    }

    /**
     * The tap goes to the icon's parent, the banner container, since that is where the click is
     * handled.
     */
    protected void tapBanner() {
        ((View) activity.findViewById(R.id.message_icon).getParent()).performClick();
    }

    protected String banner() {
        return ((TextView) activity.findViewById(R.id.message_body)).getText().toString();
    }

    protected List<String> drawerItems() {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        // Entries are read from the adapter, so the result does not depend on which rows the list
        // has laid out.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) items.add((String) drawer.getAdapter().getItem(i));
        return items;
    }

    /** The options menu as the action bar builds it: created, then prepared. */
    protected Menu menu() {
        // Calling create and then prepare on Robolectric's in-memory menu mirrors the framework,
        // so visibility set in onPrepareOptionsMenu is seen.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void selectMenuItem(int id) {
        // A fresh menu is built on each call, so the item reflects the activity's current state.
        activity.onOptionsItemSelected(menu().findItem(id));
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helpers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
