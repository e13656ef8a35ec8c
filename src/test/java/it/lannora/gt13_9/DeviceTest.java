/*
 * Checks the single-device screen anna reaches by opening her first device. It covers the
 * dashboard rows, that they stay correct when the list reuses views, and the events and requests
 * tabs, which fetch further pages on a footer tap until the last page. It also checks that the
 * refresh item reloads what the current tab shows.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppFixture {

    private void selectTab(int index) {
        // Selecting a tab swaps the fragment, so settle waits for the requests the new tab makes.
        activity.getActionBar().getTabAt(index).select();
        settle();
    }

    @Test
    public void dashboardShowsTheDevice() {
        openDevice(0);
        assertEquals("Device", fragmentTag());
        // Dashboard rows by position: 0 GSM and credits, 1 status, 2 warning, 3 latest event, 4
        // latest request.
        View gsm = row(R.id.listView_device, fragmentView(), 0);
        assertEquals("GSM 77 %", text(gsm, R.id.labelGSM));
        assertEquals(string(R.string.labelCredits) + " : 50", text(gsm, R.id.userCredits));
        View status = row(R.id.listView_device, fragmentView(), 1);
        assertEquals(string(R.string.txt_st_sys_disarmed), text(status, R.id.textStatus));
        assertEquals(View.VISIBLE, status.findViewById(R.id.outStatus).getVisibility());
        assertEquals(string(R.string.txt_st_out_aux_disarmed), text(status, R.id.textOutStatus));
        View warning = row(R.id.listView_device, fragmentView(), 2);
        // This device has no warning to show, so the warning row's text stays invisible, matching
        // the hidden warning icon in DevicesTest.
        assertEquals(View.INVISIBLE, warning.findViewById(R.id.textStatus).getVisibility());
        View event = row(R.id.listView_device, fragmentView(), 3);
        assertEquals("Photo taken", text(event, R.id.event_call));
        View request = row(R.id.listView_device, fragmentView(), 4);
        assertEquals("Take photo", text(request, R.id.request_command));
        assertEquals(string(R.string.request_status_m), text(request, R.id.request_result));
    }

    @Test
    public void dashboardRowsStayRightWhenTheListScrolls() {
        openDevice(0);
        ListView list = (ListView) fragmentView().findViewById(R.id.listView_device);
        // A 480 by 150 px list fits only some rows. Jumping to positions 0, 4, 0, 3 with a measure
        // and layout each time makes rows come back in views that held other rows, and the event
        // row must still show its own text.
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY);
        // Scrolled so that each row takes the view that another row left behind.
        for (int position : new int[] {0, 4, 0, 3}) {
            list.setSelection(position);
            list.measure(width, height);
            list.layout(0, 0, 480, 150);
        }
        assertEquals("Photo taken", text(list.getChildAt(0), R.id.event_call));
    }

    @Test
    public void eventsTabLoadsNextPagesUntilTheLast() {
        openDevice(0);
        selectTab(1);
        assertEquals("Events", fragmentTag());
        ListView list = (ListView) fragmentView().findViewById(R.id.listView_device_events);
        // The footer is one adapter item, so subtracting 1 gives the rows, and the first page is a
        // full PAGE_SIZE.
        assertEquals(ApiServer.PAGE_SIZE, list.getAdapter().getCount() - 1);
        assertEquals("Photo taken", text(row(R.id.listView_device_events, fragmentView(), 0), R.id.event_call));

        fragmentView().findViewById(R.id.labelFooter).performClick();
        settle();
        // The tap asks for page 2 of device 11, which brings the rows to 7.
        assertTrue(server.calls().contains("GET /api/events?device_id=11&page=2"));
        list = (ListView) fragmentView().findViewById(R.id.listView_device_events);
        assertEquals(7, list.getAdapter().getCount() - 1);

        // Once the last page is in, another footer tap makes no call, so the count stays the same.
        int calls = server.calls().size();
        fragmentView().findViewById(R.id.labelFooter).performClick();
        settle();
        assertEquals(calls, server.calls().size());
    }

    @Test
    public void requestsTabLoadsNextPagesUntilTheLast() {
        openDevice(0);
        selectTab(2);
        assertEquals("Requests", fragmentTag());
        ListView list = (ListView) fragmentView().findViewById(R.id.listView_device_requests);
        assertEquals(ApiServer.PAGE_SIZE, list.getAdapter().getCount() - 1);

        fragmentView().findViewById(R.id.labelFooter).performClick();
        settle();
        // The second page brings the total to 6, with Arm in the last row, at position 5.
        assertEquals(6, list.getAdapter().getCount() - 1);
        assertEquals("Arm", text(row(R.id.listView_device_requests, fragmentView(), 5), R.id.request_command));

        int calls = server.calls().size();
        fragmentView().findViewById(R.id.labelFooter).performClick();
        settle();
        assertEquals(calls, server.calls().size());
    }

    @Test
    public void refreshReloadsWhatTheScreenShows() {
        openDevice(0);
        // Only the calls made after this snapshot are searched.
        List<String> calls = server.calls();
        selectMenuItem(R.id.action_refresh);
        settle();
        assertTrue(server.calls().subList(calls.size(), server.calls().size()).contains("GET /api/subscriptions"));

        selectTab(1);
        calls = server.calls();
        selectMenuItem(R.id.action_refresh);
        settle();
        // On the events tab, the first new call is the first page of events, with no page
        // parameter, and the screen stays on events.
        assertEquals("GET /api/events?device_id=11", server.calls().get(calls.size()));
        assertEquals("Events", fragmentTag());
    }
}
