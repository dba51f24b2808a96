/*
 * Clears AppComponent's static instance field through reflection, so the next getInstance call
 * builds a new component.
 */
package app.netx;

import java.lang.reflect.Field;

/**
 * Test set-up: AppComponent is one per process, and each Robolectric test has a new application
 * with its own database, so a test drops the previous test's component before it starts.
 */
public final class AppComponentReset
{
    private AppComponentReset()
    {
    }

    public static void reset()
    {
        try
        {
            Field instance = AppComponent.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null, and the new value is null as
            // well.
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            // A renamed or missing field fails the test at once instead of leaving the old
            // component in use.
            throw new AssertionError(e);
        }
    }
}
