/*
 * Resolves the launch intent from the package manager, builds MainActivity from it through its
 * full start-up, and checks that its window is shown. When the netx.run property is true, it keeps
 * idling the main looper until the activity finishes.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity is launched through the package's
 * launch intent, as a launcher does, and kept running (README: mvn -B test -Dtest=AppLauncher -Dnetx.run=true).
 * Without netx.run it checks the start and returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void launch() throws InterruptedException
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent is null when the manifest declares no launcher activity for this package.
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getWindow().getDecorView().isShown());
        System.out.println("NetX started: " + activity.getLocalClassName() + " is running (Ctrl-C stops it)");
        // Boolean.getBoolean is true only when the system property is set to true, so by default
        // the loop exits at once.
        while (Boolean.getBoolean("netx.run") && !activity.isFinishing())
        {
            // idle runs all tasks posted to the main thread; the 50 ms sleep keeps the loop from
            // spinning.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
