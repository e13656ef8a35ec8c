/*
 * Feeds pushes to the app as GCM broadcasts, runs the service the receiver starts by hand, and
 * checks the outcome for each state of the activity. In front, a push must start the activity
 * again with an intent that opens the device and shows a persistent warning banner. Paused or
 * destroyed, it must post a notification whose tap opens the device. Settings decide sound,
 * vibration and whether to notify at all, and a push for another user id is dropped.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppFixture {

    /** An event push for the device Home, as GCM delivers it. */
    private static Intent push(int userId) {
        // Action and category are those of a GCM receive broadcast for this package; each payload
        // part travels as a JSON string extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("it.lannora.gt13_9");
        intent.putExtra("type", "EVENT");
        // Only the user id varies; the tests treat 1 as the signed-in account and 2 as someone
        // else.
        intent.putExtra("subscription", "{\"user_id\":" + userId + ",\"alias\":\"Home\",\"credits\":33}");
        intent.putExtra("device", "{\"id\":11,\"serial_no\":\"GT13-0011\",\"alarm_status\":1}");
        intent.putExtra("event", "{\"id\":99,\"device_id\":11,\"call_reason\":\"86\",\"alarm_status\":1,\"rtc\":\"2026-12-12 05:00:00\"}");
        return intent;
    }

    /** Sends the broadcast and runs the service that the receiver started. */
    private void deliver(Intent push) {
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Idling the main looper lets the receiver run before its started service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent calls onHandleIntent on the test thread, so the service's work is done when
        // this returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void pushInFrontShowsAPersistentBannerAndReloadsTheDevice() {
        start();
        signIn("anna", "anna-pwd");
        // After six seconds of looper time the sign-in banner must be gone, so a banner seen later
        // can only come from the push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(bannerShown());
        deliver(push(1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The count is taken before the new intent so only the requests it causes are searched for
        // the subscriptions reload.
        int calls = server.calls().size();
        controller.newIntent(started);
        settle();
        assertEquals("Device", fragmentTag());
        assertEquals("Home", activity.getTitle().toString());
        assertTrue(banner().startsWith("Home"));
        assertTrue(banner().contains("Panic"));
        assertEquals(string(R.string.msg_title_warning), text(activity.getWindow().getDecorView(), R.id.message_title));
        assertTrue(server.calls().subList(calls, server.calls().size()).contains("GET /api/subscriptions"));
        assertTrue(bannerShown());
        tapBanner();
        assertFalse(bannerShown());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushInBackgroundNotifiesAndItsTapOpensTheDevice() {
        start();
        signIn("anna", "anna-pwd");
        controller.pause();
        deliver(push(1));
        // Paused, the app must start no activity and post one notification instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertNotNull(notification.sound);
        assertNotNull(notification.vibrate);
        ApplicationController app = (ApplicationController) activity.getApplication();
        // The credits from the push's subscription must be stored on the device looked up by its
        // serial number.
        assertEquals(33, app.getDevice("GT13-0011").getDeviceCredits());

        // Replays the intent saved in the notification's PendingIntent into the paused activity
        // and resumes it, as a tap would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        settle();
        assertEquals("Device", fragmentTag());
        assertEquals("Home", activity.getTitle().toString());
    }

    @Test
    public void notificationTapStartsTheAppOnTheDeviceWhenItIsGone() {
        start();
        signIn("anna", "anna-pwd");
        controller.pause().stop().destroy();
        deliver(push(1));
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Both fixture fields are replaced so the checks below see the fresh activity built from
        // the tap intent.
        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        activity = controller.get();
        settle();
        assertEquals("Device", fragmentTag());
        assertEquals("Home", activity.getTitle().toString());
    }

    /** Sets the notification preferences on the settings screen, as the user would. */
    private void settings(boolean notify, boolean sound, boolean vibration) {
        selectMenuItem(R.id.action_settings);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(4, screen.getPreferenceScreen().getPreferenceCount());
        ((CheckBoxPreference) screen.findPreference(Constants.PREF_NOTIFICATION_STATE)).setChecked(notify);
        ((CheckBoxPreference) screen.findPreference(Constants.PREF_NOTIFICATION_SOUND_EN)).setChecked(sound);
        ((CheckBoxPreference) screen.findPreference(Constants.PREF_NOTIFICATION_VIBRATION_EN)).setChecked(vibration);
    }

    @Test
    public void settingsDecideSoundVibrationAndWhetherToNotify() {
        start();
        signIn("anna", "anna-pwd");
        settings(true, false, false);
        controller.pause();
        deliver(push(1));
        assertEquals(1, notifications().size());
        // Notifying on with sound and vibration off leaves both fields of the notification null.
        assertNull(notifications().get(0).sound);
        assertNull(notifications().get(0).vibrate);

        controller.resume();
        settings(false, true, true);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        controller.pause();
        deliver(push(1));
        // Earlier notifications were cancelled above, so only this push could have added one.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushForADeviceNotStoredUnderItsNameStillNotifies() {
        start();
        signIn("anna", "anna-pwd");
        controller.pause();
        Intent push = push(1);
        // Only the alias changes, to one no stored device has; a notification must still appear.
        push.putExtra("subscription", "{\"user_id\":1,\"alias\":\"Garage\",\"credits\":33}");
        deliver(push);
        assertEquals(1, notifications().size());
    }

    @Test
    public void pushForAnotherUserIsDropped() {
        start();
        signIn("anna", "anna-pwd");
        deliver(push(2));
        // In front, a push for another user must start nothing; paused, it must post nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.pause();
        deliver(push(2));
        assertTrue(notifications().isEmpty());
    }
}
