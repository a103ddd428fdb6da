/*
 * Keeps the local HTTPS server open for the whole run, builds Home and lets it settle, then sends
 * each named key as a down and an up event to whichever dialog is showing, or else to Home. After
 * every key it pauses and drains the main looper so posted work lands before the next key. The
 * final screen is walked for its visible texts, the activities Home started are listed, and the
 * same view is drawn into a PNG.
 */
package dev.jalledor.cinematv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.Server;

/**
 * Starts the app on this machine, with Robolectric as the device: the catalog stand-in, then Home,
 * then the remote keys given in -Dkeys (names after KEYCODE_, e.g. "DPAD_DOWN DPAD_CENTER").
 * Prints the texts on screen and writes target/home.png. Not a test; run it with
 * mvn test -Dtest=Start -Dkeys="...".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        try (Server server = Server.start()) {
            // With touch mode off, key navigation gives views focus, which print marks with >.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            HomeTest.settle(home);
            // An unset or blank property splits to a single empty name, which is skipped below.
            for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
                if (key.isEmpty()) continue;
                // Looked up for each key, so a dialog opened by the previous key receives the next
                // one.
                Dialog dialog = ShadowDialog.getLatestDialog();
                Activity target = home;
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + key));
                    if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(event);
                    else target.dispatchKeyEvent(event);
                }
                // A real pause lets work on other threads, such as requests to the server, finish;
                // idling then runs what they posted to the main looper.
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : home.getWindow().getDecorView();
            print(window);
            // Drains the queue of started activities, printing each one once.
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
                System.out.println("started " + next.getComponent().getShortClassName() + " " + next.getExtras());
            // Native graphics mode is what lets draw fill real pixels here.
            Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(image));
            try (FileOutputStream output = new FileOutputStream("target/home.png")) {
                image.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("wrote target/home.png");
        }
    }

    /**
     * Skips hidden subtrees. Focused views without text show as their class name; list items come
     * from the adapter with the selected one marked, and a list's child views are not walked.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.isFocused() && !(view instanceof TextView)) System.out.println("> [" + view.getClass().getSimpleName() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view.isFocused() ? "> " : "  ") + ((TextView) view).getText());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int at = 0; at < list.getCount(); at++)
                System.out.println((at == list.getSelectedItemPosition() ? "> " : "  ") + list.getItemAtPosition(at));
        } else if (view instanceof ViewGroup)
            for (int at = 0; at < ((ViewGroup) view).getChildCount(); at++) print(((ViewGroup) view).getChildAt(at));
    }
}
