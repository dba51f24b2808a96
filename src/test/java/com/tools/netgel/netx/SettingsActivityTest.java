/*
 * Tests the settings screen under Robolectric. It covers the language, theme and style spinners
 * that ask for a restart on leaving, the hide flags kept in AppComponent, the Wi-Fi scan interval
 * that starts or stops NetworkMonitorService, and the rows that launch other screens or outside
 * apps. Every test starts from a reset AppComponent, and open builds a new screen that reads the
 * stored values, so reopening the screen is how persistence is checked. pick, pickAndLeave and
 * answerRestart walk the restart flow in the order the screen needs: change the spinners, leave,
 * then answer the dialog.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tools.netgel.netx.services.NetworkMonitorService;
import com.tools.netgel.netx.utils.components.SpinnerWithClick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.AppLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    /**
     * Application context used for AppComponent lookups and for the shadows that record started
     * services, packages and intents.
     */
    private Application app;

    @Before
    public void setUp()
    {
        AppComponentReset.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static SettingsActivity open()
    {
        // Each call builds a new screen that is created, started and resumed; earlier screens are
        // left open.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the spinner's drop-down and taps one of its rows, which closes it again. */
    private static void pick(SettingsActivity activity, int spinnerId, int position)
    {
        SpinnerWithClick spinner = activity.findViewById(spinnerId);
        spinner.performClick();
        assertTrue(spinner.isDropDownOpen());
        // Builds a row from the spinner's adapter with no view to recycle and clicks it; that
        // click alone must select the position, as the checks on a relaunched screen show.
        spinner.getAdapter().getView(position, null, spinner).performClick();
        assertFalse(spinner.isDropDownOpen());
    }

    /** Picks Italian, Blue and Dark, then leaves with the back arrow, which asks for the restart. */
    private static SettingsActivity pickAndLeave()
    {
        SettingsActivity activity = open();
        pick(activity, R.id.spinnerLanguage, 9);
        pick(activity, R.id.spinnerTheme, 2);
        pick(activity, R.id.spinnerStyle, 1);
        // Leaving after spinner changes opens the restart dialog instead of finishing at once; the
        // Wi-Fi interval test shows that no dialog appears when only the interval changed.
        activity.findViewById(R.id.imageViewBack).performClick();
        return activity;
    }

    private static void answerRestart(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so that the finish and the relaunch posted by the answer have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int selected(SettingsActivity activity, int spinnerId)
    {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItemPosition();
    }

    @Test
    public void confirmedRestartRelaunchesWithTheNewLanguageThemeAndStyle()
    {
        SettingsActivity activity = pickAndLeave();
        answerRestart(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen reads back the three positions and applies them: its resources use the
        // it_IT locale, so the title comes from the Italian strings, the linearLayout background
        // is cff2196F3 and the scroll view's background is backgroundDark.
        SettingsActivity relaunched = open();
        assertEquals(9, selected(relaunched, R.id.spinnerLanguage));
        assertEquals(2, selected(relaunched, R.id.spinnerTheme));
        assertEquals(1, selected(relaunched, R.id.spinnerStyle));
        assertEquals(new Locale("it", "IT"), relaunched.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Impostazioni", ((TextView) relaunched.findViewById(R.id.textViewSettings)).getText().toString());
        assertEquals(app.getColor(R.color.cff2196F3), ((ColorDrawable) relaunched.findViewById(R.id.linearLayout).getBackground()).getColor());
        assertEquals(app.getColor(R.color.backgroundDark), ((ColorDrawable) relaunched.findViewById(R.id.scrollView).getBackground()).getColor());
    }

    @Test
    public void confirmedRestartLeavesClosedSettingsScreensAlone()
    {
        // This screen is built and destroyed before the restart and is not finished again, so the
        // restart acts only on the screen that asked for it.
        SettingsActivity closed = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy().get();
        SettingsActivity activity = pickAndLeave();
        answerRestart(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertFalse(closed.isFinishing());
    }

    @Test
    public void cancelledRestartKeepsTheStoredLanguageThemeAndStyle()
    {
        String language = AppComponent.getInstance(app).getLanguage();
        SettingsActivity activity = pickAndLeave();
        answerRestart(DialogInterface.BUTTON_NEGATIVE);

        // Cancelling still closes the screen but starts nothing, and the stored language, theme
        // and style stay as they were before the picks; after the reset, theme and style are both
        // index 0.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppComponent settings = AppComponent.getInstance(app);
        assertEquals(language, settings.getLanguage());
        assertEquals(0, settings.getThemeIndex().intValue());
        assertEquals(0, settings.getStyleIndex().intValue());
    }

    @Test
    public void hideFlagsAreStoredAndReadBack()
    {
        SettingsActivity activity = open();
        // Each click toggles a check box and stores it at once as 1 or 0; a second screen then
        // reads both back as checked.
        activity.findViewById(R.id.checkHideMACAddress).performClick();
        activity.findViewById(R.id.checkHideLog).performClick();

        SettingsActivity again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.checkHideMACAddress)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkHideLog)).isChecked());
        assertEquals(1, AppComponent.getInstance(app).getHideMacAddress().intValue());

        // Unchecking one flag stores 0 for that flag alone and leaves the hide-log flag at 1.
        again.findViewById(R.id.checkHideMACAddress).performClick();
        assertEquals(0, AppComponent.getInstance(app).getHideMacAddress().intValue());
        assertEquals(1, AppComponent.getInstance(app).getHideLog().intValue());
    }

    @Test
    public void hideLogSilencesTheAppLogWhileItIsOn()
    {
        SettingsActivity activity = open();
        activity.findViewById(R.id.checkHideLog).performClick();
        // ShadowLog records what reaches android.util.Log, so an empty list for the tag shows that
        // AppLog wrote nothing while the flag was on.
        AppLog.log("SettingsActivityTest", "hidden");
        assertTrue(ShadowLog.getLogsForTag("SettingsActivityTest").isEmpty());

        activity.findViewById(R.id.checkHideLog).performClick();
        AppLog.log("SettingsActivityTest", "shown");
        assertEquals("shown", ShadowLog.getLogsForTag("SettingsActivityTest").get(0).msg);
    }

    @Test
    public void wifiScanIntervalStartsOrStopsTheMonitorService()
    {
        SettingsActivity activity = open();
        ((EditText) activity.findViewById(R.id.editTextWifiScan)).setText("15");
        // Only the interval changed, so the back arrow finishes without the restart dialog, starts
        // NetworkMonitorService and stores 15.
        activity.findViewById(R.id.imageViewBack).performClick();

        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(15, AppComponent.getInstance(app).getWifiScan().intValue());

        SettingsActivity again = open();
        EditText wifiScan = again.findViewById(R.id.editTextWifiScan);
        assertEquals("15", wifiScan.getText().toString());
        wifiScan.setText("0");
        // An interval of 0 stops the service and starts none, so 0 turns monitoring off; the back
        // key acts the same as the arrow.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, AppComponent.getInstance(app).getWifiScan().intValue());
    }

    @Test
    public void mailAboutAndEditPortsRowsOpenTheirScreens()
    {
        SettingsActivity activity = open();

        activity.findViewById(R.id.linearLayoutMail).performClick();
        // The mail row wraps a mailto SENDTO intent in a chooser, carried in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.linearLayoutAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.linearLayoutEditPorts).performClick();
        assertEquals(PortSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStoreLinkElseTheWebLinkElseToasts()
    {
        SettingsActivity activity = open();
        activity.findViewById(R.id.linearLayoutRate).performClick();
        // Robolectric starts any intent until checkActivities is turned on, so the first tap opens
        // the store link.
        assertEquals(Uri.parse("market://details?id=com.tools.netgel.netx"), shadowOf(activity).getNextStartedActivity().getData());

        // From here on only activities that resolve can be started: first no store app, but a browser.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.tools.netgel.netx"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.linearLayoutRate).performClick();
        // With no store app but a browser registered for the web intent, the second tap falls back
        // to the web link.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        activity.findViewById(R.id.linearLayoutRate).performClick();
        // With nothing able to resolve either link, nothing starts and a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyRunsTheUrlCheck() throws InterruptedException
    {
        SettingsActivity activity = open();
        activity.findViewById(R.id.linearLayoutPrivacyPolicy).performClick();
        // The click records the address in WebActivity's static startUrl before checking it.
        assertEquals("https://privacy-policy.example/", WebActivity.startUrl);

        // The test's network namespace has no route out, so the page is not reachable.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop above polls up to 500 times 20 ms, about 10 s, idling the main looper until the
        // failed check posts its toast; WebActivity is then never started.
        assertEquals(activity.getString(R.string.no_privacy_policy_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
