/*
 * Intro slide for the runtime permissions: its button requests the whole list in one dialog. Next
 * is allowed once every listed permission is held, except that the call-answering one is not
 * needed below Android 8.
 */
package com.dorrario.hd.ios.themeslide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/** Asks for all the runtime permissions at once; answering calls is one only from Android 8 on. */
public class PermissionSlide extends GrantSlide {
    /**
     * Shared with the tests, which grant exactly this list.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public PermissionSlide() {
        super(R.string.slide_permissions);
    }

    @Override
    boolean granted(Context context) {
        for (String permission : PERMISSIONS) {
            // A missing permission blocks only from Android 8 on or when it is not
            // ANSWER_PHONE_CALLS: on SDK 25 with the other four held and that one missing, the
            // loop ends and gives true.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !permission.equals(Manifest.permission.ANSWER_PHONE_CALLS))) {
                return false;
            }
        }
        return true;
    }

    @Override
    void ask(Activity activity) {
        // Nothing here reads the dialog's answer; granted checks each permission again on the next
        // tap of Next.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
    }
}
