/*
 * Drives the Matches schedule screen with a canned scrape result. It checks the category list, how
 * moving down the categories filters the list, and what playing an event hands to Tuner, where a
 * live event starts Tuner with the list's live paths and a scheduled one only shows its time.
 */
package dev.jalledor.cinematv;

import static dev.jalledor.cinematv.LiveTVTest.idle;
import static dev.jalledor.cinematv.LiveTVTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest {
    @Test
    public void scheduleListsCategoriesAndPlaysLiveEvents() {
        Matches matches = Robolectric.buildActivity(Matches.class).setup().get();
        ShadowWebView web = shadowOf(matches.page);
        assertEquals("https://tim-streams.com/streams", web.getLastLoadedUrl());
        // Lets the screen's delayed scrape run, so an evaluation callback is waiting below.
        idle(900);
        String page = "[[\"/watch/a\",\"Football\",\"A v B\",\"LIVE\"],[\"/watch/b\",\"Cricket\",\"C v D\",\"18:30\"],"
                + "[\"/watch/c\",\"Football\",\"E v F\",\"live\"],[\"/elsewhere\",\"Cricket\",\"G v H\",\"LIVE\"],[\"/watch/d\",\"short\"]]";
        // evaluateJavascript hands back its result JSON-encoded, so the rows go in quoted; the row
        // outside /watch/ and the row with under four fields are expected to be dropped, leaving
        // three.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(page));
        // The three fixed filters come first, then each sport once, in first-seen order.
        assertEquals("[All events, Live now, Upcoming, Football, Cricket]", matches.cats.toString());
        assertEquals(3, matches.shown.size());

        press(matches, KeyEvent.KEYCODE_DPAD_LEFT);
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two moves down from the first category land on Upcoming, which keeps only the 18:30
        // event.
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("C v D", matches.shown.get(0).title);
        // A third move reaches Football, keeping A v B and E v F.
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, matches.shown.size());
        assertEquals("Football", matches.shown.get(1).sport);
        press(matches, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(matches, KeyEvent.KEYCODE_DPAD_DOWN);
        press(matches, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowActivity.IntentForResult started = shadowOf(matches).getNextStartedActivityForResult();
        assertEquals(Tuner.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("sports", false));
        // LIVE is matched regardless of case, so /watch/c counts; index 1 is the focused second
        // row.
        assertEquals("[/watch/a, /watch/c]", started.intent.getStringArrayListExtra("paths").toString());
        assertEquals(1, started.intent.getIntExtra("index", -1));

        matches.select(2);
        matches.play();
        // The scheduled event shows its start time and the page is not replaced.
        assertEquals("Scheduled  •  18:30", ShadowToast.getTextOfLatestToast());
        assertEquals("https://tim-streams.com/streams", web.getLastLoadedUrl());
    }
}
