package com.dorrario.hd.ios.themeslide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubs.ContactsProvider;
import stubs.Phone;

/**
 * Starts the app under Robolectric as its users meet it: `mvn test -Dtest=Launch`. It opens the
 * intro as the launcher does, then starts OutService as the theme app does, and writes a PNG of
 * each screen under target/. Properties: name, number, photo (a contact to put in), OutNumber,
 * NumberFormat, Backpress, CallBack (the intent's extras), and taps: view id names, back or idle,
 * comma separated, done in order on the overlay. Not a test: a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;
    private ServiceController<OutService> controller;
    private View overlay, strip;

    @Test
    public void launch() throws IOException {
        Grants.listener(app, false);
        Activity intro = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The user grants each slide's ask in the system's screen, then taps Next.
        Runnable[] grants = {() -> Grants.permissions(app), Grants::overlay, () -> Grants.listener(app, true)};
        for (int i = 0; !intro.isFinishing(); i++) {
            TextView text = intro.findViewById(R.id.slide_text);
            System.out.println("slide: " + text.getText());
            save("slide", intro.getWindow().getDecorView(), 0);
            grants[i].run();
            intro.findViewById(android.R.id.button1).performClick();
        }
        System.out.println("intro finished");

        Phone phone = Phone.install(app);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        if (System.getProperty("name") != null) {
            String photo = System.getProperty("photo");
            contacts.add(System.getProperty("name"), System.getProperty("number"),
                    photo == null ? null : Files.readAllBytes(Paths.get(photo)));
        }
        Intent intent = new Intent().setComponent(new ComponentName(app, OutService.class))
                .putExtra("OutNumber", System.getProperty("OutNumber", "5551234567"))
                .putExtra("NumberFormat", Boolean.getBoolean("NumberFormat"))
                .putExtra("Backpress", Boolean.getBoolean("Backpress"))
                .putExtra("CallBack", Boolean.getBoolean("CallBack"));
        controller = Robolectric.buildService(OutService.class, intent).create().startCommand(0, 1);
        OutService service = controller.get();
        overlay = service.root;
        strip = service.root1;
        System.out.println("name: " + service.txt_outgoing_name.getText() + ", number: "
                + service.txt_outgoing_number.getText() + ", timer: " + service.txt_sec.getText());
        report();

        AudioManager audio = app.getSystemService(AudioManager.class);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.equals("back")) {
                overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (tap.equals("idle")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            } else {
                int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
                (overlay.findViewById(id) != null ? overlay : strip).findViewById(id).performClick();
            }
            System.out.println("> " + tap + ": microphone muted: " + audio.isMicrophoneMute() + ", speaker: " + audio.isSpeakerphoneOn());
            report();
        }
    }

    /** Prints which window is attached, whether the service stopped, and any intent to the theme app. */
    private void report() throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
        if (stopped && (overlay.isAttachedToWindow() || strip.isAttachedToWindow())) {
            controller.destroy();   // as the system does once a service stops itself
            shadowOf(Looper.getMainLooper()).idle();
        }
        View shown = overlay.isAttachedToWindow() ? overlay : strip.isAttachedToWindow() ? strip : null;
        String window = shown == overlay ? "overlay" : shown == strip ? "strip" : "none";
        System.out.println("window: " + window + ", service stopped: " + stopped);
        Intent sent = shadowOf(app).getNextStartedService();
        if (sent != null) {
            System.out.println("sent to " + sent.getComponent().flattenToShortString() + ": Number="
                    + sent.getStringExtra("Number") + ", Name=" + sent.getStringExtra("Name"));
        }
        if (shown != null) {
            save(window, shown, shown == strip ? strip.getLayoutParams().height : 0);
        }
    }

    /** Draws the view at the screen's width, and its height or the screen's, into target/. */
    private void save(String name, View view, int height) throws IOException {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        height = height > 0 ? height : app.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String file = "target/screen-" + ++screens + "-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
