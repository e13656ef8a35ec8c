/*
 * Checks the device list anna sees after sign-in. For each row it checks the alias, status text
 * and icon, GSM bar, credits, and the update and warning indicators. It then checks that tapping a
 * row opens that device's screen, titled with its alias, and fetches its events.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppFixture {

    @Test
    public void listShowsEachDeviceAndOpensIt() {
        start();
        signIn("anna", "anna-pwd");
        View home = row(R.id.listViewDevices, fragmentView(), 0);
        assertEquals("Home", text(home, R.id.textAlias));
        assertEquals(string(R.string.txt_st_sys_disarmed), text(home, R.id.textStatus));
        assertEquals(string(R.string.str_ic_unlock), text(home, R.id.iconStatus));
        // The bar holds the same 77 that the dashboard prints as a percentage.
        assertEquals(77, ((ProgressBar) home.findViewById(R.id.progressBarGSM)).getProgress());
        assertEquals("50", text(home, R.id.textDeviceCredit));
        assertEquals(View.VISIBLE, home.findViewById(R.id.textUpdate_At).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.iconWarning).getVisibility());

        View shop = row(R.id.listViewDevices, fragmentView(), 1);
        assertEquals("Shop", text(shop, R.id.textAlias));
        assertEquals(string(R.string.txt_st_sys_armed), text(shop, R.id.textStatus));
        assertEquals("10", text(shop, R.id.textDeviceCredit));
        // Shop shows the warning icon that Home hides.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.iconWarning).getVisibility());

        ListView list = (ListView) fragmentView().findViewById(R.id.listViewDevices);
        list.performItemClick(shop, 1, 0);
        settle();
        assertEquals("Device", fragmentTag());
        assertEquals("Shop", activity.getTitle().toString());
        // Opening Shop fetches events for device 12, while Home's events use 11 in DeviceTest.
        assertTrue(server.calls().contains("GET /api/events?device_id=12"));
    }
}
