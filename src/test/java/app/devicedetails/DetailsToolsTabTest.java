/*
 * Checks that the tools tab of a device's details page starts the ping and port-scan screens for
 * the device's first address. The test builds the main screen, adds a device with two addresses,
 * and opens tab 1 of its details through the DetailsPages helpers. It then reads each started
 * intent from the activity's shadow.
 */
package app.devicedetails;

import static app.devicedetails.DetailsPages.device;
import static app.devicedetails.DetailsPages.mainScreen;
import static app.devicedetails.DetailsPages.open;
import static app.devicedetails.DetailsPages.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.PingActivity;
import com.tools.netgel.netx.PortScanActivity;
import com.tools.netgel.netx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import enums.PageType;
import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DetailsToolsTabTest {
    @Before
    public void resetAppComponent() {
        // The component is one per process, so each test drops the previous one before building
        // the screen.
        AppComponentReset.reset();
    }

    @Test
    public void pingAndPortScanOpenForTheFirstAddress() {
        MainActivity activity = mainScreen().get();
        // The device has two addresses, so the extras below show that the first one, not the
        // second, is passed on.
        View tools = tab(open(activity, device(activity, "A4:5E:60:00:01:01", "127.0.0.21", "127.0.0.22")), 1);

        tools.findViewById(R.id.linearLayoutPing).performClick();
        // getNextStartedActivity consumes the recorded intent, so the later call returns the
        // port-scan intent rather than this one again.
        Intent ping = shadowOf(activity).getNextStartedActivity();
        assertEquals(PingActivity.class.getName(), ping.getComponent().getClassName());
        assertEquals("127.0.0.21", ping.getStringExtra("ipv4"));
        assertEquals(PageType.LinearLayout, ping.getSerializableExtra("pageType"));

        tools.findViewById(R.id.linearLayoutPortScan).performClick();
        Intent portScan = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortScanActivity.class.getName(), portScan.getComponent().getClassName());
        assertEquals("127.0.0.21", portScan.getStringExtra("ipv4"));
        assertEquals(PageType.LinearLayout, portScan.getSerializableExtra("pageType"));
    }
}
