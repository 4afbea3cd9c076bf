/*
 * Builds an intro that holds only the steps still needed. On M and later it adds a PermissionSlide
 * when a fresh one reports not granted, and an IntroSlide8 when overlay drawing isn't allowed. On
 * LOLLIPOP_MR1 and later it adds an IntroSlide9 when this package is not an enabled notification
 * listener. Finishing the intro just closes the activity.
 */
package com.dorrario.hd.ios.themeslide;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Set;

public class PermissionActivity extends MaterialIntroActivity {
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
        System.exit(0);
    }
    @Override
    public void onFinish() {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!new PermissionSlide().granted(this)){
                addSlide(new PermissionSlide());

            }

        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                addSlide(new IntroSlide8());


            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            Set<String> notificationListenerSet = NotificationManagerCompat.getEnabledListenerPackages(this);
            // Both branches add the same slide. The contains check runs on the set's string form,
            // so it is a substring match on the package name.
            if (notificationListenerSet.isEmpty()){
                addSlide(new IntroSlide9());

            }
            else if (!notificationListenerSet.toString().contains(getPackageName())){
                addSlide(new IntroSlide9());

            }

        }
    }
}
