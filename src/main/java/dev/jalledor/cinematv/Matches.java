/*
 * Scrapes a sports schedule from a web page loaded in an invisible WebView and shows it as a list
 * you browse with a TV remote, beside a column of categories. refresh starts a load and increments
 * epoch. read polls the page with JavaScript until watch links appear, then rebuilds all, cats and
 * shown. draw paints six category slots and one six-row page of events. The selection lives in
 * group (an index into cats), pos (an index into shown) and rail (focus on the categories), and
 * playing a live event hands every live path in the category to Tuner, restoring the selection and
 * scraping again when it returns.
 */
package dev.jalledor.cinematv;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONTokener;

public class Matches extends Base {

    static final String source = "https://tim-streams.com/streams";
    /**
     * The count of category slots and event rows on screen, and also the page size used by the
     * paging keys.
     */
    static final int N = 6;

    /**
     * One scraped event, built from a four-element JSON array in the order the page script emits:
     * path, sport, title, time.
     */
    static class Game {
        String path, sport, title, time;

        Game(JSONArray a) throws Exception {
            path = a.getString(0);
            sport = a.getString(1);
            title = a.getString(2);
            time = a.getString(3);
        }

        /**
         * An event counts as live only when its time text is LIVE in any letter case; any other
         * text is treated as upcoming and shown as its time.
         */
        boolean live() {
            return time.equalsIgnoreCase("LIVE");
        }
    }

    WebView page;
    boolean loading;
    /**
     * Generation counter incremented by refresh, play and onDestroy; read callbacks compare their
     * captured round against it, so results from an older load are dropped.
     */
    int epoch;
    ArrayList<Game> all = new ArrayList<>();
    ArrayList<Game> shown = new ArrayList<>();
    ArrayList<String> cats = new ArrayList<>();
    ArrayList<String> playing = new ArrayList<>();
    int group, pos;
    /**
     * True while focus sits on the category column rather than the event rows.
     */
    boolean rail;
    TextView count, pager, empty;
    TextView[] nav = new TextView[N], rows = new TextView[N],
            tags = new TextView[N], sports = new TextView[N];
    /**
     * Path of the event selected before the activity was recreated; the first successful read
     * reselects it and then clears it.
     */
    String restore = "";

    /**
     * Held as one instance so removeCallbacks can cancel the pending 60-second refresh.
     */
    Runnable update = () -> refresh();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        header();

        if (state != null) {
            restore = state.getString("match", "");
            group = state.getInt("group");
        }

        label("Sports", 40, 18, 245, 57, 34, white, true);
        count = label("Updating schedule…", 185, 24, 500, 44, 16, purple, true);
        pager = label("", 746, 24, 170, 44, 15, muted, true);
        pager.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        empty = label("Loading matches…", 275, 213, 610, 100, 19, muted, true);
        empty.setMaxLines(3);

