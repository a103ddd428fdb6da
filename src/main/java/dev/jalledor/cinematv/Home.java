/*
 * The app's start. Entry buttons open Live TV, the sports schedule, the TimStreams browser and the
 * Hindi dubs; below them, rows of catalog posters: Recent (kept in prefs), Series (bundled
 * series.bin) and Movies (fetched from the catalog). The focused item shows its facts over its
 * backdrop. OK plays it in Player, whose results switch the player or step through episodes.
 */
package dev.jalledor.cinematv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Home keeps one row model: names and rows are parallel lists that fill() rebuilds, and row, pos
 * and zone pick the focus inside them; key presses change that state and then redraw through
 * fill() or draw().
 */
public class Home extends Base {
    /**
     * Image loader with a disk cache under the app cache directory; onDestroy closes it, and loads
     * after close leave their views unchanged.
     */
    Art art;
    ImageView back;
    TextView title, facts, desc, name, note, search;
    TextView[] entries;
    /**
     * One page of a row: draw() shows the seven items of the page that holds pos, so pos 9 fills
     * the tiles with items 7 to 13.
     */
    ImageView[] tiles = new ImageView[7];
    TextView[] captions = new TextView[7];
    /**
     * movies is replaced by a new list on each load rather than changed in place, and rows holds
     * the list objects themselves, so fill() must run after each reassignment for the Movies row
     * to see the new list.
     */
    List<Catalog.Item> series = new ArrayList<>(), movies = new ArrayList<>(), recent = new ArrayList<>();
    /**
     * Row titles, kept index for index with rows.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<List<Catalog.Item>> rows = new ArrayList<>();
    /** Shown in the Movies row while it is empty: loading, or the failure. */
    String query = "", wait = "";
    /** row and pos select the tile; zone 1 is the entry buttons, where entry is focused. */
    int row, pos, zone, entry, epoch;
    /** The video Player last opened, for its results; season 0 means no episode. */
    Catalog.Item current;
    int season, episode;

    /**
     * Builds a fixed 960 by 540 layout, then loads the bundled series, the saved Recent list and
     * finally starts the movie request; series must come first because known() reads it while
     * Recent is restored.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        header();
        art = new Art(getCacheDir());
        back = put(new ImageView(this), 0, 0, 960, 540);
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient runs from nearly opaque at the left (alpha F2) to mostly clear at the right
        // (alpha 60), so the text at the left stays readable over the backdrop.
        put(new View(this), 0, 0, 960, 540).setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF2090910, 0xB0090910, 0x60090910}));
        label("Cinema TV", 42, 18, 240, 54, 32, white, true);
        // This order fixes the entry indices that dispatchKeyEvent steps through with Left and
        // Right: 0 is Live TV and 4 is Search.
        entries = new TextView[]{
                button("Live TV", 300, 24, 96, 42, () -> startActivity(new Intent(this, LiveTV.class))),
                button("Sports", 406, 24, 96, 42, () -> startActivity(new Intent(this, Matches.class))),
                button("TimStreams", 512, 24, 124, 42, () -> startActivity(new Intent(this, Sports.class))),
                button("Hindi", 646, 24, 90, 42, this::hindi),
                search = button("Search", 746, 24, 168, 42, this::find)};
        title = label("", 42, 92, 620, 44, 30, white, true);
        facts = label("", 42, 140, 760, 24, 14, purple, true);
        desc = label("", 42, 168, 600, 56, 14, muted, false);
        desc.setMaxLines(3);
        desc.setGravity(Gravity.TOP);
        name = label("", 42, 236, 600, 26, 17, white, true);
        note = label("", 42, 330, 876, 30, 15, muted, false);
        for (int at = 0; at < 7; at++) {
            // Tiles are 116 wide at a 126 step, leaving a gap of 10; the seventh starts at 798 and
            // ends at 914. Focus gives a purple border and 6 percent growth.
            ImageView tile = tiles[at] = put(new ImageView(this), 42 + at * 126, 270, 116, 174);
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setPadding(u(3), u(3), u(3), u(3));
            tile.setBackground(shape(panel, 8, 0));
            tile.setFocusable(true);
            tile.setOnFocusChangeListener((item, active) -> {
                item.setBackground(shape(panel, 8, active ? purple : 0));
                grow(item, active ? 1.06f : 1f);
            });
            captions[at] = label("", 42 + at * 126, 450, 116, 20, 12, muted, false);
        }
        label("↑↓    Rows       •       OK    Play       •       Search    Find       •       Menu    Reload movies",
                44, 486, 884, 32, 14, muted, false);
        // If series.bin is missing or unreadable, the exception is swallowed and series stays the
        // empty list, so the Series row is simply empty.
        try (InputStream input = getAssets().open("series.bin")) {
            series = Catalog.load(input);
        } catch (Exception ignored) {}
        try {
            // A bad saved entry stops the loop there and keeps the entries already read; each one
            // passes through known() to regain its bundled episodes.
            JSONArray saved = new JSONArray(prefs.getString("recent", "[]"));
            for (int at = 0; at < saved.length(); at++) recent.add(known(new Catalog.Item(saved.getJSONObject(at))));
        } catch (Exception ignored) {}
        movies();
    }

    /** The bundled series with the same token, which holds the episodes that save() leaves out. */
    Catalog.Item known(Catalog.Item item) {
        // The first bundled item with an equal token wins; with no match the saved item is
        // returned as it is.
        for (Catalog.Item full : series) if (full.token().equals(item.token())) return full;
        return item;
    }

