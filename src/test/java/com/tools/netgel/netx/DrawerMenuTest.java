/*
 * Checks the main screen's drawer: it opens, each item starts its screen, the two submenus fold
 * out and back, and Help shows a toast when no page can be opened. It also provides idleUntil and
 * startMain, which the other drawer tests share. startMain stops the first-start scan and waits
 * until the drawer unlocks, so every test begins from a usable drawer.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest
{
    @Before
    public void resetAppComponent()
    {
        AppComponentReset.reset();
    }

    /**
     * Up to 500 rounds with a 20 ms sleep each, about 10 s in all. Each round first idles the main
     * looper so callbacks posted from background threads run, then tests the condition. If the
     * condition never holds, the test fails.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    /** Starts the main screen and stops the scan it begins on its first start, which keeps the drawer locked. */
    static MainActivity startMain() throws InterruptedException
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stop button is visible only while the scan runs, so it is pressed only in that case.
        if (activity.findViewById(R.id.stopImageView).getVisibility() == View.VISIBLE)
            activity.findViewById(R.id.stopImageView).performClick();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The drawer stays locked until the stopped scan has wound down, which can take several
        // looper rounds.
        idleUntil(() -> drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        // Drops anything started during launch, so later getNextStartedActivity calls see only
        // what the test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static void assertOpens(MainActivity activity, int itemId, Class<?> screen)
    {
        activity.findViewById(itemId).performClick();
        // getNextStartedActivity removes the intent it returns, so successive calls each check the
        // next start.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensAndEachItemStartsItsScreen() throws Exception
    {
        MainActivity activity = startMain();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawerLinearLayout);

        // The drawer button opens the panel after 200 ms; the slide runs as frames are drawn.
        activity.findViewById(R.id.drawerImageView).performClick();
        // Drawing the decor view onto an offscreen bitmap advances the drawer's slide. Twenty
        // rounds of 50 ms allow about one second for the panel to open.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20 && !drawerLayout.isDrawerOpen(drawer); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawerLayout.isDrawerOpen(drawer));

        assertOpens(activity, R.id.connectionInfoLinearLayout, NetworkInfoActivity.class);
        assertOpens(activity, R.id.wifiScanLinearLayout, WifiNetworksActivity.class);
        assertOpens(activity, R.id.settingsLinearLayout, SettingsActivity.class);

        // Network tools folds out its two items, and folds them away again.
        activity.findViewById(R.id.networkToolsLinearLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pingTextView).getVisibility());
        assertOpens(activity, R.id.pingTextView, PingActivity.class);
        assertOpens(activity, R.id.portScanTextView, PortScanActivity.class);
        activity.findViewById(R.id.networkToolsLinearLayout).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pingTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.portScanTextView).getVisibility());

        // The four data items must all fold out and back together with their parent.
        int[] dataItems = {R.id.exportDataToCSVTextView, R.id.importDataFromCSVTextView, R.id.backupDBTextView, R.id.restoreDBTextView};
        activity.findViewById(R.id.manageNetworkDataLinearLayout).performClick();
        for (int id : dataItems)
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(R.id.manageNetworkDataLinearLayout).performClick();
        for (int id : dataItems)
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void helpWithoutReachablePageShowsNoHelpToast() throws Exception
    {
        MainActivity activity = startMain();
        // Cleared so the wait below ends only on a toast raised by the Help tap.
        ShadowToast.reset();

        activity.findViewById(R.id.helpLinearLayout).performClick();
        // The page check runs off the main thread, so the toast is awaited rather than read at
        // once.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.no_help_available), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
