/*
 * Signs in through the fixture with various credentials and checks where each attempt lands. An
 * account with two devices gets the Devices screen and a drawer listing them, and an account with
 * one device opens that device's screen. A blank password is stopped before any request, and a
 * wrong one leaves the app signed out on Login.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppFixture {

    @Test
    public void userWithTwoDevicesSeesTheList() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        assertEquals("Devices", fragmentTag());
        assertEquals(string(R.string.login_done), banner());
        assertEquals(Arrays.asList("All devices", "Home", "Shop", "User info", "Logout"), drawerItems());
        File stored = new File(activity.getFilesDir(), "AppData.txt");
        // The saved data file, read as UTF-8, must not hold the password in plain text.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("anna-pwd"));
    }

    @Test
    public void userWithOneDeviceSeesItsDashboard() {
        start();
        signIn("marco", "marco-pwd");
        assertEquals("Device", fragmentTag());
        assertEquals("GT13-0013", activity.getTitle().toString());
    }

    @Test
    public void emptyPasswordSendsNothing() {
        start();
        // A password of one space must fail validation, and the server must see no call.
        signIn("anna", " ");
        assertEquals(string(R.string.login_error_validation), banner());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void wrongPasswordStaysSignedOut() {
        start();
        signIn("anna", "wrong");
        assertEquals("Login", fragmentTag());
        assertEquals(string(R.string.login_wrong_credentials), banner());
        assertFalse(((ApplicationController) activity.getApplication()).isLoggedIn());
    }
}
