package com.solrivan.abp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (see {@link Host}): tabs as Android shows them. Robolectric's own shadows of
 * TabActivity, TabHost and TabHost.TabSpec only record the tabs that an activity adds, in a TabHost
 * of their own that is not on the screen, so the screen shows no tab bar and every tab's content at
 * once. These shadows leave Android's own code in place. Registered for every test in
 * robolectric.properties.
 */
public class DeviceTabs {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowTabActivity {
        @RealObject
        private TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            return reflector(TabActivityReflector.class, activity).getTabHost();
        }

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, activity).getTabWidget();
        }
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