    void movies() {
        // Each request takes a new epoch, and the posted reply compares against it, so an older
        // request, or one finishing after onDestroy bumps epoch, changes nothing. Example:
        // pressing Menu twice gives requests 1 and 2; when request 1 answers, epoch is already 2,
        // so it is dropped.
        int request = ++epoch;
        // Clearing movies before fill() empties the Movies row, so draw() shows the loading text
        // there.
        movies = new ArrayList<>();
        wait = "Loading movies…";
        fill();
        new Thread(() -> {
            List<Catalog.Item> found = null;
            try {
                // Runs off the main thread; any exception leaves found null, which the reply turns
                // into the failure text.
                found = Catalog.parse(Catalog.get("/catalog/movie/top.json").optJSONArray("metas"));
            } catch (Exception ignored) {}
            // done is a separate final copy because found is reassigned, and a lambda may only
            // capture effectively final locals.
            List<Catalog.Item> done = found;
            // View changes are posted through handler rather than made on the worker thread.
            handler.post(() -> {
                if (request != epoch) return;
                if (done == null) wait = "Movies unavailable. Press Menu to retry.";
                else movies = done;
                fill();
            });
        }).start();
    }

    /** Every loaded item once, by token. */
    List<Catalog.Item> all() {
        // The map keeps insertion order, and putIfAbsent keeps the first copy of a token, so
        // Recent wins over Series and Movies and its items come first.
        LinkedHashMap<String, Catalog.Item> items = new LinkedHashMap<>();
        for (List<Catalog.Item> list : List.of(recent, series, movies))
            for (Catalog.Item item : list) items.putIfAbsent(item.token(), item);
        return new ArrayList<>(items.values());
    }

    /** Rebuilds the rows: the search results alone, or Recent (when any), Series and Movies. */
    void fill() {
        names.clear();
        rows.clear();
        // A search replaces all rows with one results row drawn from every loaded item.
        if (!query.isEmpty()) {
            names.add("Results for “" + query + "”");
            rows.add(Catalog.search(query, all()));
        } else {
            if (!recent.isEmpty()) {
                names.add("Recent");
                rows.add(recent);
            }
            names.add("Series");
            rows.add(series);
            names.add("Movies");
            rows.add(movies);
        }
        // Clamps focus when rows shrink, such as from three rows with Recent to one results row.
        // The max with 0 keeps pos at 0 instead of -1 on an empty row, and pos 9 in a four-item
        // row becomes 3.
        row = Math.min(row, rows.size() - 1);
        pos = Math.min(pos, Math.max(0, rows.get(row).size() - 1));
        draw();
    }

    void draw() {
        List<Catalog.Item> items = rows.get(row);
        search.setText(query.isEmpty() ? "Search" : "Search   /   " + query);
        name.setText(names.get(row) + (items.isEmpty() ? "" : "      " + (pos + 1) + " / " + items.size()));
        // Outside a search, any empty row shows wait, which holds the loading or failure text;
        // during a search, an empty row means nothing matched.
        note.setText(!items.isEmpty() ? "" : query.isEmpty() ? wait : "Nothing found. Try another search.");
        for (int at = 0; at < 7; at++) {
            // Start of the page holding pos: pos 9 gives 7, and its focused tile below is 9 % 7,
            // tile 2.
            int index = pos / 7 * 7 + at;
            boolean shown = index < items.size();
            // INVISIBLE rather than GONE keeps each tile in its slot on a short last page.
            tiles[at].setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            captions[at].setText(shown ? items.get(index).title : "");
            if (shown) art.load(tiles[at], items.get(index).image(), u(116));
        }
        Catalog.Item item = items.isEmpty() ? null : items.get(pos);
        title.setText(item == null ? "" : item.title);
        facts.setText(item == null ? "" : item.facts());
        desc.setText(item == null ? "" : item.desc);
        art.load(back, item == null ? "" : item.wide(), u(960));
        // An empty row takes no focus; its keys still act through dispatchKeyEvent.
        if (zone == 1 || item != null) (zone == 1 ? entries[entry] : tiles[pos % 7]).requestFocus();
    }

