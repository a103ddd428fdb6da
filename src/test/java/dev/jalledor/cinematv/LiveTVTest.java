/*
 * Tests the LiveTV guide and the Tuner it opens, and holds helpers that HomeTest also uses: press
 * sends a key down and up, idle advances the main looper clock, and search fills in the open
 * search dialog. The guide test checks category tabs and search against the channel list. The
 * channel test follows one channel from the guide through tuning, a timeout, a retry and
 * switching, and back to the guide with the result.
 */
package dev.jalledor.cinematv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LiveTVTest {
    static void press(Activity activity, int code) {
        // Sends both halves of a press; screens that act only on ACTION_DOWN ignore the up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Runs main looper tasks due within the given time, so delayed posts such as the 260 ms tuning
     * delay fire.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Types the term into the open search dialog and presses its Search button. */
    static void search(String term) {
        // Assumes the latest dialog is an AlertDialog whose custom view is the EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(term);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideOpensOnRootAndNarrows() {
        LiveTV tv = Robolectric.buildActivity(LiveTV.class).setup().get();
        assertSame(tv.root, tv.cells[0].getParent());
        assertEquals("Star Sports 1", tv.cells[0].getText().toString());
        assertEquals(View.VISIBLE, tv.cells[15].getVisibility());
        assertEquals(24, tv.results.size());
        // Tab 5 narrows the list to the four News channels. A search afterwards resets the
        // category to 0.
        tv.tabs[5].performClick();
        assertEquals(4, tv.results.size());
        for (String path : tv.results) assertEquals("News", tv.types.get(path));
        press(tv, KeyEvent.KEYCODE_SEARCH);
        search("sports");
        assertEquals(0, tv.cat);
        assertEquals(5, tv.results.size());
        assertEquals("Sky Sports Main Event", tv.cells[1].getText().toString());
        press(tv, KeyEvent.KEYCODE_SEARCH);
        search("");
        assertEquals(24, tv.results.size());
    }

    @Test
    public void channelPlaysFailsRetriesAndReturns() {
        LiveTV tv = Robolectric.buildActivity(LiveTV.class).setup().get();
        tv.find();
        search("sony");
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowActivity.IntentForResult started = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(Tuner.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9, started.requestCode);
        // Tuner receives every search result as parallel path and name lists, plus the chosen
        // index, under request code 9.
        assertEquals("[/channel/sony-tv, /channel/sony-max]", started.intent.getStringArrayListExtra("paths").toString());
        assertEquals("[Sony TV, Sony Max]", started.intent.getStringArrayListExtra("names").toString());
        assertEquals(0, started.intent.getIntExtra("index", -1));

        Tuner tuner = Robolectric.buildActivity(Tuner.class, started.intent).setup().get();
        ShadowWebView web = shadowOf(tuner.web);
        // Tuner first loads about:blank and only loads the channel 260 ms later.
        assertEquals("about:blank", web.getLastLoadedUrl());
        idle(260);
        assertEquals("https://tim-streams.com/channel/sony-tv", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(tuner.web, "https://tim-streams.com/channel/sony-tv");
        assertEquals(tuner.script, web.getLastEvaluatedJavascript());
        // A null answer to the script leads to a second check, and true from that check ends
        // tuning and hides the waiting text.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("!!window.styloPlaying", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(tuner.tuning);
        assertEquals(View.GONE, tuner.waiting.getVisibility());

        // With two channels, Up and Down wrap: Up from 0 gives 1, Up again gives 0, and Down gives
        // 1.
        press(tuner, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, tuner.index);
        press(tuner, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, tuner.index);
        press(tuner, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, tuner.index);
        // Past the tuning delay plus 32 seconds with no playing answer, the waiting text returns
        // naming the channel; OK then retunes it.
        idle(260 + 32_000);
        assertEquals(View.VISIBLE, tuner.waiting.getVisibility());
        assertTrue(tuner.waiting.getText().toString().startsWith("Waiting for Sony Max…"));
        press(tuner, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tuner.tuning);
        assertEquals(View.GONE, tuner.waiting.getVisibility());
        idle(260);
        assertEquals("https://tim-streams.com/channel/sony-max", web.getLastLoadedUrl());

        press(tuner, KeyEvent.KEYCODE_BACK);
        assertTrue(tuner.isFinishing());
        // Tuner's result code and data are passed back by hand, and LiveTV then moves pos to the
        // channel last tuned and focuses its cell.
        shadowOf(tv).receiveResult(started.intent, shadowOf(tuner).getResultCode(), shadowOf(tuner).getResultIntent());
        assertEquals(1, tv.pos);
        assertTrue(tv.cells[1].isFocused());
    }
}
