package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import enums.PageType;
import model.Port;

@RunWith(RobolectricTestRunner.class)
public class PortScanActivityTest {

    private ServerSocket open;
    private int closedPort;

    /** Stores one port that listens on 127.0.0.1 and one that does not. */
    @Before
    public void storePorts() throws Exception {
        AppComponentReset.reset();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        open = new ServerSocket(0, 50, loopback);
        try (ServerSocket closed = new ServerSocket(0, 50, loopback)) {
            closedPort = closed.getLocalPort();
        }
        NetworkDatabase database = AppComponent.getInstance(RuntimeEnvironment.getApplication()).getNetworkDatabase();
        database.insert(new Port(open.getLocalPort(), "test-open", "Opened by the test"));
        database.insert(new Port(closedPort, "test-closed", "Closed by the test"));
    }

    @After
    public void closePort() throws Exception {
        open.close();
    }

    @Test
    public void scanFromDrawerListsTheOpenPortOnly() {
        PortScanActivity activity = Robolectric.buildActivity(PortScanActivity.class).setup().get();
        activity.findViewById(R.id.imageViewStart).performClick();
        assertEquals(activity.getString(R.string.insert_host_ip), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextHostOrIp)).setText("127.0.0.1");
        activity.findViewById(R.id.imageViewStart).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewStop).getVisibility());
        List<String> rows = scannedRows(activity);
        assertTrue(rows.contains(open.getLocalPort() + " test-open Opened by the test"));
        assertFalse(rows.toString().contains(String.valueOf(closedPort)));
    }

    @Test
    public void scanFromToolsTabIsLockedAndStartsAtOnce() {
        Intent intent = new Intent().putExtra("ipv4", "127.0.0.1").putExtra("pageType", PageType.LinearLayout);
        PortScanActivity activity = Robolectric.buildActivity(PortScanActivity.class, intent).setup().get();
        EditText field = activity.findViewById(R.id.editTextHostOrIp);
        assertFalse(field.isEnabled());
        assertEquals("127.0.0.1", field.getText().toString());
        List<String> rows = scannedRows(activity);
        assertTrue(rows.contains(open.getLocalPort() + " test-open Opened by the test"));
        assertFalse(rows.toString().contains(String.valueOf(closedPort)));
    }

    /** Waits for the scan to end (start shown again) and returns the rows as "number name description". */
    private static List<String> scannedRows(PortScanActivity activity) {
        View start = activity.findViewById(R.id.imageViewStart);
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (start.getVisibility() != View.VISIBLE);

        List<String> rows = new ArrayList<>();
        LinearLayout list = activity.findViewById(R.id.linearLayoutPorts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.textViewPortNumber) + " " + text(row, R.id.textViewPortName) + " " + text(row, R.id.textViewPortDescription));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
