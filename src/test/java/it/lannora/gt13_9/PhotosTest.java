/*
 * Opens the first device and switches to its events tab, then finds the one event row whose photo
 * button is visible and taps it. The photos screen that tap starts must be titled Alarm and lay
 * out two image views. Once both photo downloads have reached the server, each view must show a
 * bitmap.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppFixture {

    @Test
    public void photoButtonOpensTheEventsPhotos() {
        openDevice(0);
        activity.getActionBar().getTabAt(1).select();
        settle();

        View withPhotos = null;
        // Only the first five rows are scanned; the assertion fails if two of them show the
        // button, and the click below throws if none does.
        for (int i = 0; i < 5; i++) {
            View row = row(R.id.listView_device_events, fragmentView(), i);
            if (row.findViewById(R.id.show_photos).getVisibility() == View.VISIBLE) {
                assertEquals(null, withPhotos);
                withPhotos = row;
            }
        }
        withPhotos.findViewById(R.id.show_photos).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        assertEquals("Alarm", photos.getTitle().toString());
        LinearLayout layout = (LinearLayout) photos.findViewById(R.id.layoutPhotos);
        assertEquals(2, layout.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Counts requests for front and back images; both must reach the server before the views
        // are checked.
        waitFor(() -> server.calls().stream().filter(c -> c.matches("GET /photos/\\d+-(front|back)\\.jpg")).count() == 2);
        // The ImageLoader hands its responses over in batches, after 100 ms.
        waitFor(() -> {
            // Each poll advances the main looper clock by 100 ms so batched responses get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) layout.getChildAt(1)).getDrawable() instanceof BitmapDrawable;
        });
        assertTrue(((ImageView) layout.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }
}
