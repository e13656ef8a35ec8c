/*
 * Checks the navigation drawer. It opens a device and the device list from it, leaves a device
 * while its pages still load, shows the user info screen and logs out. Each entry is chosen as a
 * user would: by opening the drawer from the home button and tapping the entry found by its text.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppFixture {

    /** Opens the drawer from the home button and taps the entry. */
    private void selectDrawerItem(String entry) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Selecting the home item is what opens the drawer, and the checks around the tap confirm
        // it opens before and closes after.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(drawer.isShown());
        // The position is looked up from the entry text, so the test does not depend on the
        // drawer's order.
        drawer.performItemClick(null, drawerItems().indexOf(entry), 0);
        assertFalse(drawer.isShown());
        settle();
    }

    @Test
    public void drawerOpensDevicesAndTheList() {
        start();
        signIn("anna", "anna-pwd");
        selectDrawerItem("Shop");
        assertEquals("Device", fragmentTag());
        assertEquals("Shop", activity.getTitle().toString());
        selectDrawerItem("All devices");
        assertEquals("Devices", fragmentTag());
    }

    @Test
    public void listChosenWhileTheDevicePagesLoadStaysUp() {
        start();
        signIn("anna", "anna-pwd");
        ListView list = (ListView) fragmentView().findViewById(R.id.listViewDevices);
        list.performItemClick(row(R.id.listViewDevices, fragmentView(), 0), 0, 0);
        // Commits the device fragment at once, so All devices is chosen while that device's
        // requests are still unanswered.
        activity.getFragmentManager().executePendingTransactions();
        selectDrawerItem("All devices");
        ApplicationController app = (ApplicationController) activity.getApplication();
        assertEquals("Devices", fragmentTag());
        // Leaving for the list empties the device in use, and events that arrive late are not
        // stored, so GT13-0011 keeps a count of 0.
        assertEquals("", app.getDeviceInUse());
        assertEquals(0, app.getDevice("GT13-0011").getCountEvents());
    }

    @Test
    public void userInfoShowsUserAndCredits() {
        start();
        signIn("anna", "anna-pwd");
        selectDrawerItem("User info");
        assertEquals("User", fragmentTag());
        assertTrue(server.calls().contains("GET /api/users"));
        LinearLayout rows = (LinearLayout) fragmentView().findViewById(R.id.layoutUserInfo);
        // One row per entry of the icon map, in its order: name, e-mail, phone and company.
        assertEquals(4, rows.getChildCount());
        assertEquals(string(R.string.str_ic_user), text(rows.getChildAt(0), R.id.userInfoIcon));
        assertEquals("Anna Rossi", text(rows.getChildAt(0), R.id.userInfoText));
        assertEquals("anna.rossi@example.com", text(rows.getChildAt(1), R.id.userInfoText));
        assertEquals("+39 333 1234567", text(rows.getChildAt(2), R.id.userInfoText));
        assertEquals("Rossi Impianti", text(rows.getChildAt(3), R.id.userInfoText));
        assertEquals(string(R.string.labelCredits) + " : 120", text(fragmentView(), R.id.userCredits));
        // With no device shown, the arming item is hidden.
        assertFalse(menu().findItem(R.id.action_arming).isVisible());
    }

    @Test
    public void logoutClearsTheSession() {
        start();
        signIn("anna", "anna-pwd");
        selectDrawerItem("Logout");
        // The confirmation that the Logout entry opens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Login", fragmentTag());
        assertEquals(string(R.string.logout_executed), banner());
        // After logout the drawer offers only Login, no devices are kept and the token is empty.
        assertEquals(Arrays.asList("Login"), drawerItems());
        ApplicationController app = (ApplicationController) activity.getApplication();
        assertFalse(app.isLoggedIn());
        assertEquals(0, app.getCountDevices());
        assertEquals("", app.getAuthToken());
    }
}
