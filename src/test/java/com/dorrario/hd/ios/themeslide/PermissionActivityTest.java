/*
 * Robolectric tests for the intro. Each test gives some grants through Grants, opens
 * PermissionActivity, and checks which slide shows, what its button starts, and that Next holds
 * until that slide's grant is given. Slides appear only for grants still missing, in the order
 * permissions, overlay, notification access. When none is missing the activity finishes as soon as
 * it opens. The last test checks that back sends the user home and ends the process.
 */
package com.dorrario.hd.ios.themeslide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void noListenerAccess() {
        // Writing the setting, even as empty, makes NotificationManagerCompat drop any listener
        // set cached by an earlier test, so every test starts without access.
        Grants.listener(app, false);
    }

    private void open() {
        // setup runs the activity through resume, so the intro has already built its slide view by
        // the time this returns.
        activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    private void assertSlide(int text) {
        assertEquals(app.getString(text), ((TextView) activity.findViewById(R.id.slide_text)).getText().toString());
    }

    /** Taps the slide's button and returns what it started. */
    private Intent ask() {
        activity.findViewById(R.id.slide_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void next() {
        // The id the intro gives its Next button.
        activity.findViewById(android.R.id.button1).performClick();
    }

    /** Next holds the user on the slide until the grant is given, then ends the intro. */
    private void assertHoldsUntil(Runnable grant) {
        // Works only on the intro's last slide, so callers give every other grant before open.
        next();
        assertFalse(activity.isFinishing());
        grant.run();
        next();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionSlideAsksForAllFive() {
        Grants.overlay();
        Grants.listener(app, true);
        open();
        assertSlide(R.string.slide_permissions);
        ask();
        // The request carries exactly PermissionSlide.PERMISSIONS, in the same order.
        assertArrayEquals(PermissionSlide.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertHoldsUntil(() -> Grants.permissions(app));
    }

    @Test
    public void overlaySlideOpensOverlaySettings() {
        Grants.permissions(app);
        Grants.listener(app, true);
        open();
        assertSlide(R.string.slide_overlay);
        Intent intent = ask();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings screen is opened for this package alone.
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
        assertHoldsUntil(Grants::overlay);
    }

    @Test
    public void notificationSlideOpensListenerSettings() {
        Grants.permissions(app);
        Grants.overlay();
        open();
        assertSlide(R.string.slide_notifications);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, ask().getAction());
        assertHoldsUntil(() -> Grants.listener(app, true));
    }

    @Test
    public void answerCallsIsNotNeededBelowAndroid8() {
        // Pretends the device runs SDK 25, where answering calls needs no grant.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        Grants.overlay();
        Grants.listener(app, true);
        open();
        // Four permissions, with ANSWER_PHONE_CALLS left out, are enough to pass the slide.
        assertHoldsUntil(() -> shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // A fresh open with everything given finishes at once, so no slide was added.
        open();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allMissingGiveThreeSlidesAndAllGivenGiveNone() {
        open();
        assertSlide(R.string.slide_permissions);
        Grants.permissions(app);
        next();
        assertSlide(R.string.slide_overlay);
        Grants.overlay();
        next();
        assertSlide(R.string.slide_notifications);
        // No Next tap follows the last grant; a fresh open must finish at once instead.
        Grants.listener(app, true);

        open();
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void backGoesHomeAndEndsTheProcess() {
        open();
        SecurityManager before = System.getSecurityManager();
        // Only exit is refused: checkPermission is overridden to allow every other check,
        // including setting this manager. The exit code shows up in the exception message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Both key events are sent because Activity handles back on key up, after the key-down
            // event starts tracking it.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so a failure here does not leave exit blocked for later tests.
            System.setSecurityManager(before);
        }
        // The home intent and finish were both recorded before exit was refused, so they can be
        // checked after the catch.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