        for (int i = 0; i < N; i++) {
            final int row = i;
            nav[i] = button("", 42, 91 + i * 65, 194, 54, () -> {
                select(row);
                rail = false;
                draw();
            });
            nav[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            nav[i].setPadding(u(18), 0, u(9), 0);

            rows[i] = button("", 259, 91 + i * 65, 658, 54, () -> {
                // Maps a row on the current page to its index in shown, e.g. pos 8 with N 6 gives
                // page start 6, so row 3 gives pos 9.
                pos = (pos / N) * N + row;
                play();
            });
            rows[i].setGravity(Gravity.CENTER_VERTICAL);
            rows[i].setPadding(u(133), 0, u(137), 0);

            sports[i] = label("", 273, 91 + i * 65, 111, 54, 12, muted, true);
            tags[i] = label("", 785, 91 + i * 65, 116, 54, 13, white, true);
            tags[i].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            nav[i].setVisibility(View.GONE);
            rows[i].setVisibility(View.GONE);
        }
        label("←    Categories       •       ↑ ↓    Browse       •       OK    Watch       •       Menu    Refresh",
                43, 484, 880, 34, 14, muted, false);

        // The scraping page stays out of the way: it is fully transparent, one pixel square and
        // unfocusable, so it never takes D-pad focus.
        page = new WebView(this);
        page.setFocusable(false);
        page.setAlpha(0f);
        root.addView(page, 1, 1);

        WebSettings s = page.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Only link text is read, so images are not fetched.
        s.setBlockNetworkImage(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Returning true cancels a navigation: every main-frame navigation the page starts
                // itself, plus any subframe request that is not https; loadUrl calls from this
                // class do not pass through here.
                return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                root.removeView(v);
                page = null;
                v.destroy();
                finish();
                return true;
            }
        });
        refresh();
    }

    void refresh() {
        // Cancels any scheduled automatic refresh, so only one timer chain runs.
        handler.removeCallbacks(update);
        loading = true;
        // Capturing the new epoch makes any earlier read loop stop at its next check.
        final int round = ++epoch;
        count.setText("Updating schedule…");
        page.loadUrl(source);
        // The first read waits 900 ms to give the page time to render its links.
        handler.postDelayed(() -> read(round, 0), 900);
    }

    void read(final int round, final int tries) {
        if (page == null || round != epoch)
            return;
        // Collects the page's watch links as [path, sport, title, time] from the last three text lines of each link
        String script = "JSON.stringify(Array.from(document.links).filter(a=>a.origin===location.origin&&a.pathname.startsWith('/watch/')).slice(0,400).map(a=>[a.pathname,...a.innerText.trim().split('\\n').map(x=>x.trim()).filter(Boolean).slice(-3)]))";
        page.evaluateJavascript(script, value -> {
            if (round != epoch || page == null)
                return;
            ArrayList<Game> next = new ArrayList<>();
            try {
                // evaluateJavascript returns the script result JSON-encoded, so the first parse
                // yields the JSON text as a Java String and the second parses that into the array.
                // A non-string result fails the cast and lands in the catch, leaving next empty.
                JSONArray items = new JSONArray((String) new JSONTokener(value).nextValue());
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONArray a = items.getJSONArray(i);
                    // Only links that end in at least three text lines produce four elements;
                    // others are skipped.
                    if (a.length() != 4)
                        continue;
                    Game g = new Game(a);
                    // Rejects paths outside the watch pattern and overlong titles; seen.add
                    // returns false on a repeated path, so the first occurrence wins.
                    if (g.path.matches("/watch/[a-zA-Z0-9_%-]{1,220}/?") && g.title.length() < 180 && seen.add(g.path))
                        next.add(g);
                }
            } catch (Exception ignored) {
            }
            // An empty result is retried every 850 ms up to 26 more times, about 23 seconds after
            // the first read, before giving up.
            if (next.isEmpty() && tries < 26) {
                handler.postDelayed(() -> read(round, tries + 1), 850);
                return;
            }
            loading = false;
            if (next.isEmpty()) {
                count.setText("Schedule unavailable   •   Menu to retry");
                // A previously loaded list stays on screen; the message only replaces an empty
                // view.
                if (all.isEmpty())
                    empty.setText("No events could be loaded.\nPress OK to try again.");
            } else {
                // The selection to keep is the current event or, after a recreate, the saved path.
                // cat remembers the category by name, because indices shift when the sport list is
                // rebuilt.
                String keep = shown.isEmpty() ? restore : shown.get(pos).path;
                String cat = cats.isEmpty() ? "" : cats.get(group);
                all = next;
                cats.clear();
                // The three fixed categories always occupy indices 0 to 2, and sports follow in
                // the order they first appear.
                Collections.addAll(cats, "All events", "Live now", "Upcoming");
                for (Game g : all)
                    if (!cats.contains(g.sport))
                        cats.add(g.sport);
                // Reselects the same category name if it still exists, otherwise clamps the old
                // index, e.g. group 7 with only 5 categories becomes 4.
                select(cats.contains(cat) ? cats.indexOf(cat) : Math.min(group, cats.size() - 1));
                // Must follow select, because select resets pos to 0.
                locate(keep);
                restore = "";
                draw();
            }
            // Chains the next automatic refresh 60 seconds out, whether or not this load
            // succeeded.
            if (!isFinishing())
                handler.postDelayed(update, 60_000);
        });
    }

    /**
     * Rebuilds shown for category g: 0 keeps every event, 1 only live ones, 2 only non-live ones,
     * and 3 and above those whose sport equals that category name; pos restarts at 0.
     */
    void select(int g) {
        group = g;
        pos = 0;
        shown.clear();
        for (Game item : all)
            if (group == 0 || (group == 1 && item.live()) || (group == 2 && !item.live())
                    || (group >= 3 && item.sport.equals(cats.get(group))))
                shown.add(item);
    }

    /**
     * Moves pos to the event with this path. The last match wins, and when nothing matches pos is
     * left unchanged.
     */
    void locate(String path) {
        for (int i = 0; i < shown.size(); i++)
            if (shown.get(i).path.equals(path))
                pos = i;
    }

    void draw() {
        // Nothing is drawn until a successful read has filled cats.
        if (cats.isEmpty())
            return;
        // With no events there is nothing to focus on the right, so focus is forced onto the rail.
        if (shown.isEmpty())
            rail = true;
        int live = 0;
        for (Game g : shown)
            if (g.live())
                live++;
        count.setText(live + " live    •    " + (shown.size() - live) + " upcoming");
        pager.setText(shown.isEmpty() ? "" : (pos + 1) + "  /  " + shown.size());
        empty.setText(shown.isEmpty() ? "No events in this category right now." : "");

        // Slides the six-slot category window just far enough to keep group visible, e.g. group 8
        // gives first 3, showing categories 3 to 8 with group in the last slot.
        int first = Math.max(0, group - N + 1);
        for (int i = 0; i < N; i++) {
            // Rows come from the page containing pos, e.g. pos 13 gives page start 12, so the
            // slots show events 12 to 17.
            int index = first + i, event = (pos / N) * N + i;
            nav[i].setVisibility(index < cats.size() ? View.VISIBLE : View.GONE);
            if (index < cats.size()) {
                String name = cats.get(index);
                // Sport names keep their first character and lowercase the rest, e.g. FOOTBALL
                // becomes Football; the three fixed names are left alone.
                nav[i].setText(index < 3 ? name : name.substring(0, 1) + name.substring(1).toLowerCase(Locale.ROOT));
                final int target = index;
                nav[i].setOnClickListener(v -> {
                    select(target);
                    rail = false;
                    draw();
                });
            }
            boolean has = event < shown.size();
            rows[i].setVisibility(has ? View.VISIBLE : View.GONE);
            sports[i].setVisibility(has ? View.VISIBLE : View.GONE);
            tags[i].setVisibility(has ? View.VISIBLE : View.GONE);
            if (has) {
                Game g = shown.get(event);
                // The focused-row colours apply only when focus is not on the rail.
                boolean selected = !rail && event == pos;
                rows[i].setText(g.title);
                sports[i].setText(g.sport);
                sports[i].setTextColor(selected ? 0xFF48386B : muted);
                tags[i].setText(g.live() ? "●  LIVE" : g.time);
                tags[i].setTextColor(selected ? bg : g.live() ? 0xFF79EBBE : purple);
            }
        }
        (rail ? nav[group - first] : rows[pos % N]).requestFocus();
        // Focus has just moved to the selected category slot (group - first always falls within 0
        // to 5) or to pos's row. Each unfocused slot then gets a background marking whether it is
        // the selected group, and the focused slot keeps its own look.
        for (int i = 0; i < N; i++)
            if (!nav[i].isFocused()) {
                boolean selected = i + first == group;
                nav[i].setBackground(shape(selected ? 0xFF372C52 : 0x151C1B32, 10, selected ? purple : 0));
            }
    }

    void play() {
        if (shown.isEmpty())
            return;
        Game g = shown.get(pos);
        // A scheduled event cannot be played; its time is shown and the schedule is reloaded in
        // case it has since gone live.
        if (!g.live()) {
            toast("Scheduled  •  " + g.time);
            refresh();
            return;
        }
        // playing holds every live path in the current category in display order, kept in a field
        // so onActivityResult can map the returned index back to a path.
        playing.clear();
        ArrayList<String> titles = new ArrayList<>();
        for (Game item : shown)
            if (item.live()) {
                playing.add(item.path);
                titles.add(item.title);
            }
        // Stops polling, discards any read in flight by incrementing epoch, and blanks the
        // scraping page while the player is open; onActivityResult starts scraping again.
        handler.removeCallbacks(update);
        epoch++;
        page.stopLoading();
        page.loadUrl("about:blank");
        // Request code 12 is the only one onActivityResult accepts; index is the chosen event's
        // position within playing.
        startActivityForResult(new Intent(this, Tuner.class).putStringArrayListExtra("paths", playing)
                .putStringArrayListExtra("names", titles).putExtra("index", playing.indexOf(g.path))
                .putExtra("sports", true), 12);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 12)
            return;
        if (data != null) {
            // An index outside playing, or -1 when the extra is absent, leaves the selection
            // unchanged.
            int last = data.getIntExtra("index", -1);
            if (last >= 0 && last < playing.size())
                locate(playing.get(last));
        }
        draw();
        refresh();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int c = e.getKeyCode();
        // Only direction, OK, Menu and Back keys and the page and channel keys are handled here;
        // every other key goes through normal dispatch.
        if (!dir(c) && !ok(c) && c != KeyEvent.KEYCODE_MENU && c != KeyEvent.KEYCODE_BACK
                && c != KeyEvent.KEYCODE_PAGE_UP && c != KeyEvent.KEYCODE_PAGE_DOWN
                && c != KeyEvent.KEYCODE_CHANNEL_UP && c != KeyEvent.KEYCODE_CHANNEL_DOWN)
            return super.dispatchKeyEvent(e);
        // Acts only on key down, yet consumes both down and up of handled keys; held direction
        // keys repeat, while other held keys act once.
        if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() <= 0 || dir(c))) {
            if (c == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
            // Menu always reloads; OK does so only when nothing has loaded and no load is running.
            if (c == KeyEvent.KEYCODE_MENU || (all.isEmpty() && ok(c) && !loading)) {
                refresh();
                return true;
            }
            // Until events exist, the remaining keys do nothing.
            if (all.isEmpty())
                return true;
            // On the rail, up and down cycle categories with wraparound (adding size - 1 modulo
            // size steps back, e.g. group 0 of 7 becomes 6), and right or OK moves to the rows
            // unless the category is empty. On the rows, left returns to the rail, and the other
            // keys move pos by -1 for up, +1 for down, -N for page or channel up and +N otherwise,
            // clamped to the list, e.g. pos 3 of 10 paging forward gives 9.
            if (rail) {
                if (c == KeyEvent.KEYCODE_DPAD_UP || c == KeyEvent.KEYCODE_DPAD_DOWN)
                    select((group + (c == KeyEvent.KEYCODE_DPAD_UP ? cats.size() - 1 : 1)) % cats.size());
                else if (c == KeyEvent.KEYCODE_DPAD_RIGHT || ok(c))
                    rail = shown.isEmpty();
            } else if (c == KeyEvent.KEYCODE_DPAD_LEFT)
                rail = true;
            else if (ok(c)) {
                play();
                return true;
            } else if (c != KeyEvent.KEYCODE_DPAD_RIGHT)
                pos = Math.max(0, Math.min(shown.size() - 1, pos + (c == KeyEvent.KEYCODE_DPAD_UP ? -1
                        : c == KeyEvent.KEYCODE_DPAD_DOWN ? 1
                        : c == KeyEvent.KEYCODE_PAGE_UP || c == KeyEvent.KEYCODE_CHANNEL_UP ? -N : N)));
            draw();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("group", group);
        // An empty category saves no path, so the next read falls back to the first event.
        if (!shown.isEmpty())
            state.putString("match", shown.get(pos).path);
    }

    @Override
    protected void onDestroy() {
        // Incrementing epoch makes any pending read return at its next check once the WebView is
        // gone.
        epoch++;
        if (page != null) {
            root.removeView(page);
            page.destroy();
            page = null;
        }
        super.onDestroy();
    }
}
