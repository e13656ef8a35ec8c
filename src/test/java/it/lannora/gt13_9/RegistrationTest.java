/*
 * Follows the push registration id from start to restart. It is obtained at start, sent with
 * platform ANDROID when the user signs in, and saved in the data file beside a version number.
 * Once the saved version is rewritten to 0 and the app restarted, the app must open signed out
 * with no username and obtain a different id.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppFixture {

    @Test
    public void registrationIdIsSentAtSignInAndDroppedByANewVersion() throws Exception {
        start();
        ApplicationController app = (ApplicationController) activity.getApplication();
        // The id is not there at once, so the test polls until it is non-empty.
        waitFor(() -> !app.getRegistrationID().isEmpty());
        String regId = app.getRegistrationID();
        signIn("anna", "anna-pwd");
        assertEquals(1, server.mobiles().size());
        assertEquals(regId, server.mobiles().get(0).getString("token"));
        assertEquals("ANDROID", server.mobiles().get(0).getString("platform"));

        controller.pause().stop().destroy();
        File file = new File(activity.getFilesDir(), "AppData.txt");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(regId, data.getString("#REDID"));
        assertEquals(1, data.getInt("#VERSION"));
        data.put("#VERSION", 0);
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        // Calling onCreate on the same application object again makes it reload the edited file as
        // a fresh start would.
        app.onCreate();
        start();
        assertEquals("Login", fragmentTag());
        assertFalse(app.isLoggedIn());
        waitFor(() -> !app.getRegistrationID().isEmpty() && !app.getRegistrationID().equals(regId));
        assertNotEquals(regId, app.getRegistrationID());
        assertTrue(app.getUsername().isEmpty());
    }
}
