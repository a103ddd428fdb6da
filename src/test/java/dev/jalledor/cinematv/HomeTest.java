/*
 * Tests Home end to end under Robolectric against a stub server that serves the catalog. Key
 * presses move through the rows, dialog rows are clicked through ShadowAlertDialog, and each
 * Player launch is read from the shadow activity and answered with a result. The tests cover the
 * entry buttons, the movie load and its retry, search, movie and episode URLs with resume time,
 * Player's failure retry and result extras, season crossing on Next, and the saved Recent list
 * after a restart. Each test starts a new server and closes it afterwards.
 */
package dev.jalledor.cinematv;

import static dev.jalledor.cinematv.LiveTVTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.Server;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Server server;

    @Before public void up() throws Exception { server = Server.start(); }
    @After public void down() { server.close(); }

    /** Runs the main looper until the Movies row is no longer loading. */
    static void settle(Home home) throws Exception {
        // Polls up to 200 times at 50 ms while the loading text stands and no movies have arrived;
        // a failure changes the text and ends the loop too.
        for (int at = 0; at < 200 && home.wait.startsWith("Loading") && home.movies.isEmpty(); at++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Home home() throws Exception {
        // setup() runs onCreate, which starts the movie request, so settle waits for the reply
        // before any key is pressed.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle(home);
        return home;
    }

    static void choose(int row) {
        // Clicks that row of the latest dialog, then runs the looper so the chosen action
        // completes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Player intent Home started last, after checking the request. */
    static ShadowActivity.IntentForResult player(Activity home) {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Player.class.getName(), started.intent.getComponent().getClassName());
        // Home only handles results for request code 7, so the launch must use it.
        assertEquals(7, started.requestCode);
        return started;
    }

    /** From the Series row, down to Movies, right to its second film, Harbor Lights, and OK. */
    static void openHarborLights(Home home) {
        // Assumes a fresh Home with no Recent row. Down from Series reaches Movies, Right picks
        // position 1, and this film has no trailer, so OK starts Player at once.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static String extras(Intent intent) {
        // The default for alt is true, so a missing alt extra shows as true instead of passing for
        // false.
        return intent.getStringExtra("url") + " | " + intent.getStringExtra("key") + " | " + intent.getStringExtra("name")
                + " | " + intent.getBooleanExtra("series", false) + " | " + intent.getBooleanExtra("alt", true);
    }

    /** Hands Player's result back to Home and gives the extras of the Player it starts next. */
    static String answer(Home home, Intent started, Intent result) {
        // Delivering the result runs onActivityResult, which must start the next Player.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
        return extras(player(home).intent);
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Home home = home();
        String[] screens = {"LiveTV", "Matches", "Sports"};
        for (int at = 0; at < 3; at++) {
            home.entries[at].performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals("dev.jalledor.cinematv." + screens[at], next.getComponent().getClassName());
            assertFalse(next.hasExtra("hindi"));
        }
        home.entries[3].performClick();
        // Hindi opens a chooser with one row per Dubs entry; picking row 1 starts Sports with the
        // hindi flag, that entry's video and its title.
        assertEquals(Dubs.episodes.length, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        choose(1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Sports.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("hindi", false));
        assertEquals("v6oufus", next.getStringExtra("video"));
        assertEquals("Doraemon", next.getStringExtra("title"));
    }

    @Test
    public void moviesRowFillsFromCatalogAndMenuRetries() throws Exception {
        Home home = home();
        assertEquals(5, home.movies.size());
        assertEquals("The Long Night", home.movies.get(0).title);
        // An unlisted base makes the fetch fail; finally restores it so that later tests load
        // normally.
        Catalog.base = "https://catalog.example/unlisted";
        try {
            press(home, KeyEvent.KEYCODE_MENU);
            settle(home);
        } finally {
            Catalog.base = "https://catalog.example";
        }
        assertTrue(home.movies.isEmpty());
        // Down moves to the empty Movies row, where the failure text shows.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Movies unavailable. Press Menu to retry.", home.note.getText().toString());
        press(home, KeyEvent.KEYCODE_MENU);
        settle(home);
        assertEquals(5, home.movies.size());
        assertEquals("", home.note.getText().toString());
    }

    @Test
    public void searchNarrowsAndEmptyRestores() throws Exception {
        Home home = home();
        press(home, KeyEvent.KEYCODE_SEARCH);
        LiveTVTest.search("north");
        assertEquals(1, home.rows.size());
        assertEquals("Northbound", home.rows.get(0).get(0).title);
        assertEquals(1, home.rows.get(0).size());
        press(home, KeyEvent.KEYCODE_SEARCH);
        LiveTVTest.search("");
        // An empty search restores the normal rows, and all() gives 8 items with no token twice.
        assertEquals("[Series, Movies]", home.names.toString());
        assertEquals(8, home.all().size());
    }

    @Test
    public void playsMovieAndEpisodeThenSwitches() throws Exception {
        Home home = home();
        // A saved time of 95 under the movie's key must come back as the progress parameter.
        home.prefs.edit().putInt("time.movie.9102", 95).commit();
        openHarborLights(home);
        assertEquals("https://www.vidy.st/embed/movie/9102?progress=95 | movie.9102 | Harbor Lights | false | false",
                extras(player(home).intent));

        // After the first play, Recent is row 0 and holds focus, so Down reaches Series and two
        // Rights pick its third item. choose(1) twice then picks Season 2 and its second episode.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        choose(1);
        choose(1);
        ShadowActivity.IntentForResult started = player(home);
        assertEquals("https://www.vidy.st/embed/tv/tt9000203/2/2 | series.tt9000203.2.2 | Northbound · S2 E2 | true | false",
                extras(started.intent));

        // A switch result with alt false reopens the same episode on the other host, without the
        // resume parameter.
        assertEquals("https://player.example/embed/tv/tt9000203/2/2 | series.tt9000203.2.2 | Northbound · S2 E2 | true | true",
                answer(home, started.intent, new Intent().putExtra("switch", true).putExtra("alt", false)));
    }

    @Test
    public void playerRetriesFailedLoadAndSwitches() throws Exception {
        Home home = home();
        openHarborLights(home);
        Intent intent = player(home).intent;
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        ShadowWebView web = shadowOf(player.web);
        // The proxy answers every call on the request with true, so the error counts as a
        // main-frame failure.
        WebResourceRequest main = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);
        web.getWebViewClient().onReceivedError(player.web, main, null);
        assertEquals("Source unavailable. Press OK to retry or Back to choose another source.", player.hud.getText().toString());
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(intent.getStringExtra("url"), web.getLastLoadedUrl());
        assertFalse(player.failed);

        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down opens Player's menu, whose row 3 on this host is Switch player.
        assertEquals("Switch player", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(3).toString());
        choose(3);
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("switch", false));
        assertFalse(shadowOf(player).getResultIntent().getBooleanExtra("alt", true));

        // On a host with no Switch player row, a series' last row stays Previous episode.
        player = Robolectric.buildActivity(Player.class, new Intent(intent).putExtra("series", true)
                .putExtra("url", "https://rumble.com/v1-episode.html")).setup().get();
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Previous episode", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(4).toString());
        choose(4);
        assertFalse(shadowOf(player).getResultIntent().getBooleanExtra("switch", false));
        assertFalse(shadowOf(player).getResultIntent().getBooleanExtra("next", true));
    }

    @Test
    public void nextCrossesIntoTheNextSeason() throws Exception {
        Home home = home();
        // Tidewater is the first Series item; choose(0) and choose(2) pick Season 1 and Episode 3.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        choose(0);
        choose(2);
        ShadowActivity.IntentForResult started = player(home);
        assertEquals("Tidewater · S1 E3", started.intent.getStringExtra("name"));
        // Next from the last episode of season 1 lands on S2 E1 and keeps the alt true sent with
        // the result.
        assertEquals("https://player.example/embed/tv/9201/2/1 | series.9201.2.1 | Tidewater · S2 E1 | true | true",
                answer(home, started.intent, new Intent().putExtra("next", true).putExtra("alt", true)));
    }

    @Test
    public void recentKeepsOnePerTokenNewestFirstAfterRestart() throws Exception {
        Home home = home();
        openHarborLights(home);
        // After the first play, Recent is row 0, so Down reaches Series. OK on Tidewater opens the
        // season chooser, which is dismissed, but Tidewater is already remembered and Recent
        // refocuses on it.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Right then picks Harbor Lights at position 1 of Recent, and OK plays it, moving it to
        // the front again.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // A new Home reads the saved list; Tidewater's episodes come back through known(), because
        // save() leaves them out.
        Home again = home();
        assertEquals("[Recent, Series, Movies]", again.names.toString());
        assertEquals(2, again.recent.size());
        assertEquals("Harbor Lights", again.recent.get(0).title);
        assertEquals("Tidewater", again.recent.get(1).title);
        assertEquals("1:1,2,3;2:1,2", again.recent.get(1).episodes);
    }
}
