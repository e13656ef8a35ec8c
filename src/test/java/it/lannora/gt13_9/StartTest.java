/*
 * Starts the app and checks that it opens signed out: the Login screen and title, a drawer holding
 * only Login, and a menu that hides arming and refresh but shows settings.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppFixture {

    @Test
    public void startsSignedOutOnLogin() {
        start();
        assertEquals("Login", fragmentTag());
        assertEquals(string(R.string.title_activity_login), activity.getTitle().toString());
        assertEquals(Arrays.asList("Login"), drawerItems());
        Menu menu = menu();
        assertFalse(menu.findItem(R.id.action_arming).isVisible());
        assertFalse(menu.findItem(R.id.action_refresh).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
    }
}
