/*
 * Robolectric tests for OutService, the call overlay. Each test starts the service from an
 * explicit intent; its extras and the app's shared preferences choose what the overlay shows. The
 * test then clicks views or drives the stub phone's call state, and checks the windows, the audio
 * state, whether the service stopped itself, and any intent sent to the theme app. Window changes
 * are posted to the main looper, so every attachment check goes through attached, which idles the
 * looper first.
 */
package com.dorrario.hd.ios.themeslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ContactsProvider;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class OutServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * One intent object is shared by every start in a test, so extras added by one start are still
     * there for the next.
     */
    private final Intent intent = new Intent().setComponent(new ComponentName(app, OutService.class));
    private Phone phone;
    private ContactsProvider contacts;
    private ServiceController<OutService> controller;

    @Before
    public void setUp() {
        // Installed before every test; the tests read and set its call state through it.
        phone = Phone.install(app);
        // Registered under the contacts authority so the service's number lookups reach this stub.
        // Anna's number equals the OutNumber put on the intent, so a plain start shows her name.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.add("Anna", "5551234567", null);
        intent.putExtra("OutNumber", "5551234567");
    }

    /** Starts the service as the theme app does, with an explicit intent. */
    private OutService start(Intent intent) {
        // Flags 0 and start id 1. Each start replaces controller, so destroy only ever reaches the
        // most recently started service.
        controller = Robolectric.buildService(OutService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Whether the view is in a window once the main looper has run what the window manager posted. */
    private static boolean attached(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        return view.isAttachedToWindow();
    }

    /**
     * A black image 4 pixels high whose width tags its source: 7 marks the contact photo and 9 the
     * custom file, read back through backgroundWidth.
     */
    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static int backgroundWidth(OutService service) {
        // Expects the background to be a BitmapDrawable; any other drawable type fails the test
        // with a ClassCastException.
        return ((BitmapDrawable) service.img_background.getDrawable()).getBitmap().getWidth();
    }

    private Drawable.ConstantState drawable(int id) {
        // Every getDrawable call makes a new instance, but drawables from one resource share a
        // ConstantState, so assertSame on it tells which resource is shown.
        return app.getDrawable(id).getConstantState();
    }

    @Test
    public void overlayShowsFormattedNumberContactNameAndTimer() {
        OutService service = start(intent.putExtra("NumberFormat", true));
        assertTrue(attached(service.root));
        assertEquals("(555)123-4567", service.txt_outgoing_number.getText().toString());
        assertEquals("Anna", service.txt_outgoing_name.getText().toString());
        // Robolectric's clock moves only when the test advances it, so the chronometer base set at
        // start equals the current elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime(), service.txt_sec.getBase());
    }

    @Test
    public void noExtrasShowDefaultNumberAndUnknown() {
        // Clearing every extra also drops the OutNumber added in setUp, so the expected
        // placeholders are the number 0123456789 and the name Unknown.
        OutService service = start(intent.replaceExtras((Bundle) null));
        assertEquals("0123456789", service.txt_outgoing_number.getText().toString());
        assertEquals("Unknown", service.txt_outgoing_name.getText().toString());
    }

    @Test
    public void backgroundIsContactPhotoElsePreferenceImageElseCustomFile() throws Exception {
        contacts.add("Bob", "5550000001", png(7));
        // The copy keeps the shared intent on Anna's number, who has no photo, for the two starts
        // that follow.
        assertEquals(7, backgroundWidth(start(new Intent(intent).putExtra("OutNumber", "5550000001"))));

        app.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit().putInt("Background", R.drawable.number_fill).commit();
        // With no contact photo, the Background preference gives the image.
        assertSame(drawable(R.drawable.number_fill), start(intent).img_background.getDrawable().getConstantState());

        Files.write(new File(Environment.getExternalStorageDirectory(), "HDCALLBGLIGHT.jpg").toPath(), png(9));
        app.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit().putBoolean("CustomBackground", true).commit();
        // Once CustomBackground is set and the file exists, the expected image is the file of
        // width 9, not the preference image.
        assertEquals(9, backgroundWidth(start(intent)));
    }

    @Test
    public void declineEndsCallResetsAudioRemovesOverlayAndCallsBack() {
        OutService service = start(intent.putExtra("CallBack", true));
        audio.setSpeakerphoneOn(true);
        audio.setMicrophoneMute(true);
        audio.setMode(AudioManager.MODE_IN_CALL);
        // Kept before the click, since the check after decline needs the same view.
        View overlay = service.root;

        service.btn_call_decline.performClick();
        assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());
        // Speaker, mute and in-call mode were all turned on just before, so each of these checks
        // sees a reset made by the decline.
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(attached(overlay));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent callBack = shadowOf(app).getNextStartedService();
        // The callback is a started service aimed at the theme app's package and carries the
        // number and the name looked up for it.
        assertEquals("com.dorrario.hd.themes/.ServiceCallBackActivity", callBack.getComponent().flattenToShortString());
        assertEquals("5551234567", callBack.getStringExtra("Number"));
        assertEquals("Anna", callBack.getStringExtra("Name"));
    }

    @Test
    public void declineThatCannotEndTheCallKeepsOverlay() {
        TelephonyManager noEndCall = new TelephonyManager(app) {
            Object getITelephony() {
                return "no endCall";
            }
        };
        // Replaces the installed phone in turn with an anonymous subclass, a plain
        // TelephonyManager and one whose getITelephony gives a String; for each one the test
        // expects decline to leave the overlay attached and the service running.
        for (TelephonyManager telephony : new TelephonyManager[] {new TelephonyManager(app) {}, new TelephonyManager(app), noEndCall}) {
            shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, telephony);
            OutService service = start(intent);
            service.btn_call_decline.performClick();
            assertTrue(attached(service.root));
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void declineWithoutCallBackSendsNothing() {
        start(intent.putExtra("CallBack", false)).btn_call_decline.performClick();
        // With CallBack false the decline starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Each button must start off: the first click is checked as on and the second as off. Icon
     * bitmaps are compared by identity, and the ring's background must be number_fill when on and
     * number_border when off.
     */
    private void assertToggles(View button, ImageView icon, View ring, int onIcon, int offIcon, BooleanSupplier state) {
        for (boolean on : new boolean[] {true, false}) {
            button.performClick();
            assertEquals(on, state.getAsBoolean());
            assertSame(((BitmapDrawable) app.getDrawable(on ? onIcon : offIcon)).getBitmap(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
            assertSame(drawable(on ? R.drawable.number_fill : R.drawable.number_border), ring.getBackground().getConstantState());
        }
    }

    @Test
    public void muteTogglesMicrophoneAndIcon() {
        OutService s = start(intent);
        assertToggles(s.btn_mute, s.img_mute, s.ic_btn_mute_border, R.drawable.ic_mute_select, R.drawable.ic_mute, audio::isMicrophoneMute);
    }

    @Test
    public void speakerTogglesSpeakerphoneAndIcon() {
        OutService s = start(intent);
        assertToggles(s.btn_speaker, s.img_speaker, s.ic_btn_speaker_border, R.drawable.ic_speaker_select, R.drawable.ic_speaker, audio::isSpeakerphoneOn);
    }

    @Test
    public void keypadSwapsInStripAndStripBringsOverlayBack() {
        OutService service = start(intent);
        View overlay = service.root;
        View strip = service.root1;
        service.btn_keypad.performClick();
        // The keypad button moves the service from the overlay window to the strip window (root1).
        assertTrue(attached(strip) && !overlay.isAttachedToWindow());

        service.TapToBackLayout.performClick();
        // Tapping the strip's TapToBackLayout moves it back to the overlay.
        assertTrue(attached(overlay) && !strip.isAttachedToWindow());
    }

    @Test
    public void backKeyClosesOverlayOnlyWhenAllowed() {
        View kept = start(intent).root;
        kept.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(attached(kept));

        // Backpress is added to the shared intent, so only this second start allows back.
        OutService service = start(intent.putExtra("Backpress", true));
        View closed = service.root;
        closed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(attached(closed));
        // Back only closes the window; the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void idleCallStateAfterDelayStopsServiceAndRemovesStrip() {
        OutService service = start(intent);
        View strip = service.root1;
        service.btn_contact.performClick();
        audio.setMicrophoneMute(true);
        // Advancing the clock 2000 ms does not stop the service by itself; stopping waits for the
        // idle call state set next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(shadowOf(service).isStoppedBySelf());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The idle call state clears the mute set earlier in the test.
        assertFalse(audio.isMicrophoneMute());
        // Robolectric does not destroy a service that stops itself, so the test destroys it as the
        // system would; only then is the strip expected to be gone.
        controller.destroy();
        assertFalse(attached(strip));
    }

    @Test
    public void destroyedServiceNoLongerHearsCallState() {
        // The first service is destroyed before the 2000 ms delay and the second after it. An idle
        // call state must reach neither, so the mute set last stays on.
        start(intent);
        controller.destroy();
        start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        controller.destroy();
        audio.setMicrophoneMute(true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(audio.isMicrophoneMute());
    }

    @Test
    public void shortNumberIsLeftUnformatted() {
        // A 5-digit number comes back unchanged, while the 10-digit one in the first test gets
        // brackets and a dash.
        assertEquals("12345", OutService.formatPhoneNumber("12345"));
    }

    private LayoutParams overlayParams(String animation, boolean fullScreen) {
        // commit writes the preferences at once, so they are in place before the service starts
        // and reads them.
        app.getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_PRIVATE).edit()
                .putString("prefanimation", animation).putBoolean("preffullscreen", fullScreen).commit();
        return (LayoutParams) start(intent).root.getLayoutParams();
    }

    @Test
    public void preferencesPickWindowAnimationAndFullScreen() {
        LayoutParams params = overlayParams("2", true);
        // Expected mapping: animation 2 gives the dialog animation, and fullscreen true leaves
        // FLAG_FULLSCREEN clear.
        assertEquals(android.R.style.Animation_Dialog, params.windowAnimations);
        assertEquals(0, params.flags & LayoutParams.FLAG_FULLSCREEN);

        params = overlayParams("9", false);
        // Animation 9 gives the activity animation, and fullscreen false sets FLAG_FULLSCREEN.
        assertEquals(android.R.style.Animation_Activity, params.windowAnimations);
        assertEquals(LayoutParams.FLAG_FULLSCREEN, params.flags & LayoutParams.FLAG_FULLSCREEN);
    }
}
