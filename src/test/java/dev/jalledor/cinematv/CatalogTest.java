/*
 * Tests Catalog's search ranking, season parsing, binary loading and item JSON round trip, and its
 * refusal of plain http and unlisted hosts. Also tests Art loading into a view and its disk cache,
 * against a local stub server started for that test.
 */
package dev.jalledor.cinematv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Server;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Builds a bare item with only the title and original name, the two fields the search test
     * relies on.
     */
    static Catalog.Item item(String title, String original) {
        Catalog.Item item = new Catalog.Item();
        item.title = title;
        item.original = original;
        return item;
    }

    @Test
    public void searchRanksExactThenPrefixThenSubstring() {
        List<Catalog.Item> source = List.of(item("The Long Night", ""), item("Night Train", ""), item("Nacht", "Night"),
                item("Harbor", ""), item("Night", ""));
        // The query is trimmed and matched without regard to case. Both exact matches come first
        // in source order, one through its original name, then the prefix match, then the
        // substring match; Harbor is dropped. An empty query returns all five items.
        List<Catalog.Item> found = Catalog.search("  NIGHT ", source);
        assertEquals(4, found.size());
        assertEquals("Nacht", found.get(0).title);
        assertEquals("Night", found.get(1).title);
        assertEquals("Night Train", found.get(2).title);
        assertEquals("The Long Night", found.get(3).title);
        assertEquals(5, Catalog.search("", source).size());
    }

    @Test
    public void seasonsSortAndRejectBadBlocks() {
        // Blocks split on ';' and each season from its episodes on ':'. Seasons and episodes come
        // out sorted, and a repeated season replaces the earlier block rather than merging with
        // it.
        assertEquals("{1={1=, 2=}, 2={3=, 10=}}", Catalog.seasons("2:10,3;1:1,2").toString());
        assertEquals("{1={5=}}", Catalog.seasons("1:1;1:5").toString());
        assertTrue(Catalog.seasons("").isEmpty());
        // Bad blocks are not skipped; the parse errors reach the caller.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Catalog.seasons("1"));
        assertThrows(NumberFormatException.class, () -> Catalog.seasons("1:x"));
    }

    @Test
    public void loadRejectsABadLengthPrefix() {
        byte[] bad = {0, 0, 0, 1, 0, 0, 0, 7, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        // Both inputs break the length-prefixed layout, and load must report each as an
        // IOException.
        assertThrows(IOException.class, () -> Catalog.load(new ByteArrayInputStream(bad)));
        byte[] early = {0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 9, 'a'};
        assertThrows(IOException.class, () -> Catalog.load(new ByteArrayInputStream(early)));
    }

    @Test
    public void itemSavesAndReloadsWithGenres() throws Exception {
        Catalog.Item item = new Catalog.Item(new JSONObject("{\"name\":\"Harbor\",\"tmdb\":0,\"id\":\"tt77\",\"type\":\"movie\","
                + "\"imdbRating\":\"7.5\",\"year\":null,\"full\":\"short\",\"genres\":[\"Drama\",\"War\",\"Crime\",\"Noir\"]}"));
        // Only the first three genres are kept, and both a null year and the "short" value of full
        // end up empty.
        assertEquals("Drama   •   War   •   Crime", item.genres);
        assertEquals("", item.year);
        assertEquals("", item.full);
        assertEquals("https://images.metahub.space/poster/small/tt77/img", item.image());
        // The output of save() feeds the JSON constructor again, so genres, token and facts must
        // survive the round trip.
        Catalog.Item again = new Catalog.Item(item.save());
        assertEquals(item.genres, again.genres);
        assertEquals("movie.tt77", again.token());
        assertEquals("★ 7.5    •    Drama   •   War   •   Crime", again.facts());
        assertFalse(again.series());
    }

    @Test
    public void fetchRefusesHttpAndUnlistedHosts() {
        assertThrows(IOException.class, () -> Catalog.fetch("http://catalog.example/catalog/movie/top.json"));
        assertThrows(IOException.class, () -> Catalog.fetch("https://example.org/catalog/movie/top.json"));
    }

    @Test
    public void artLoadsIntoViewAndDiskUntilClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity), later = new ImageView(activity);
        activity.setContentView(view);
        activity.addContentView(later, new android.view.ViewGroup.LayoutParams(10, 10));
        File dir = new File(activity.getCacheDir(), "test");
        Art art = new Art(dir);
        try (Server server = Server.start()) {
            art.load(view, "https://image.tmdb.org/t/p/w342/long-night.png", 116);
            // Polls up to 100 times at 50 ms for the background load, running main looper tasks
            // between tries.
            for (int at = 0; at < 100 && view.getDrawable() == null; at++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(view.getDrawable());
            assertEquals(1, art.dir.listFiles().length);
            // After close, a new load must neither set a drawable nor add a file, so the cache
            // still holds one file.
            art.close();
            art.load(later, "https://image.tmdb.org/t/p/w342/paper-kites.png", 116);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(later.getDrawable());
            assertEquals(1, art.dir.listFiles().length);
        }
    }
}
