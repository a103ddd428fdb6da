/*
 * Plays one channel from the path and name lists passed in the intent, and the remote steps
 * through the list with wraparound. tune resets the WebView to a blank page and shows a loading
 * card; 260 ms later load opens the channel, onPageFinished injects tuner.js, and check polls
 * window.styloPlaying every 650 ms until it is true, while a 32-second timer calls fail. epoch
 * rises at every tune and on destroy, and each async callback carries the epoch it began with, so
 * results for an earlier channel are dropped. The current index is returned as the activity
 * result.
 */
package dev.jalledor.cinematv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;

public class Tuner extends Base {
    ArrayList<String> paths, names; TextView waiting, banner; WebView web; String script;
    /**
     * tuning is true from tune until playback starts or fail runs; OK retries only when it is
     * false and the failure card is shown.
     */
    int index, epoch; boolean tuning;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        paths = getIntent().getStringArrayListExtra("paths");
        names = getIntent().getStringArrayListExtra("names");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The script is read once and reused for every channel; if reading it or creating the
            // WebView fails, the activity ends.
            script = new String(Catalog.bytes(getAssets().open("tuner.js"), 50_000), "UTF-8");
            web = new WebView(this);
        } catch (Exception e) {toast("Player unavailable"); finish(); return;}
        root.addView(web, -1, -1); web.setBackgroundColor(Color.BLACK);
        waiting = label("", 0, 0, 960, 540, 25, purple, true); waiting.setGravity(Gravity.CENTER); waiting.setMaxLines(2); waiting.setBackgroundColor(bg);
        banner = label("", 39, 447, 610, 57, 18, white, true);
        banner.setBackground(shape(0xed1e1b2c, 13, 0)); banner.setPadding(u(18), 0, u(18), 0);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setSupportMultipleWindows(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setDownloadListener((url, agent, disposition, mime, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // loadUrl calls do not reach this method, so every main-frame navigation the page
                // starts is cancelled and the WebView stays on the tuned path.
                return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
            }
            @Override public void onPageFinished(WebView view, String url) {
                // about:blank and any redirected URL are ignored; only the exact tuned URL gets
                // the script.
                if (!url.equals("https://tim-streams.com" + paths.get(index))) return;
                monitor(view, true); int token = epoch;
                // Inject the tuner script, then poll until playback starts.
                view.evaluateJavascript(script, result -> check(token));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame error on the current path ends the tune early.
                if (request.isForMainFrame() && request.getUrl().getPath().equals(paths.get(index))) fail();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true marks the crash as handled; web = null makes load and check stop.
                root.removeView(view); web = null; view.destroy(); finish(); return true;
            }
        });
        tune(getIntent().getIntExtra("index", 0));
    }

    void tune(int requested) {
        // The index wraps around: with 5 paths, requested -1 becomes 4 and 5 becomes 0.
        epoch++; tuning = true; index = (requested + paths.size()) % paths.size();
        // The result is updated on every tune, so the caller sees the last channel however the
        // activity ends.
        setResult(RESULT_OK, new Intent().putExtra("index", index));
        // The blank page stops the previous channel's playback during the delay before the next
        // load.
        web.stopLoading(); web.loadUrl("about:blank");
        waiting.setVisibility(View.GONE); banner.setVisibility(View.GONE);
        loading(names.get(index), getIntent().getBooleanExtra("sports", false) ? "SPORTS" : "LIVE TV    /    " + (index + 1));
        // Removing the pending load means rapid presses load only the last channel chosen.
        handler.removeCallbacks(load); handler.postDelayed(load, 260);
    }

    final Runnable load = () -> {
        if (web == null) return;
        web.loadUrl("https://tim-streams.com" + paths.get(index));
        int token = epoch;
        // Gives up if still tuning after 32 seconds, unless another tune has started since.
        handler.postDelayed(() -> {if (tuning && token == epoch) fail();}, 32_000);
    };

    void check(int token) {
        // Stale tokens, a destroyed WebView or a finishing activity end the polling chain, both
        // here and again when the result arrives.
        if (token != epoch || web == null || isFinishing()) return;
        web.evaluateJavascript("!!window.styloPlaying", result -> {
            if (token != epoch || web == null || isFinishing()) return;
            if ("true".equals(result)) {
                tuning = false; loaded(); waiting.setVisibility(View.GONE); showInfo();
            } else handler.postDelayed(() -> check(token), 650);
        });
    }

    /**
     * Clearing tuning lets OK retry the same channel.
     */
    void fail() {loaded(); waiting.setText("Waiting for " + names.get(index) + "\u2026\nOK  Retry     \u2191 \u2193  Channels     Back  Guide"); waiting.setVisibility(View.VISIBLE); tuning = false;}
    /**
     * Removing the pending fade restarts the 2.8-second display on each call.
     */
    void showInfo() {handler.removeCallbacks(fade); banner.setText("\u25cf    " + names.get(index)); banner.setVisibility(View.VISIBLE); enter(banner, 14); handler.postDelayed(fade, 2800);}
    final Runnable fade = () -> banner.setVisibility(View.GONE);

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // These keys raise the index in tune, and the next set lowers it.
        boolean up = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT;
        boolean down = key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_PAGE_DOWN || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if (!up && !down && !ok(key) && key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_MENU && key != KeyEvent.KEYCODE_MEDIA_STOP && key != KeyEvent.KEYCODE_INFO)
            return super.dispatchKeyEvent(event);
        // Holding a channel key retunes on the first press and every sixth repeat; other keys
        // ignore repeats, and all handled keys are consumed on key up as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN && web != null && (event.getRepeatCount() == 0 || (up||down) && event.getRepeatCount() % 6 == 0)) {
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MEDIA_STOP) finish();
            else if (up || down) tune(index + (up ? 1 : -1));
            else if (key == KeyEvent.KEYCODE_MENU || !tuning && waiting.getVisibility() == View.VISIBLE) tune(index);
            else showInfo();
        }
        return true;
    }

    @Override protected void onStop() {
        super.onStop(); if (!isFinishing()) finish(); // Finish once no longer visible.
    }
    @Override protected void onDestroy() {
        // The bump makes pending check callbacks and the timeout see a stale token.
        epoch++; if (web != null) {root.removeView(web); web.destroy(); web = null;} super.onDestroy();
    }
}
