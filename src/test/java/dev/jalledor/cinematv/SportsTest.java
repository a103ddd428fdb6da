/*
 * Checks the Sports player screen: which page it opens for a channel extra, how remote keys steer
 * and tap an on-screen pointer, and what script it injects once a page finishes. The second test
 * covers Hindi episodes, where a position saved in shared preferences is handed to the injected
 * script and later sampled back, then saved or cleared.
 */
package dev.jalledor.cinematv;

import static dev.jalledor.cinematv.LiveTVTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {
    /**
     * Sets the component on the caller's intent, so extras already put on it reach the created
     * activity.
     */
    static Sports open(Intent intent) {
        return Robolectric.buildActivity(Sports.class, intent.setClass(RuntimeEnvironment.getApplication(), Sports.class)).setup().get();
    }

    @Test
    public void browsesRoutesPointsAndTaps() throws Exception {
        assertEquals("https://tim-streams.com/streams", shadowOf(open(new Intent()).web).getLastLoadedUrl());
        // A channel path carrying a query is expected to fall back to the default streams page.
        assertEquals("https://tim-streams.com/streams", shadowOf(open(new Intent().putExtra("channel", "/channel/x?y=1")).web).getLastLoadedUrl());
        Sports sports = open(new Intent().putExtra("channel", "/channel/x"));
        ShadowWebView web = shadowOf(sports.web);
        assertEquals("https://tim-streams.com/channel/x", web.getLastLoadedUrl());

        press(sports, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(sports, KeyEvent.KEYCODE_DPAD_DOWN);
        press(sports, KeyEvent.KEYCODE_DPAD_DOWN);
        // Pointer coordinates as the activity stores them; u maps them to view units for the touch
        // events.
        assertEquals(494, sports.x);
        assertEquals(298, sports.y);
        ArrayList<float[]> taps = new ArrayList<>();
        sports.web.setOnTouchListener((view, event) -> taps.add(new float[]{event.getX(), event.getY()}));
        press(sports, KeyEvent.KEYCODE_DPAD_CENTER);
        // The listener returns the result of add, which is true, so it consumes both events; each
        // carries the pointer converted by u, compared within half a unit.
        assertEquals(2, taps.size());
        assertEquals(sports.u(494), taps.get(0)[0], 0.5f);
        assertEquals(sports.u(298), taps.get(1)[1], 0.5f);

        web.getWebViewClient().onPageFinished(sports.web, "https://tim-streams.com/watch/abc");
        // A finished page on the site gets the whole tuner.js asset evaluated as-is.
        assertEquals(new String(Catalog.bytes(sports.getAssets().open("tuner.js"), 50_000), "UTF-8"), web.getLastEvaluatedJavascript());
    }

    @Test
    public void hindiResumesAndKeepsPosition() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cinema", 0);
        // 754 seconds saved before opening, under the key the screen reads for this episode.
        prefs.edit().putInt("hindi.position.v6oufus", 754).commit();
        Sports sports = open(new Intent().putExtra("hindi", true).putExtra("video", Dubs.episodes[1][3]).putExtra("title", Dubs.episodes[1][0]));
        ShadowWebView web = shadowOf(sports.web);
        String embed = "https://rumble.com/embed/v6oufus/?pub=4qaqk8&autoplay=1";
        assertEquals(embed, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(sports.web, embed);
        String script = web.getLastEvaluatedJavascript();
        // The script's placeholders are expected to be replaced by the saved position and 1350.
        assertTrue(script.contains("754") && script.contains("1350"));
        assertFalse(script.contains("START_TIME") || script.contains("EXPECTED_LENGTH"));

        sports.sample();
        assertTrue(web.getLastEvaluatedJavascript().contains("styloProgress()"));
        // A reply of -2 from styloProgress() is expected to report the resume: 754 seconds is 12
        // minutes 34 seconds.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("-2");
        assertEquals("Resumed at 12:34", ShadowToast.getTextOfLatestToast());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("800");
        // A positive reply is stored as the new position, and 0 below removes the key.
        assertEquals(800, prefs.getInt("hindi.position.v6oufus", 0));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertFalse(prefs.contains("hindi.position.v6oufus"));
    }
}
