/*
 * Checks the rate prompt that the main screen may show on each start. It is driven by the
 * "apprater" preferences: date_firstlaunch, launch_count and dontshowagain. firstLaunchDaysAgo
 * rewrites the stored first-launch time. start clears recorded dialogs, launches the main screen
 * through startMain, and returns the visible dialog that contains the rate button.
 */
package com.tools.netgel.netx;

import static com.tools.netgel.netx.DrawerMenuTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DrawerRatePromptTest
{
    @Before
    public void resetAppComponent()
    {
        AppComponentReset.reset();
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);

    private void firstLaunchDaysAgo(long days)
    {
        // commit writes synchronously, so the next start already sees the new time.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
    }

    /** Starts the main screen and returns the rate dialog it shows, or null. */
    private static Dialog start(MainActivity[] activity) throws InterruptedException
    {
        ShadowDialog.reset();
        activity[0] = startMain();
        // The rate dialog is recognised by its textViewRate view, so any other dialog shown at
        // start is ignored.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.textViewRate) != null)
                return dialog;
        return null;
    }

    @Test
    public void showsFromTheThirdStartThreeDaysOnUntilNo() throws Exception
    {
        MainActivity[] activity = new MainActivity[1];
        firstLaunchDaysAgo(4);
        // Starts one and two raise launch_count to 1 and 2 without a prompt.
        assertNull(start(activity));
        assertNull(start(activity));
        assertEquals(2, prefs.getLong("launch_count", 0));

        // Third start: shown; Later only closes it.
        Dialog dialog = start(activity);
        assertNotNull(dialog);
        dialog.findViewById(R.id.textViewReminder).performClick();
        assertFalse(dialog.isShowing());

        // Fewer than three days since the first start: not shown.
        firstLaunchDaysAgo(1);
        // The count is now 4, but with the first launch only a day back the prompt stays hidden.
        assertNull(start(activity));

        // Rate opens the store page and closes it.
        firstLaunchDaysAgo(4);
        dialog = start(activity);
        dialog.findViewById(R.id.textViewRate).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tools.netgel.netx", store.getDataString());

        // No stops it for good, and the starts are no longer counted.
        dialog = start(activity);
        dialog.findViewById(R.id.textViewNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(start(activity));
        // Counted starts: two without a prompt, one closed with Later, one too recent, one with
        // Rate and one with No. That makes 6. The start after No adds nothing.
        assertEquals(6, prefs.getLong("launch_count", 0));
    }
}
