/*
 * Intro slide for notification access: Next lets the user on only once this package has an enabled
 * notification listener, and the button opens the listener settings screen.
 */
package com.dorrario.hd.ios.themeslide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/** Asks for notification access, granted to NotificationListener in settings. */
public class IntroSlide9 extends GrantSlide {
    public IntroSlide9() {
        super(R.string.slide_notifications);
    }

    @Override
    boolean granted(Context context) {
        // The settings screen sends nothing back, so each tap on Next reads the enabled list
        // afresh.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    @Override
    void ask(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
