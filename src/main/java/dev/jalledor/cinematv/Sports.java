/*
 * Turns a full-screen WebView into something a remote can drive: a drawn pointer moves over a
 * space clamped to 6–954 by 6–534, and OK sends a synthetic touch down/up at the pointer. Without
 * the "hindi" extra, the activity browses a fixed set of listing, channel and watch paths on one
 * site and injects tuner.js on watch pages. With it, the activity loads a single embed page, taps
 * the embed's play button once if playback has not started, and injects resume.js to restore and
 * periodically save the playback position in prefs. The foreground flag, set in onResume and
 * cleared in onPause, stops the play probe and the checkpoint loop while the screen is paused.
 */
package dev.jalledor.cinematv;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

public class Sports extends Base {
    WebView web;
    View custom, pointer;
    TextView hint;
    WebChromeClient.CustomViewCallback callback;
    /**
     * The home URL: Back from a watch page returns here, and hindi mode replaces it with the embed
     * URL, so every later list.equals(url) check identifies the page this activity opened.
     */
    String list = "https://tim-streams.com/streams";
    /**
     * Pointer position in the units passed to u(); the start value 480,270 is the midpoint of the
     * clamp ranges used in dispatchKeyEvent.
     */
    int x = 480, y = 270;
    /**
     * exposed latches after the embed is first shown, launchPending means an automatic play tap is
     * still allowed, and foreground mirrors the resumed state.
     */
    boolean exposed, launchPending, foreground;
    String progressKey;
    /**
     * probes caps playProbe at 60 runs, about 12 seconds at 200 ms, and is never reset; generation
     * is bumped on each resume.js injection so sample results from an earlier injection are
     * discarded.
     */
    int probes, generation;
    Runnable hide = () -> {pointer.setVisibility(View.GONE); hint.setVisibility(View.GONE);};
    // Polls the embed until playback starts; if the big play button is centred, taps it once.
    final Runnable playProbe = new Runnable() {
        @Override public void run() {
            // Polling stops once a tap or playback clears launchPending, while paused, after
            // navigation away from the embed, or after 60 runs; probes++ counts every run,
            // including ones where the script returns 0.
            if (!launchPending || !foreground || web == null || !list.equals(web.getUrl()) || probes++ >= 60) return;
            // The script returns 2 when any video is playing or past 0.1 s, 1 when the element at
            // the viewport centre lies inside the big play overlay, and 0 otherwise, including
            // hidden documents and other origins; evaluateJavascript hands results back as JSON
            // text, hence the string comparisons.
            web.evaluateJavascript("(()=>{if(document.hidden||location.origin!=='https://rumble.com'||!document.querySelector('video'))return 0;if([...document.querySelectorAll('video')].some(v=>!v.paused||v.currentTime>.1))return 2;const el=document.elementFromPoint(innerWidth/2,innerHeight/2);return el?.closest('.bigPlayUIInner.ctp')?.querySelector('svg.RumbleSVG-bplay')?1:0})()", value -> {
                // The callback runs asynchronously, so the state is checked again because the
                // activity may have paused or navigated in the meantime.
                if (!launchPending || !foreground || web == null || !list.equals(web.getUrl())) return;
                if ("2".equals(value)) launchPending = false;
                else if ("1".equals(value) && web.hasWindowFocus() && custom == null && web.getWidth() > 0) {
                    launchPending = false; // This touch intentionally reaches the poster's play surface.
                    long time = SystemClock.uptimeMillis();
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        // Both events share one timestamp and hit the WebView's own centre in
                        // pixels, the same point the script tested with elementFromPoint.
                        MotionEvent event = MotionEvent.obtain(time, time, action, web.getWidth() / 2f, web.getHeight() / 2f, 0);
                        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                        web.dispatchTouchEvent(event);
                        event.recycle();
                    }
                } else handler.postDelayed(this, 200);
            });
        }};
    /**
     * Saves the position once per second while a progress key exists and the activity is in front;
     * setupProgress and onResume remove any pending run before posting, so only one loop is ever
     * scheduled.
     */
    final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            if (!foreground || web == null || progressKey == null) return;
            sample();
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String video = getIntent().getStringExtra("video");
        // Only "v" plus six lowercase letters or digits is accepted before the id is spliced into
        // the embed path; anything else falls back to the fixed default.
        if (video == null || !video.matches("v[a-z0-9]{6}")) video = "v7e5c6e";
        String target = "/embed/" + video + "/";
        boolean hindi = getIntent().getBooleanExtra("hindi", false);
        // Only hindi mode auto-taps play and keeps progress; outside it progressKey stays null,
        // which turns sample, setupProgress and checkpoint into no-ops.
        launchPending = hindi;
        if (hindi) progressKey = "hindi.position." + video;
        String route = getIntent().getStringExtra("channel");
        // A channel route is taken only if it matches the channel pattern that
        // shouldOverrideUrlLoading allows, so the home page can always be reloaded.
        if (route != null && route.matches("/channel/[A-Za-z0-9_-]+/?")) list = "https://tim-streams.com" + route;
        // Creating a WebView throws when no WebView provider is installed, so Throwable is caught
        // and the activity ends.
        try { web = new WebView(this); } catch (Throwable missing) {
            toast("Android System WebView is required"); finish(); return;
        }
        root.addView(web, -1, -1);
        web.setBackgroundColor(bg);
        pointer = put(new View(this), 0, 0, 16, 16);
        pointer.setBackground(shape(0xdd8b50f6, 9, white)); pointer.setElevation(u(5));
        hint = label(hindi ? "Hindi audio      \u2022      Arrows    Move      \u2022      OK    Select      \u2022      Menu    Reload" :
                "TimStreams    \u2022    Arrows move    OK selects    Hold \u2191 \u2193 at edge to scroll    Menu reloads    Back exits",
                42, 457, 876, 50, 15, white, true);
        hint.setGravity(Gravity.CENTER); hint.setBackground(shape(0xee181724, 12, 0));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Swallow download requests instead of handing them to Android.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Returning true cancels the load, and this check comes first, so non-https URLs
                // are blocked for subframes too.
                if (!"https".equals(url.getScheme())) return true; // Never hand app/file/market schemes to Android.
                // Subframe https loads always proceed, which lets players embedded in an allowed
                // page load.
                if (!request.isForMainFrame()) return false;
                // In hindi mode the main frame may only show the exact embed path; the query
                // string is not compared, so the autoplay URL passes.
                if (hindi) return !("rumble.com".equals(url.getHost()) && target.equals(url.getPath()));
                String path = url.getPath();
                // For example /watch/abc and /channel/x_1 pass, but /watch/a/b or any other host
                // is cancelled.
                return !("tim-streams.com".equals(url.getHost())
                        && path.matches("/(streams/?|live-tv/?|channel/[A-Za-z0-9_-]+/?|watch/[^/]+/?)"));
            }
            // This also fires on in-page history changes, so a watch page reached by script still
            // gets tuner.js.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {expand(view,url);}
            @Override public void onPageCommitVisible(WebView view, String url) {if(hindi) showEmbed(view,url);}
            @Override public void onPageFinished(WebView view, String url) {
                // showEmbed runs before setupProgress, so the probe is scheduled before resume.js
                // is injected.
                if (hindi) {showEmbed(view,url); monitor(view,false); setupProgress(view,url);}
                expand(view,url);
                // Returning to the home page brings the pointer and hint back.
                if (list.equals(url)) reveal(true);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a main-frame failure ends the loading
                // state and asks for a retry.
                if (request.isForMainFrame()) {
                    loaded();
                    toast("Player unavailable. Press Menu to retry.");
                }
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the crash is handled; the dead view must be removed
                // and destroyed, and web = null makes key handling fall through to the default.
                root.removeView(view); view.destroy(); web = null; finish(); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback customCallback) {
                // Only one fullscreen view is kept; a second request is declined at once.
                if (custom != null) { customCallback.onCustomViewHidden(); return; }
                custom = view; callback = customCallback; root.addView(custom, -1, -1);
                hide.run(); immersive();
            }
            @Override public void onHideCustomView() {closeVideo();}
        });
        if (hindi) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            loading(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Doraemon", "HINDI AUDIO");
            // list is switched to the full embed URL before loading, so the callbacks'
            // list.equals(url) checks match this page.
            list = "https://rumble.com" + target + "?pub=4qaqk8&autoplay=1"; web.loadUrl(list);
        } else web.loadUrl(list);
        // In hindi mode the pointer and hint stay hidden until a direction or OK key is pressed.
        if (!hindi) reveal(true);
    }

    void showEmbed(WebView page, String url) {
        // Both onPageCommitVisible and onPageFinished call this; other URLs, an old WebView or a
        // paused activity are ignored.
        if (!list.equals(url) || !foreground || web != page) return;
        // The latch makes loaded() run once per activity, however many commits arrive.
        if (!exposed) {exposed = true; loaded();}
        // Removing first means repeated calls reschedule the probe instead of starting a second
        // one.
        handler.removeCallbacks(playProbe);
        if (launchPending) handler.postDelayed(playProbe, 100);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A real touch on the visible embed cancels the automatic tap so the probe cannot tap on
        // top of it; synthetic taps are sent to the views directly and do not pass through here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && exposed) launchPending = false;
        return super.dispatchTouchEvent(event);
    }

    /** Stores the playback position reported by window.styloProgress() under progressKey. */
    void sample() {
        if (web == null || progressKey == null) return;
        // The generation is captured now; a result that arrives after another injection is
        // dropped.
        int generation = this.generation;
        web.evaluateJavascript("typeof window.styloProgress==='function'?window.styloProgress():-1", value -> {
            if (generation != this.generation) return;
            try {
                // A non-integer result, such as a string or null, throws and is ignored; -1 means
                // the progress function is absent.
                int seconds = Integer.parseInt(value), existing = prefs.getInt(progressKey, 0);
                // -2 triggers the resume notice; for example a saved 754 shows "Resumed at 12:34".
                if (seconds == -2 && existing > 0 && foreground) toast(String.format(Locale.US, "Resumed at %d:%02d", existing / 60, existing % 60));
                // Negative values are never stored, and an unchanged value skips the write.
                if (seconds < 0 || seconds == existing) return;
                // Zero removes the key, so the next start reads the default 0 rather than a stored
                // one.
                if (seconds == 0) prefs.edit().remove(progressKey).apply();
                else prefs.edit().putInt(progressKey, seconds).apply();
            } catch (NumberFormatException ignored) {}
        });
    }

    /** Injects resume.js with the saved position and the episode's expected length. */
    void setupProgress(WebView page, String url) {
        if (progressKey == null || !url.equals(list)) return;
        // Bumping here invalidates sample callbacks that were started against the previous script.
        generation++;
        // Expected length in seconds, parsed from the last word of the episode's duration text.
        int duration = 0;
        // The matching episode row holds the id in column 3 and the duration text in column 2; its
        // last word is read as colon-separated units, e.g. "Part 2 22:05" gives 22*60+5 = 1325,
        // and no match leaves 0.
        for (String[] episode : Dubs.episodes) if (progressKey.equals("hindi.position." + episode[3]))
            for (String unit : episode[2].substring(episode[2].lastIndexOf(' ') + 1).split(":")) duration = duration * 60 + Integer.parseInt(unit);
        try {
            // The placeholders are replaced as plain text with the stored start position and the
            // computed length.
            String script = new String(Catalog.bytes(getAssets().open("resume.js"), 12_000), "UTF-8")
                    .replace("START_TIME", Integer.toString(prefs.getInt(progressKey, 0)))
                    .replace("EXPECTED_LENGTH", Integer.toString(duration));
            page.evaluateJavascript(script, null);
            // The checkpoint loop is restarted for the new page; if reading the asset fails,
            // nothing is injected and no loop starts.
            handler.removeCallbacks(checkpoint);
            if (foreground) handler.post(checkpoint);
        } catch (IOException ignored) {}
    }

    void reveal(boolean announce) {
        // Cancelling the pending hide gives the pointer the full new delay; the -8 offset centres
        // the 16-unit pointer on x,y.
        handler.removeCallbacks(hide); pointer.bringToFront();
        pointer.setVisibility(View.VISIBLE); pointer.setX(u(x - 8)); pointer.setY(u(y - 8));
        hint.setVisibility(announce ? View.VISIBLE : View.GONE); hint.bringToFront();
        // With the hint shown everything stays 4.5 s, a plain pointer move 2.5 s.
        handler.postDelayed(hide, announce ? 4500 : 2500);
    }

    void tap() {
        // Taps go to the fullscreen video view when one is shown, otherwise to the WebView; action
        // 0 is DOWN and 1 is UP, the up stamped one millisecond later.
        View target = custom != null ? custom : web; long time = SystemClock.uptimeMillis();
        for (int action = 0; action <= 1; action++) {
            MotionEvent event = MotionEvent.obtain(time, time + action, action, u(x), u(y), 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            target.dispatchTouchEvent(event); event.recycle();
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // After a render crash web is null and keys get default handling.
        if (web == null) return super.dispatchKeyEvent(event);
        if (dir(key)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Steps are 14 units per press and 38 once a key has repeated more than 4 times;
                // for example y=10 with Up gives nextY=-4.
                int held = event.getRepeatCount() > 4 ? 38 : 14, nextY = y + (key==KeyEvent.KEYCODE_DPAD_UP ? -held : key==KeyEvent.KEYCODE_DPAD_DOWN ? held : 0);
                // Pushing the pointer past the top or bottom edge scrolls the page instead.
                if (custom == null && (nextY < 6 || nextY > 534))
                    web.scrollBy(0, u(nextY<6 ? -60 : 60));
                // Continuing that example, the page scrolls up and y clamps to 6, so the pointer
                // stays on screen while the page moves.
                y = Math.max(6, Math.min(534, nextY));
                x = Math.max(6, Math.min(954, x + (key==KeyEvent.KEYCODE_DPAD_LEFT ? -held : key==KeyEvent.KEYCODE_DPAD_RIGHT ? held : 0)));
                reveal(false);
            }
            // Direction keys are consumed on both down and up so the WebView never moves its own
            // focus.
            return true;
        }
        if (ok(key) || key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Actions fire on key up with down consumed; Menu saves the position before reloading,
            // and Back first closes a fullscreen video, then leaves a watch page for the home
            // page, and only then ends the activity.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (ok(key)) {
                    // A manual OK cancels the automatic play tap.
                    launchPending = false;
                    reveal(false);
                    tap();
                } else if (key == KeyEvent.KEYCODE_MENU) {sample(); web.reload();}
                else if (key == KeyEvent.KEYCODE_PAGE_UP || key==KeyEvent.KEYCODE_PAGE_DOWN) web.scrollBy(0, u(key==KeyEvent.KEYCODE_PAGE_UP ? -400 : 400));
                else if (custom != null) closeVideo();
                else if (web.getUrl() != null && web.getUrl().contains("/watch/")) web.loadUrl(list);
                else finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** On watch pages, keeps the screen on and injects tuner.js. */
    void expand(WebView page, String url) {
        // Only watch pages on the listing site are handled.
        if (url == null || !url.startsWith("https://tim-streams.com/watch/")) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { page.evaluateJavascript(new String(Catalog.bytes(getAssets().open("tuner.js"), 50_000), "UTF-8"), null); }
        catch (Exception ignored) {}
        // The pointer and hint are hidden at once rather than after their delay.
        hide.run();
    }

    void closeVideo() {
        if (custom == null) return;
        // custom is cleared before the callback so a new fullscreen request made during it is
        // accepted.
        root.removeView(custom); custom = null; callback.onCustomViewHidden(); immersive();
    }

    @Override protected void onPause() {
        // foreground is cleared first so pending probes stop and the final sample shows no resume
        // notice.
        foreground = false; handler.removeCallbacks(playProbe); handler.removeCallbacks(checkpoint); sample();
        if (web != null) {
            // WebView's onPause does not pause media, so pause the videos directly.
            web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); foreground = true; handler.removeCallbacks(checkpoint);
        if (progressKey != null) handler.post(checkpoint);
        // A page that finished loading before the pause fires no new events, so showEmbed is
        // called directly to restart the play probe.
        if (web != null) { web.onResume(); if (progressKey != null && web.getProgress() == 100) showEmbed(web, web.getUrl()); }
    }
    /**
     * The fullscreen view is released before the WebView that owns it is destroyed.
     */
    @Override protected void onDestroy() {closeVideo(); if(web!=null){root.removeView(web); web.destroy(); web=null;} super.onDestroy();}
}
