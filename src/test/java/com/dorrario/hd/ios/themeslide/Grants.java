package com.dorrario.hd.ios.themeslide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSettings;

/** What the user grants in the system's screens, for the tests and the start runner. */
class Grants {
    static void permissions(Application app) {
        shadowOf(app).grantPermissions(PermissionSlide.PERMISSIONS);
    }

    static void overlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** NotificationManagerCompat keeps the last listener set until this setting changes. */
    static void listener(Application app, boolean granted) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? app.getPackageName() + "/" + NotificationListener.class.getName() : "");
    }
}
