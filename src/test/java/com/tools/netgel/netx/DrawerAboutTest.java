/*
 * Checks that the About screen shows the version and a build date whose month name follows the
 * language stored in the network database. Each test resets the shared app component and pins the
 * default time zone to UTC, so the build timestamp always falls on the same calendar day. The
 * previous zone is put back afterwards. The about helper stores the language before it builds the
 * activity, so the new screen reads the value just set.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.netx.AppComponent;
import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DrawerAboutTest
{
    /**
     * Holds the JVM-wide default zone from before setUp, so tearDown can restore it and later
     * tests do not run in UTC.
     */
    private TimeZone zone;

    @Before
    public void setUp()
    {
        AppComponentReset.reset();
        // The build time is 2023-02-26 00:20 UTC.
        zone = TimeZone.getDefault();
        // Without this, the formatted build day could move by one depending on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns the version line at index 0 and the build line at index 1. Each call builds a fresh
     * AboutActivity, so the text reflects the language set just before.
     */
    private static String[] about(String language)
    {
        AppComponent.getInstance(RuntimeEnvironment.getApplication()).getNetworkDatabase().setLanguage(language);
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        return new String[] {
                ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString(),
                ((TextView) activity.findViewById(R.id.textViewBuild)).getText().toString()};
    }

    @Test
    public void showsVersionAndBuildDateInTheAppLanguage()
    {
        String[] english = about("en-GB");
        assertEquals("Version 10.1.0.0", english[0]);
        assertEquals("Build 26 February 2023", english[1]);

        // Only the build line is compared here, because the month name is where the language
        // shows.
        String[] german = about("de-DE");
        assertEquals("Build 26 Februar 2023", german[1]);
    }
}
