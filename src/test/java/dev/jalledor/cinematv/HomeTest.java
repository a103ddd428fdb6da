package dev.jalledor.cinematv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Server;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Server server;

    @Before public void up() throws Exception { server = Server.start(); }
    @After public void down() { server.close(); }

    /** Runs the main looper until the Movies row is no longer loading. */
    static void settle(Home home) throws Exception {
        for (int at = 0; at < 200 && home.wait.startsWith("Loading") && home.movies.isEmpty(); at++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void moviesRowFillsFromCatalog() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle(home);
        assertEquals(5, home.movies.size());
        assertEquals("The Long Night", home.movies.get(0).title);
    }
}
