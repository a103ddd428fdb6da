/*
 * Plays one video page full screen in a WebView and drives it with a TV remote. Intent extras
 * supply url, the key for the saved position and a title; load fetches the page, a main-frame
 * error sets failed, and onPageFinished shows the control hint. Remote keys are turned into
 * JavaScript against the page's video by command, passed straight to the page in manual mode, or
 * used to open an options menu whose choices finish with a result (next, previous or switch) for
 * the calling screen. While resumed, save records the playback position every six seconds, and
 * active stops async callbacks from acting after a pause.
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

public class Player extends Base {

    WebView web;
    /**
     * The page's fullscreen view and its callback while one is showing; custom is null when none
     * is.
     */
    View custom;
    WebChromeClient.CustomViewCallback exit;
    TextView hud;
    String url, key, name;
    /**
     * manual sends keys straight to the page; failed marks a failed main-frame load, so OK
     * reloads; active is true between onResume and onPause and is checked by async callbacks.
     */
    boolean manual, failed, active;

    Runnable hide = () -> hud.setVisibility(View.GONE);
    /**
     * Reschedules itself every 6 s; onResume starts the chain and onPause cancels it.
     */
    Runnable save = new Runnable() {
        @Override
        public void run() {
            record();
            handler.postDelayed(this, 6000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        url = getIntent().getStringExtra("url");
        // Saved positions live in prefs under this prefixed key.
        key = "time." + getIntent().getStringExtra("key");
        name = getIntent().getStringExtra("name");
        root.setBackgroundColor(Color.BLACK);
        // Creating a WebView throws when no usable system WebView is installed, so the screen
        // closes with a message instead of crashing.
        try {
            web = new WebView(this);
        } catch (Throwable e) {
            toast("Install or update Android System WebView to play videos.");
            finish();
            return;
        }
        root.addView(web, -1, -1);
        web.setBackgroundColor(Color.BLACK);

        hud = label("", 42, 422, 876, 83, 17, white, true);
        hud.setMaxLines(2);
        hud.setGravity(Gravity.CENTER);
        hud.setBackground(shape(0xEE181724, 15, 0));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(true);
        // Lets the page start video without a tap, since input comes from the remote.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Download requests are ignored.
        web.setDownloadListener((url, user, disposition, type, size) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Returning true cancels main-frame navigations the page starts itself and any
                // non-https subframe request; load's own loadUrl is not routed through here.
                return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures mark the source as failed; a broken subresource does
                // not.
                if (request.isForMainFrame())
                    error();
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame())
                    error();
            }

            @Override
            public void onPageFinished(WebView v, String page) {
                // After an error the failure message stays instead of the hint.
                if (failed)
                    return;
                loaded();
                monitor(v, false);
                help();
                // For this one host, after 18 s it checks whether any video has advanced. The
                // expression is false with no video or a currentTime of 0, and a hint then points
                // to the options.
                if (url.startsWith("https://www.vidy.st/"))
                    handler.postDelayed(() -> {
                        if (!active || web == null || failed)
                            return;
                        web.evaluateJavascript("!!document.querySelector('video')?.currentTime", value -> {
                            if ("false".equals(value) && active)
                                show("Still loading…   Press ↓ for options or switch player");
                        });
                    }, 18000);
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The dead WebView is detached, destroyed and nulled, and the screen closes;
                // returning true keeps the app process alive.
                root.removeView(v);
                web = null;
                v.destroy();
                toast("Player closed. Try another source.");
                finish();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View video, CustomViewCallback callback) {
                // Only one fullscreen view at a time is allowed; a second request is dismissed at
                // once.
                if (custom != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                custom = video;
                exit = callback;
                root.addView(video, -1, -1);
                video.requestFocus();
                immersive();
                help();
            }

            @Override
            public void onHideCustomView() {
                closeCustom();
            }
        });
        web.requestFocus();
        load();
    }

    void show(String text) {
        // Cancels the previous hide so each message gets the full 3.8 s; a failure message stays
        // until replaced.
        handler.removeCallbacks(hide);
        hud.setText(text);
        hud.bringToFront();
        hud.setVisibility(View.VISIBLE);
        if (!failed)
            handler.postDelayed(hide, 3800);
    }

    void help() {
        show(manual ? "Player controls   •   ↑↓←→ Move     OK Select     Back Exit controls"
                : name + "\n←  10s     OK  Play / pause     10s  →       ↓  Options       Back  Close");
    }

    void load() {
        manual = false;
        failed = false;
        loading(name, "CINEMA TV");
        // Clears manual and failed so a reload starts in normal mode and onPageFinished runs fully
        // again; the request carries a fixed Referer header.
        web.loadUrl(url, Collections.singletonMap("Referer", "https://player.example/"));
    }

    void error() {
        loaded();
        // Setting failed makes onPageFinished skip its work and lets OK retry through
        // dispatchKeyEvent.
        failed = true;
        show("Source unavailable. Press OK to retry or Back to choose another source.");
    }

    void record() {
        if (web == null)
            return;
        // Only pages on this one host have their position saved. The script returns -1 with no
        // video, 8 s or less played, or no finite duration; otherwise it returns whole seconds,
        // e.g. currentTime 125.7 of 3600 stores 125 and 3590.4 stores 0. Negative or unparseable
        // results store nothing.
        if (url.startsWith("https://www.vidy.st/")) {
            // Stores the playback position, or 0 when the video is near its end
            web.evaluateJavascript(
                    "(()=>{let v=document.querySelector('video');return v&&v.currentTime>8&&isFinite(v.duration)?(v.duration-v.currentTime<15?0:Math.floor(v.currentTime)):-1})()",
                    value -> {
                        try {
                            int seconds = Integer.parseInt(value);
                            if (seconds >= 0)
                                prefs.edit().putInt(key, seconds).apply();
                        } catch (Exception ignored) {
                        }
                    });
        }
    }

    void command(int code) {
        // Rewind and fast forward seek like left and right, play plays, pause pauses, and any
        // other key toggles play and pause.
        boolean left = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND;
        boolean seek = left || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        String action = seek ? "v.currentTime=Math.max(0,v.currentTime" + (left ? "-10" : "+10") + ")"
                : code == KeyEvent.KEYCODE_MEDIA_PLAY ? "v.play()" : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? "v.pause()" : "v.paused?v.play():v.pause()";
        // The script picks the video with data loaded, preferring playing over paused and then the
        // widest, and returns true only when the action ran without throwing.
        web.evaluateJavascript(
                "(()=>{let v=Array.from(document.querySelectorAll('video')).filter(x=>x.readyState>0).sort((a,b)=>Number(a.paused)-Number(b.paused)||b.clientWidth-a.clientWidth)[0];if(!v||!v.readyState)return false;try{"
                        + action + ";return true}catch(e){return false}})()",
                value -> {
                    if (web == null || !active)
                        return;
                    // No usable video element: fall back to sending the key to the page
                    if (!"true".equals(value)) {
                        // The fallback sends a D-pad arrow for seeks, D-pad center for OK keys,
                        // space for play/pause, and the key itself otherwise, as a full down and up
                        // pair.
                        int k = seek ? left ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT
                                : ok(code) ? KeyEvent.KEYCODE_DPAD_CENTER
                                : code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ? KeyEvent.KEYCODE_SPACE : code;
                        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
                    }
                    // The HUD confirms a seek or reshows the hint either way, whether the script
                    // or the key event did the work.
                    if (seek)
                        show(left ? "−10 seconds" : "+10 seconds");
                    else
                        help();
                });
    }

    void episode(boolean next) {
        // Records the position first, then passes the alt extra back unchanged alongside next.
        record();
        setResult(RESULT_OK,
                new Intent().putExtra("next", next).putExtra("alt", getIntent().getBooleanExtra("alt", false)));
        finish();
    }

    void options() {
        String[] rows = getIntent().getBooleanExtra("series", false)
                ? new String[]{"Play / pause", "Player controls", "Reload video", "Next episode", "Previous episode"}
                : new String[]{"Play / pause", "Player controls", "Reload video"};
        // Switch player is appended as the last row except for URLs on the two hosts checked.
        if (!url.contains("youtube-nocookie.com") && !url.startsWith("https://rumble.com/")) {
            rows = Arrays.copyOf(rows, rows.length + 1);
            rows[rows.length - 1] = "Switch player";
        }
        final int replace = "Switch player".equals(rows[rows.length - 1]) ? rows.length - 1 : -1;
        chooseRow(name, rows, 0, which -> {
            // replace is -1 when no Switch player row was appended, so the last row of a menu
            // without one (Reload video or Previous episode) is never taken for it.
            if (which == replace && which >= 3) {
                record();
                setResult(RESULT_OK, new Intent().putExtra("switch", true).putExtra("alt",
                        getIntent().getBooleanExtra("alt", false)));
                finish();
            } else if (which == 0)
                command(KeyEvent.KEYCODE_DPAD_CENTER);
            else if (which == 1) {
                manual = true;
                web.requestFocus();
                help();
            } else if (which == 2)
                load();
            else
                episode(which == 3);
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int c = e.getKeyCode();
        // Checks run in priority order. Back in manual mode only leaves manual mode; actions fire
        // on key up, with key down consumed too so the page never sees half a press.
        if (c == KeyEvent.KEYCODE_BACK && manual) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                manual = false;
                help();
            }
            return true;
        }
        // Media next and previous act only for series, as the next or previous episode.
        if ((c == KeyEvent.KEYCODE_MEDIA_NEXT || c == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                && getIntent().getBooleanExtra("series", false)) {
            if (e.getAction() == KeyEvent.ACTION_UP)
                episode(c == KeyEvent.KEYCODE_MEDIA_NEXT);
            return true;
        }
        // Back or Stop records the position and closes on key up.
        if (c == KeyEvent.KEYCODE_BACK || c == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                record();
                finish();
            }
            return true;
        }
        // With no WebView left, the remaining keys get default handling.
        if (web == null)
            return super.dispatchKeyEvent(e);
        boolean arrow = c == KeyEvent.KEYCODE_DPAD_UP || c == KeyEvent.KEYCODE_DPAD_DOWN;
        // Menu always opens the options, and up or down do so outside manual mode; opening them
        // leaves manual mode.
        if (c == KeyEvent.KEYCODE_MENU || (!manual && arrow)) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                manual = false;
                options();
            }
            return true;
        }
        if (failed && ok(c)) {
            if (e.getAction() == KeyEvent.ACTION_UP)
                load();
            return true;
        }
        // && binds tighter than ||, so OK, left and right are reserved only outside manual mode,
        // while the media keys and space always are; unreserved keys reach the page through normal
        // dispatch.
        boolean reserved = !manual
                && (ok(c) || c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT)
                || c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || c == KeyEvent.KEYCODE_MEDIA_PLAY
                || c == KeyEvent.KEYCODE_MEDIA_PAUSE || c == KeyEvent.KEYCODE_MEDIA_REWIND
                || c == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || c == KeyEvent.KEYCODE_SPACE;
        if (!reserved)
            return super.dispatchKeyEvent(e);
        // Fires on the first press; a held seek key also fires on every sixth repeat, so repeats
        // 6, 12 and 18 each seek another 10 s.
        if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() == 0 || e.getRepeatCount() % 6 == 0
                && (c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT
                || c == KeyEvent.KEYCODE_MEDIA_REWIND || c == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))
            command(c);
        return true;
    }

    void closeCustom() {
        // Clears custom so a new fullscreen request is accepted, tells the page it has left
        // fullscreen, and returns focus to the WebView.
        if (custom != null) {
            root.removeView(custom);
            custom = null;
            exit.onCustomViewHidden();
            if (web != null)
                web.requestFocus();
            immersive();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (web != null) {
            web.onResume();
            handler.postDelayed(save, 6000);
        }
    }

    @Override
    protected void onPause() {
        // active drops first so late script callbacks skip their HUD and key work; the position is
        // recorded and every video paused before the WebView itself pauses.
        active = false;
        handler.removeCallbacks(save);
        if (web != null) {
            record();
            web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves fullscreen first so its callback is notified while the WebView still exists.
        closeCustom();
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
