/*
 * Intro slide for the draw-over-other-apps grant: Next lets the user on only once Settings reports
 * it, and the button opens the system screen where it is given.
 */
package com.dorrario.hd.ios.themeslide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Asks for the draw-over-other-apps grant that the call overlay needs. */
public class IntroSlide8 extends GrantSlide {
    public IntroSlide8() {
        super(R.string.slide_overlay);
    }

    @Override
    boolean granted(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @Override
    void ask(Activity activity) {
        // The package: data points that screen at this app's own entry.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
