/*
 * Shows live channels as a 4×4 grid of 16 tiles per page, filtered by a category tab and a search
 * text. The channel list comes first from the bundled guide.json; if that yields nothing, an
 * off-screen WebView loads the guide page and read() polls it with JavaScript for channel links.
 * filter() rebuilds results from channels, types, cat and query, resets pos and calls draw(),
 * which repaints the tiles and info line and moves focus. dispatchKeyEvent moves the selection
 * between three focus zones. OK passes the result list to Tuner, and the index it returns restores
 * the selection.
 */
package dev.jalledor.cinematv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveTV extends Base {

    /**
     * Page loaded by refresh() and scraped by read(); it is never shown, because the WebView is
     * laid out at 1×1.
     */
    static final String source = "https://tim-streams.com/live-tv";
    WebView page;
    TextView count, search, info;
    String query = "";
    /**
     * Tile i shows results index pos / 16 * 16 + i, so the grid always shows the page that
     * contains pos.
     */
    TextView[] cells = new TextView[16];
    /**
     * Maps channel path to display name in insertion order, which fixes the order of results;
     * read() replaces it whole when a scrape succeeds.
     */
    LinkedHashMap<String, String> channels = new LinkedHashMap<>();
    ArrayList<String> results = new ArrayList<>();
    /**
     * pos indexes results and cat indexes groups, with 0 meaning no type filter. refresh, play and
     * onDestroy bump epoch, so a pending read() chain with an older request number stops.
     */
    int pos, zone, cat, epoch;
    /**
     * Entries after "All" must equal the type strings from guide.json or the scrape exactly,
     * because filter() compares them with equals.
     */
    String[] groups = {"All", "Sports", "Entertainment", "Cartoons", "Movies", "News"};
    TextView[] tabs = new TextView[groups.length];
    Map<String, String> types = new HashMap<>();
    /**
     * No sizeOf override, so this holds up to 48 bitmaps keyed by channel path, three full pages
     * of tiles.
     */
    LruCache<String, Bitmap> cache = new LruCache<>(48);

    void logo(TextView tile, String path) {
        // The tag records which path the tile already shows, so draw() can call this on every
        // repaint without reloading or redrawing the icon.
        if (path.equals(tile.getTag())) return;
        tile.setTag(path);
        Bitmap bitmap = cache.get(path);
        // substring(9) drops the nine-character "/channel/" prefix, so "/channel/abc" loads
        // "logos/abc.png". A missing asset or a failed decode leaves bitmap null and falls
        // through to the generated badge.
        if (bitmap == null) try (InputStream is = getAssets().open("logos/" + path.substring(9) + ".png")) {
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) cache.put(path, bitmap);
        } catch (Exception ignored) {}
        Drawable icon;
        if (bitmap != null) {
            icon = new BitmapDrawable(getResources(), bitmap);
            // Uses the smaller of the two scale factors so the logo fits the box and keeps its
            // aspect ratio. For a 200×100 logo in a 116×80 pixel box, min(0.58, 0.8) = 0.58 gives
            // bounds of 116×58.
            float ratio = Math.min((float) u(58) / bitmap.getWidth(), (float) u(40) / bitmap.getHeight());
            icon.setBounds(0, 0, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio));
        } else {
            // No bundled logo: draw a coloured badge with the channel's initials
            String name = channels.get(path);
            // Keeps only capitals and digits, so "Star Sports 1" becomes "SS1". A name with no
            // capitals or digits gives an empty label on a plain coloured badge.
            String letters = name.replaceAll("[^A-Z0-9]", "");
            String label = letters.substring(0, Math.min(3, letters.length()));
            bitmap = Bitmap.createBitmap(120, 78, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A negative hashCode gives a negative remainder, so Math.abs keeps the hue in 0..359;
            // the same name always gets the same colour.
            paint.setColor(Color.HSVToColor(new float[]{Math.abs(name.hashCode() % 360), .64f, .57f}));
            canvas.drawRoundRect(0, 0, 120, 78, 16, 16, paint);
            paint.setColor(white);
            paint.setTextSize(36);
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, 60, 52, paint);
            // On a later cache hit this badge goes through the aspect-fit branch above rather than
            // these fixed bounds.
            cache.put(path, bitmap);
            icon = new BitmapDrawable(getResources(), bitmap);
            icon.setBounds(0, 0, u(61), u(40));
        }
        tile.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Changing category also clears the search, and filter() sends the selection back to the first
     * result.
     */
    void choose(int group) {
        cat = group;
        query = "";
        filter();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        header();
        // Any Throwable while creating the WebView ends the activity with a message, before
        // anything uses page.
        try {
            page = new WebView(this);
        } catch (Throwable e) {
            toast("Android System WebView required");
            finish();
            return;
        }
        // Kept tiny and unfocusable so the guide page loads without being seen or taking D-pad
        // focus.
        root.addView(page, 1, 1);
        page.setFocusable(false);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                // Returning true cancels the navigation. Loads started by loadUrl don't pass
                // through here, so this blocks only page-triggered main-frame navigations and
                // non-https subframe requests.
                return r.isForMainFrame() || !"https".equals(r.getUrl().getScheme());
            }

            @Override
            public boolean onRenderProcessGone(WebView w, RenderProcessGoneDetail d) {
                root.removeView(w);
                w.destroy();
                page = null;
                finish();
                return true;
            }
        });

        label("Live TV", 42, 18, 185, 54, 32, white, true);
        count = label("", 180, 24, 390, 44, 15, purple, true);
        search = button("Search channels", 688, 24, 226, 42, this::find);
        for (int group = 0; group < groups.length; group++) {
            int value = group;
            // Copied into a final local, because the lambda can't capture the changing loop
            // variable.
            tabs[group] = button(groups[group], 44 + group * 146, 82, 136, 36, () -> choose(value));
        }
        info = label("", 44, 122, 870, 28, 14, muted, false);
        for (int cell = 0; cell < 16; cell++) {
            int slot = cell;
            // Places tiles in 4 columns 221 apart and rows 81 apart. A click plays the tile on the
            // current page: with pos 37 the page starts at 32, so slot 5 plays index 37.
            cells[cell] = button("", 44 + cell % 4 * 221, 157 + cell / 4 * 81, 207, 67, () -> play(pos / 16 * 16 + slot));
            cells[cell].setMaxLines(2);
            cells[cell].setVisibility(View.INVISIBLE);
            cells[cell].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            cells[cell].setTextSize(TypedValue.COMPLEX_UNIT_PX, u(13));
            cells[cell].setCompoundDrawablePadding(u(10));
            cells[cell].setPadding(u(10), 0, u(8), 0);
        }
        label("↑    Categories       •       OK    Watch       •       Page ±    Skip 16       •       Menu    Refresh",
                44, 486, 884, 32, 14, muted, false);
        // Expects an object keyed by channel path, each value an array of [name, type]. Errors are
        // swallowed, and entries read before a failure stay in channels.
        try (InputStream is = getAssets().open("guide.json")) {
            JSONObject guide = new JSONObject(new String(Catalog.bytes(is, 200_000), "UTF-8"));
            for (Iterator<String> ids = guide.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONArray item = guide.getJSONArray(id);
                channels.put(id, item.getString(0));
                types.put(id, item.getString(1));
            }
        } catch (Exception ignored) {}
        if (channels.isEmpty()) refresh();
        else {
            // On restore, cat and query are reapplied, which resets pos to 0. The saved pos is
            // then clamped to the new list: 20 results and a saved 30 give 19, and no results give
            // 0.
            filter();
            if (state != null) {
                cat = state.getInt("cat");
                query = state.getString("query", "");
                filter();
                pos = Math.max(0, Math.min(results.size() - 1, state.getInt("pos")));
                draw();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only these three values are restored in onCreate, and only when the bundled guide
        // loaded.
        state.putInt("pos", pos);
        state.putInt("cat", cat);
        state.putString("query", query);
    }

    void refresh() {
        // The new request number makes any older poll chain stop at its epoch check; the first
        // poll waits 750 ms for the page to load.
        int request = ++epoch;
        info.setText("Loading the TimStreams channel guide…");
        page.loadUrl(source);
        handler.postDelayed(() -> read(request, 0), 750);
    }

    // Polls the loaded guide page for channel links until some are found or attempts run out
    void read(int request, int attempt) {
        if (request != epoch || page == null || isFinishing()) return;
        // Collects up to 1000 same-origin links whose path starts with /channel/, each as [path,
        // first text line, part before "/" of the second-to-last line]. The text
        // "Name\nSports/HD\nLive" gives name "Name" and type "Sports". The result arrives
        // JSON-encoded.
        page.evaluateJavascript("Array.from(document.querySelectorAll('a[href]'))" + ".filter(a=>a.origin===location.origin&&a.pathname.startsWith('/channel/'))" + ".slice(0,1000).map(a=>[a.pathname,a.innerText.trim().split('\\n')[0],a.innerText.trim().split('\\n').slice(-2)[0].split('/')[0]])", value -> {
            // Checked again because the callback runs later, after a refresh, play or destroy may
            // have happened.
            if (request != epoch || page == null) return;
            LinkedHashMap<String, String> found = new LinkedHashMap<>();
            try {
                JSONArray array = new JSONArray(value);
                for (int index = 0; index < array.length(); index++) {
                    JSONArray entry = array.getJSONArray(index);
                    String href = entry.getString(0), name = entry.getString(1).trim();
                    // Allows one path segment with an optional trailing slash. A repeated href
                    // keeps its first position in the map but takes the last name.
                    if (href.matches("/channel/[A-Za-z0-9_-]+/?") && !name.isEmpty()) {
                        found.put(href, name);
                        // A link without a third field keeps the type already known for that path.
                        types.put(href, entry.optString(2, types.get(href)));
                    }
                }
            } catch (Exception ignored) {}
            // Without results it retries every 800 ms while attempt is below 30: 31 polls over
            // about 24.75 s, counting the first 750 ms wait.
            if (!found.isEmpty()) {
                channels = found;
                filter();
            } else if (attempt < 30) handler.postDelayed(() -> read(request, attempt + 1), 800);
            else info.setText("Guide unavailable. Press Menu to retry.");
        });
    }

    void filter() {
        results.clear();
        for (String path : channels.keySet()) {
            // Match is a case-insensitive substring match, and an empty query matches everything.
            // A path with no type never equals a group, so it shows only under All.
            if ((cat == 0 || groups[cat].equals(types.get(path))) && channels.get(path).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                results.add(path);
        }
        pos = 0;
        // With nothing to show, focus moves to the search button.
        zone = results.isEmpty() ? 2 : 0;
        draw();
    }

    void draw() {
        search.setText(query.isEmpty() ? "Search channels" : "Search   /   " + query);
        count.setText(results.size() + " channels");
        // The position is 1-based: pos 4 of 20 results shows "5 / 20".
        info.setText(results.isEmpty() ? "No channels found. Try another search." : channels.get(results.get(pos)) + "     /     " + types.get(results.get(pos)) + "      •      " + (pos + 1) + " / " + results.size());
        for (int cell = 0; cell < 16; cell++) {
            int channel = pos / 16 * 16 + cell;
            // Tiles past the end become INVISIBLE, not GONE, so the grid keeps its layout.
            cells[cell].setVisibility(channel < results.size() ? View.VISIBLE : View.INVISIBLE);
            if (channel < results.size()) {
                cells[cell].setText(channels.get(results.get(channel)));
                logo(cells[cell], results.get(channel));
            }
        }
        // zone 2 = search button, 1 = category tabs, 0 = channel grid
        (zone == 2 ? search : zone == 1 ? tabs[cat] : cells[pos % 16]).requestFocus();
        for (int group = 0; group < tabs.length; group++) {
            // The focused tab is skipped so its focus styling isn't overwritten; the selected
            // category gets its own colours.
            if (tabs[group].isFocused()) continue;
            tabs[group].setBackground(shape(group == cat ? 0xFF41375A : 0x28000000, 18, group == cat ? purple : 0));
        }
    }

    void play(int index) {
        if (index >= results.size()) return;
        ArrayList<String> names = new ArrayList<>();
        for (String path : results) names.add(channels.get(path));
        // Bumping epoch and blanking the page stop any guide polling and page activity while
        // playback runs.
        epoch++;
        page.stopLoading();
        page.loadUrl("about:blank");
        // paths and names are in the same order, so names[i] belongs to paths[i]. Request code 9
        // is matched in onActivityResult.
        startActivityForResult(new Intent(this, Tuner.class).putStringArrayListExtra("paths", results).putStringArrayListExtra("names", names).putExtra("index", index), 9);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 9 && result == RESULT_OK && data != null && !results.isEmpty()) {
            // A missing index extra keeps pos, and a larger index is clamped to the last result.
            pos = Math.min(results.size() - 1, data.getIntExtra("index", pos));
            zone = 0;
            draw();
        }
    }

    void find() {
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(query);
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // A search always resets the category to All, and filter() then restarts at the first
        // result.
        Runnable apply = () -> {
            query = input.getText().toString().trim();
            cat = 0;
            filter();
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search channels")
                .setView(input)
                .setPositiveButton("Search", (d, w) -> apply.run())
                .setNegativeButton("Cancel", null)
                .create();

        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard action dismisses the dialog itself, since only the positive button
                // closes it automatically.
                dialog.dismiss();
                apply.run();
                return true;
            }
            return false;
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        styleDialog(dialog, input);
        input.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Keys outside this set get default handling.
        if (!dir(code) && !ok(code) && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_SEARCH && code != KeyEvent.KEYCODE_PAGE_UP && code != KeyEvent.KEYCODE_PAGE_DOWN && code != KeyEvent.KEYCODE_CHANNEL_UP && code != KeyEvent.KEYCODE_CHANNEL_DOWN)
            return super.dispatchKeyEvent(event);
        // Only key-down events act, and repeats act only for direction keys: holding the D-pad
        // scrolls, but holding OK doesn't replay. Other events of these keys are consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0 && !dir(code)) return true;
        // Back steps outward: it clears a search first, then returns focus to the grid, then
        // closes.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (!query.isEmpty()) {
                query = "";
                filter();
            } else if (zone != 0 && !results.isEmpty()) {
                zone = 0;
                draw();
            } else finish();
        } else if (code == KeyEvent.KEYCODE_MENU) refresh();
        else if (code == KeyEvent.KEYCODE_SEARCH || ok(code) && zone == 2) find();
        else if (zone == 2) {
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                zone = 1;
                draw();
            }
        } else if (zone == 1) {
            // In the tabs, Up goes to search and Left/Right cycle categories. Down or OK reach the
            // grid only when there are results.
            if (code == KeyEvent.KEYCODE_DPAD_UP) zone = 2;
            else if (!ok(code) && code != KeyEvent.KEYCODE_DPAD_DOWN || results.isEmpty()) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Adding 5 modulo 6 steps back one, so Left from All (0) wraps to News (5).
                    // choose() resets zone through filter(), so the next line keeps focus on the
                    // tabs.
                    choose((cat + (code == KeyEvent.KEYCODE_DPAD_LEFT ? 5 : 1)) % groups.length);
                    zone = 1;
                }
            } else zone = 0;
            draw();
        } else if (ok(code)) play(pos);
        else if (!results.isEmpty()) {
            // Up from the first row of the first page moves focus to the tabs.
            if (code == KeyEvent.KEYCODE_DPAD_UP && pos < 4) zone = 1;
            else {
                int last = results.size() - 1;
                // Up and Down move a row of 4, Left and Right move one, and Page/Channel keys move
                // 16. The result is clamped: with 10 results, Down from 8 lands on 9.
                int step = code == KeyEvent.KEYCODE_DPAD_UP ? -4 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 4 : code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_CHANNEL_UP ? -16 : 16;
                pos = Math.max(0, Math.min(last, pos + step));
            }
            draw();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops any pending poll; page may already be null after a renderer crash.
        epoch++;
        if (page != null) {
            root.removeView(page);
            page.destroy();
            page = null;
        }
        super.onDestroy();
    }
}
