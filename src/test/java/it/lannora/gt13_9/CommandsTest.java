/*
 * Exercises sending device commands from the options menu and reading their effect back. It checks
 * the confirmation dialog, the POST to /api/requests, and how the dashboard and request list
 * change afterwards. It also covers the cases where nothing is posted, a command posted again
 * after an expired token, and the offer to refresh old data that marco gets on sign-in.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends AppFixture {

    private static AlertDialog dialog() {
        // The last dialog shown during this test, or null if none was.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String dialogTitle(AlertDialog dialog) {
        // The title is a custom view, so its text is read from that view rather than from the
        // dialog.
        return ((TextView) org.robolectric.Shadows.shadowOf(dialog).getCustomTitleView()).getText().toString();
    }

    private List<String> posts() {
        // Keeps only the command posts from the server's call log.
        List<String> posts = server.calls();
        posts.removeIf(call -> !call.equals("POST /api/requests"));
        return posts;
    }

    private String systemStatus() {
        // Row 1 of the dashboard is the status row, as DeviceTest also checks.
        return text(row(R.id.listView_device, fragmentView(), 1), R.id.textStatus);
    }

    @Test
    public void armIsSentAndTheDashboardShowsItsEffect() {
        openDevice(0);
        selectMenuItem(R.id.action_arming);
        AlertDialog dialog = dialog();
        // The bracketed number is the device's credits, 50 for anna's first device, as the
        // dashboard shows.
        assertEquals(string(R.string.cmd_alert_title) + " (50)", dialogTitle(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, posts().size());
        // Once the post is answered, the status row reads armed with the lock icon, without the
        // test asking for a refresh.
        assertEquals(string(R.string.txt_st_sys_armed), systemStatus());
        assertEquals(string(R.string.str_ic_lock), text(row(R.id.listView_device, fragmentView(), 1), R.id.iconStatus));

        // Tab 2 holds the request list, where the Arm just sent is at position 0 and marked as
        // coming from the mobile.
        activity.getActionBar().getTabAt(2).select();
        settle();
        View first = row(R.id.listView_device_requests, fragmentView(), 0);
        assertEquals("Arm", text(first, R.id.request_command));
        assertEquals(string(R.string.request_origin_mobile), text(first, R.id.request_origin));
    }

    @Test
    public void commandForANameThatNoStoredDeviceHasIsNotSent() {
        openDevice(0);
        // As after the device in use was renamed on the server and the list refreshed.
        ((ApplicationController) activity.getApplication()).setDeviceInUse("Casa");
        // With no stored device under that name, the title carries no credit count and confirming
        // posts nothing.
        selectMenuItem(R.id.action_arming);
        AlertDialog dialog = dialog();
        assertEquals(string(R.string.cmd_alert_title), dialogTitle(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(posts().isEmpty());
    }

    @Test
    public void auxAndPhotoItemsFollowWhatTheDeviceAllows() {
        openDevice(0);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_aux_on).isVisible());
        assertTrue(menu.findItem(R.id.action_photo).isVisible());
        assertTrue(menu.findItem(R.id.action_panic).isVisible());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, drawerItems().indexOf("Shop"), 0);
        settle();
        // After switching to Shop through the drawer, the aux and photo items are hidden while
        // arming stays.
        menu = menu();
        assertFalse(menu.findItem(R.id.action_aux_on).isVisible());
        assertFalse(menu.findItem(R.id.action_aux_off).isVisible());
        assertFalse(menu.findItem(R.id.action_photo).isVisible());
        assertTrue(menu.findItem(R.id.action_arming).isVisible());
    }

    @Test
    public void tooFewCreditsSendNothing() {
        openDevice(1);
        selectMenuItem(R.id.action_disarming);
        AlertDialog dialog = dialog();
        assertEquals(string(R.string.cmd_alert_title) + " (10)", dialogTitle(dialog));
        // With too few credits the dialog keeps only an OK button, so confirming just closes it.
        // Shop's status stays armed and nothing is posted.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(string(R.string.alert_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(posts().isEmpty());
        assertEquals(string(R.string.txt_st_sys_armed), systemStatus());
    }

    @Test
    public void commandMetByAnExpiredTokenIsPostedAgain() {
        openDevice(0);
        ((ApplicationController) activity.getApplication()).updateAuthToken("expired",
                ((ApplicationController) activity.getApplication()).getRefreshToken());
        // With the access token replaced by one the server rejects and the refresh token kept, the
        // aux command still ends armed, with three command posts counted in all.
        selectMenuItem(R.id.action_aux_on);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(3, posts().size());
        assertEquals(string(R.string.txt_st_out_aux_armed), text(row(R.id.listView_device, fragmentView(), 1), R.id.textOutStatus));
    }

    @Test
    public void oldDataOfferSendsInfo() {
        start();
        signIn("marco", "marco-pwd");
        AlertDialog dialog = dialog();
        // marco's data counts as old, so signing in brings up this offer, titled with a bracketed
        // number as the command dialogs are.
        assertEquals(string(R.string.device_last_update_title) + " (40)", dialogTitle(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, posts().size());
        // The info post comes before the last subscriptions fetch, so the device list is reloaded
        // after the request is sent.
        assertTrue(server.calls().indexOf("POST /api/requests") < server.calls().lastIndexOf("GET /api/subscriptions"));
    }

    @Test
    public void oldDataOfferDoesNotComeBackAtOnce() {
        start();
        // Before sign-in no dialog exists, so the one checked later comes from marco's sign-in.
        assertNull(dialog());
        signIn("marco", "marco-pwd");
        AlertDialog dialog = dialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // recreate rebuilds the activity as on a configuration change, and settle lets its
        // start-up calls finish.
        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals("Device", fragmentTag());
        // The latest dialog is still the declined one, so no new offer opened after recreation,
        // and no command was posted.
        assertSame(dialog, dialog());
        assertTrue(posts().isEmpty());
    }
}
