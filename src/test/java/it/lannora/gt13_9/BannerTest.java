/*
 * Checks the message banner that MainActivity shows through onMessageEvent. It covers the colour
 * and icon of each type, which of two overlapping messages stays, and a timed message closing on
 * its own. Each message is built with its type also used as its title.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AppFixture {

    private void show(String type, String body, int time) {
        // The last argument is the display time in ms, which the timed test sets to 5000.
        activity.onMessageEvent("Show", new Message(type, type, body, time));
    }

    private int color() {
        View stub = (View) activity.findViewById(R.id.message_icon).getParent();
        // The colour is read from the GradientDrawable background of the icon's parent, the banner
        // container.
        return ((GradientDrawable) stub.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void typesHaveTheirColoursAndIcons() {
        start();
        int[] colors = {R.color.system_info, R.color.system_success, R.color.system_warning, R.color.system_error};
        int[] icons = {R.string.str_ic_info, R.string.str_ic_check, R.string.str_ic_arrow_left, R.string.str_ic_close};
        String[] types = {"Info", "Success", "Warning", "Error"};
        for (int i = 0; i < types.length; i++) {
            show(types[i], "body", 0);
            assertEquals(activity.getColor(colors[i]), color());
            assertEquals(string(icons[i]), text(activity.getWindow().getDecorView(), R.id.message_icon));
            // Closing each banner before the next keeps the next show from being weighed against
            // it.
            tapBanner();
            assertFalse(bannerShown());
        }
    }

    @Test
    public void moreUrgentReplacesLesserAndNotTheOtherWayRound() {
        start();
        show("Info", "first", 0);
        show("Error", "second", 0);
        assertEquals("second", banner());
        // This Info arrives while the Error is still shown, so the Error's text must stay.
        show("Info", "third", 0);
        assertEquals("second", banner());
        assertTrue(bannerShown());
    }

    @Test
    public void timedMessageClosesByItself() {
        start();
        show("Success", "done", 5000);
        // idleFor moves the looper's clock forward: after 4 s of a 5000 ms message it must still
        // show, and after 6 s in all it must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(bannerShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(bannerShown());
    }
}
