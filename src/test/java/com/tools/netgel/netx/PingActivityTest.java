package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import enums.PageType;
import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class PingActivityTest {
    @Before
    public void resetAppComponent() {
        AppComponentReset.reset();
    }

    @Test
    public void pingLoopbackFromDrawerListsRepliesThenStatsAfterStop() {
        PingActivity activity = Robolectric.buildActivity(PingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextHostOrIp)).setText("127.0.0.1");
        activity.findViewById(R.id.imageViewStart).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabHost).getVisibility());
        View page = page(activity, "IPv4");
        RecyclerView list = page.findViewById(R.id.pingListView);
        View row = lastRow(list, 2);
        assertEquals("127.0.0.1", text(row, R.id.textViewFrom));
        assertEquals("ICMP sequence=" + (list.getChildAdapterPosition(row) + 1), text(row, R.id.textViewSequence));
        assertEquals("bytes=64 , TTL=64", text(row, R.id.textViewPingResult));
        assertTrue(text(row, R.id.textViewTime).endsWith(" ms"));

        activity.findViewById(R.id.imageViewStop).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewStart).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.scrollView).getVisibility());
        String transmitted = text(page, R.id.textViewPacketsTrasmittedValue);
        assertTrue(Integer.parseInt(transmitted) >= 2);
        assertEquals(transmitted, text(page, R.id.textViewPacketsReceivedValue));
        assertEquals("0%", text(page, R.id.textViewPacketsLossValue));
        assertEquals("-", text(page, R.id.textViewErrorsValue));
        for (int id : new int[]{R.id.textViewTimeValue, R.id.textViewMinValue, R.id.textViewMaxValue, R.id.textViewAvgValue})
            assertTrue(text(page, id).endsWith(" ms"));
        Double.parseDouble(text(page, R.id.textViewStdDevValue));
    }

    @Test
    public void repliesReachTheListOnlyOnTheMainThread() throws InterruptedException {
        PingActivity activity = Robolectric.buildActivity(PingActivity.class, fixed("127.0.0.1")).setup().get();
        RecyclerView list = page(activity, "IPv4").findViewById(R.id.pingListView);
        lastRow(list, 1);
        int shown = list.getAdapter().getItemCount();
        // The next reply waits in the main looper; until that runs, the list the view reads is unchanged.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals(shown, list.getAdapter().getItemCount());
        lastRow(list, shown + 1);
        activity.findViewById(R.id.imageViewStop).performClick();
    }

    @Test
    public void unknownHostIsRefusedByTheResolverOrGivesTheCouldNotFindHostRow() {
        // Typed in: the name lookup fails first and its message is shown; nothing runs.
        PingActivity activity = Robolectric.buildActivity(PingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextHostOrIp)).setText("nosuchhost.invalid");
        activity.findViewById(R.id.imageViewStart).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nosuchhost.invalid"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabHost).getVisibility());

        // Given as the fixed address: ping itself finds no host, which ends the run.
        PingActivity fixed = Robolectric.buildActivity(PingActivity.class, fixed("nosuchhost.invalid")).setup().get();
        RecyclerView list = page(fixed, "IPv4").findViewById(R.id.pingListView);
        View start = fixed.findViewById(R.id.imageViewStart);
        waitUntil(() -> start.getVisibility() == View.VISIBLE);
        View row = lastRow(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ping request could not find host", text(row, R.id.textViewSequence));
        assertEquals("Check the name and try again", text(row, R.id.textViewPingResult));
        assertEquals(View.INVISIBLE, fixed.findViewById(R.id.imageViewStop).getVisibility());
    }

    @Test
    public void emptyFieldIsRefusedWithItsMessage() {
        PingActivity activity = Robolectric.buildActivity(PingActivity.class).setup().get();
        activity.findViewById(R.id.imageViewStart).performClick();
        assertEquals(activity.getString(R.string.insert_host_ip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabHost).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewMessage).getVisibility());
    }

    @Test
    public void ipv6AddressUsesTheIpv6TabAndStops() {
        PingActivity activity = Robolectric.buildActivity(PingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextHostOrIp)).setText("::1");
        activity.findViewById(R.id.imageViewStart).performClick();

        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        assertEquals("IPv6", tabHost.getCurrentTabTag());
        assertEquals(View.GONE, tabHost.getTabWidget().getChildAt(0).getVisibility());
        View page = page(activity, "IPv6");
        RecyclerView list = page.findViewById(R.id.pingListView);
        assertEquals("::1", text(lastRow(list, 1), R.id.textViewFrom));

        activity.findViewById(R.id.imageViewStop).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.scrollView).getVisibility());
        assertEquals("0%", text(page, R.id.textViewPacketsLossValue));
    }

    @Test
    public void openedFromToolsTabWithIpv4IsLockedAndPings() {
        ActivityController<PingActivity> controller = Robolectric.buildActivity(PingActivity.class, fixed("127.0.0.1")).setup();
        PingActivity activity = controller.get();
        EditText field = activity.findViewById(R.id.editTextHostOrIp);
        assertFalse(field.isEnabled());
        assertEquals("127.0.0.1", field.getText().toString());
        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        assertEquals(View.GONE, tabHost.getTabWidget().getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewStart).getVisibility());

        RecyclerView list = page(activity, "IPv4").findViewById(R.id.pingListView);
        assertEquals("127.0.0.1", text(lastRow(list, 1), R.id.textViewFrom));
        // Leaving the screen tears the tab down, which stops the ping.
        controller.pause().stop().destroy();
    }

    private static Intent fixed(String address) {
        return new Intent().putExtra("ipv4", address).putExtra("pageType", PageType.LinearLayout);
    }

    private static View page(PingActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Waits for the last row to be shown (the list scrolls to it after each reply) and returns it.
     */
    private static View lastRow(RecyclerView list, int minCount) {
        View[] row = {null};
        waitUntil(() -> {
            int count = list.getAdapter().getItemCount();
            RecyclerView.ViewHolder holder = count < minCount ? null : list.findViewHolderForAdapterPosition(count - 1);
            row[0] = holder == null ? null : holder.itemView;
            return row[0] != null;
        });
        return row[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; the ping runs on real worker threads. */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
