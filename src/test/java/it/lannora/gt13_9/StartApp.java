package it.lannora.gt13_9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the API stand-in and MainActivity under Robolectric, then what the
 * screen shows. With -Dlogin=user:password it signs in first, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppFixture {

    @Test
    public void run() {
        start();
        String login = System.getProperty("login");
        // A limit of 2 keeps any ':' inside the password. A value with no ':' throws
        // ArrayIndexOutOfBoundsException.
        if (login != null) signIn(login.split(":", 2)[0], login.split(":", 2)[1]);
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Screen: " + fragmentTag());
        System.out.println("Banner: " + (bannerShown() ? banner() : "(none)"));
        System.out.println("Drawer: " + drawerItems());
    }
}