    void hindi() {
        // This local rows hides the field of the same name and only holds chooser labels built
        // from the first two columns of each Dubs entry; the fourth column is passed on as the
        // video.
        String[] rows = new String[Dubs.episodes.length];
        for (int at = 0; at < rows.length; at++) rows[at] = Dubs.episodes[at][0] + "   ·   " + Dubs.episodes[at][1];
        chooseRow("Hindi audio", rows, 0, which -> startActivity(new Intent(this, Sports.class).putExtra("hindi", true)
                .putExtra("video", Dubs.episodes[which][3]).putExtra("title", Dubs.episodes[which][0])));
    }

    void find() {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(query);
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Shared by the Search button and the keyboard action. It resets row, pos and zone so
        // focus starts on the first tile of the new rows, and empty text returns to the normal
        // rows.
        Runnable apply = () -> {
            query = input.getText().toString().trim();
            row = pos = zone = 0;
            fill();
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search movies and series")
                .setView(input)
                .setPositiveButton("Search", (d, w) -> apply.run())
                .setNegativeButton("Cancel", null)
                .create();
        // The keyboard path goes through no dialog button, so it dismisses the dialog itself;
        // other actions return false and keep their default handling.
        input.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_DONE) return false;
            dialog.dismiss();
            apply.run();
            return true;
        });
        // Set before show() so the keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        styleDialog(dialog, input);
        input.requestFocus();
    }

    /** Puts the item first in Recent, once per token, and saves the list. */
    void remember(Catalog.Item item) {
        // Removing by token first keeps one entry per title: reopening B from [A, B] gives [B, A].
        recent.removeIf(old -> old.token().equals(item.token()));
        recent.add(0, item);
        JSONArray saved = new JSONArray();
        // Each entry is stored through save(), and known() later completes it with the bundled
        // episodes.
        for (Catalog.Item old : recent) saved.put(old.save());
        prefs.edit().putString("recent", saved.toString()).apply();
        // Outside a search, focus jumps to the first tile of Recent, which now holds this item;
        // during a search, focus stays where it was.
        if (query.isEmpty()) row = pos = 0;
        // fill() is needed because Recent may have been empty before, in which case a new row now
        // appears above Series.
        fill();
    }

    void open(Catalog.Item item) {
        // Remembered before any chooser opens, so cancelling the Play or Trailer choice still
        // leaves the item in Recent.
        remember(item);
        if (item.trailer.isEmpty()) play(item);
        else chooseRow(item.title, new String[]{"Play", "Trailer"}, 0, which -> {
            if (which == 0) play(item);
            else watch("https://www.youtube-nocookie.com/embed/" + item.trailer, item.token(), item.title + " · Trailer", false, false);
        });
    }

    void play(Catalog.Item item) {
        // A non-empty full plays that embed directly, ahead of the series and movie paths. Only
        // video() sets current, so Player results act on the last item played through video().
        if (!item.full.isEmpty()) watch("https://www.youtube-nocookie.com/embed/" + item.full, item.token(), item.title, false, false);
        else if (item.series()) episodes(item);
        else video(item, 0, 0, false);
    }

    void episodes(Catalog.Item item) {
        // seasons() parses the episodes text into sorted maps from season to episode numbers:
        // "1:1,2,3;2:1,2" gives season 1 with three episodes and season 2 with two. Malformed text
        // throws from here.
        TreeMap<Integer, TreeMap<Integer, String>> all = Catalog.seasons(item.episodes);
        Integer[] numbers = all.keySet().toArray(new Integer[0]);
        if (numbers.length == 0) {
            toast("No episodes listed");
            return;
        }
        String[] seasons = new String[numbers.length];
        for (int at = 0; at < numbers.length; at++) seasons[at] = "Season " + numbers[at] + "   ·   " + all.get(numbers[at]).size() + " episodes";
        // Two choosers in turn: picking Season 2 and then its second row plays S2 E2, with the
        // numbers taken from the maps, not from the row positions.
        chooseRow(item.title, seasons, 0, which -> {
            Integer[] list = all.get(numbers[which]).keySet().toArray(new Integer[0]);
            String[] rows = new String[list.length];
            for (int at = 0; at < list.length; at++) rows[at] = "Episode " + list[at];
            chooseRow(item.title + " · Season " + numbers[which], rows, 0, at -> video(item, numbers[which], list[at], false));
        });
    }

    /** A movie when season is 0, else that episode; alt plays the same path on the other player. */
    void video(Catalog.Item item, int season, int episode, boolean alt) {
        current = item;
        this.season = season;
        this.episode = episode;
        // The tmdb number is used when positive, else the catalog id.
        String id = item.tmdb > 0 ? String.valueOf(item.tmdb) : item.id;
        String path = season > 0 ? "/embed/tv/" + id + "/" + season + "/" + episode : "/embed/movie/" + id;
        // The key names the exact movie or episode, such as "series.tt9000203.2.2", and the saved
        // time is read under "time." plus that key.
        String key = item.token() + (season > 0 ? "." + season + "." + episode : "");
        int time = prefs.getInt("time." + key, 0);
        // Only the default host gets a resume time, and only when one is saved: a saved 95 adds
        // "?progress=95". The other host gets the bare path.
        String url = alt ? "https://player.example" + path : "https://www.vidy.st" + path + (time > 0 ? "?progress=" + time : "");
        watch(url, key, item.title + (season > 0 ? " · S" + season + " E" + episode : ""), season > 0, alt);
    }

    void watch(String url, String key, String title, boolean series, boolean alt) {
        // Request code 7 marks Player launches so that onActivityResult can pick out their
        // results.
        startActivityForResult(new Intent(this, Player.class).putExtra("url", url).putExtra("key", key).putExtra("name", title)
                .putExtra("series", series).putExtra("alt", alt), 7);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results from other requests, a cancelled Player, missing data or no video yet are
        // ignored.
        if (request != 7 || result != RESULT_OK || data == null || current == null) return;
        boolean alt = data.getBooleanExtra("alt", false);
        // switch replays the same movie or episode on the other host by flipping the alt that
        // Player reports.
        if (data.getBooleanExtra("switch", false)) video(current, season, episode, !alt);
        else if (data.hasExtra("next") && season > 0) {
            boolean next = data.getBooleanExtra("next", true);
            TreeMap<Integer, TreeMap<Integer, String>> all = Catalog.seasons(current.episodes);
            // Steps within the season first; past its end it moves to the next season's first
            // episode, and before its start to the previous season's last. Example: from S1 E3 in
            // "1:1,2,3;2:1,2", higherKey(3) is null, the next season is 2 and its first episode is
            // 1, giving S2 E1 on the same host.
            Integer at = season, step = next ? all.get(season).higherKey(episode) : all.get(season).lowerKey(episode);
            if (step == null) {
                at = next ? all.higherKey(season) : all.lowerKey(season);
                if (at != null) step = next ? all.get(at).firstKey() : all.get(at).lastKey();
            }
            if (step == null) toast(next ? "That was the last episode" : "That was the first episode");
            else video(current, at, step, alt);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only arrows, OK, Back, Menu and Search are handled here; other keys take the default
        // path.
        if (!dir(code) && !ok(code) && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_SEARCH)
            return super.dispatchKeyEvent(event);
        // Key ups are consumed, and so are repeats of every key except arrows, so holding an arrow
        // keeps moving but holding OK opens nothing twice. The && binds tighter than the ||.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0 && !dir(code)) return true;
        List<Catalog.Item> items = rows.get(row);
        // Back clears a search first, then returns to the rows, then closes.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (!query.isEmpty()) {
                query = "";
                fill();
            } else if (zone == 1 && !items.isEmpty()) {
                zone = 0;
                draw();
            } else finish();
        } else if (code == KeyEvent.KEYCODE_MENU) movies();
        else if (code == KeyEvent.KEYCODE_SEARCH) find();
        else if (zone == 1) {
            if (ok(code)) entries[entry].performClick();
            else {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                    entry = Math.max(0, Math.min(entries.length - 1, entry + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                else if (code == KeyEvent.KEYCODE_DPAD_DOWN) zone = 0;
                draw();
            }
        } else if (ok(code)) {
            if (!items.isEmpty()) open(items.get(pos));
        }
        else {
            // Up from the first row moves focus to the entry buttons.
            if (code == KeyEvent.KEYCODE_DPAD_UP && row == 0) zone = 1;
            else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                row = Math.max(0, Math.min(rows.size() - 1, row + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
                // Changing row returns to its first item; Down on the last row stays there but
                // still resets pos.
                pos = 0;
            } else pos = Math.max(0, Math.min(items.size() - 1, pos + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
            draw();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Bumping epoch makes any movie reply still in flight drop itself, and closing art keeps
        // later loads from filling views.
        epoch++;
        art.close();
        super.onDestroy();
    }
}
