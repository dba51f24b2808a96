/*
 * Holds two shadows with no methods; Robolectric only replaces the methods a shadow implements, so
 * TabHost and TabSpec run as the real framework classes.
 */
package com.tools.netgel.netx;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs in a list and never put their indicators into the
 * TabWidget; these empty shadows replace them (robolectric.properties), so the real classes run.
 */
public class TabHostShadows
{
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }
}
