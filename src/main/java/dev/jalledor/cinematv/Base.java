/*
 * Base activity for the app's screens. It lays views out on a fixed 960 by 540 grid scaled to the
 * real display, and builds labels, focusable buttons and rounded shapes. It also provides a
 * full-screen loading curtain, styled dialogs, open and close transitions, and immersive mode.
 * onCreate() must run before any builder, since it sets the scale unit and the root that put()
 * adds into.
 */
package dev.jalledor.cinematv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.function.IntConsumer;

class Base extends Activity {
    static final int bg = 0xFF090910;
    static final int panel = 0xFF21212D;
    static final int white = 0xFFFAF8FF;
    static final int muted = 0xFFC1C1D1;
    static final int purple = 0xFFCBB9FF;

    Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    final Interpolator ease = new PathInterpolator(0.2f, 0.8f, 0.2f, 1f);
    FrameLayout root;
    FrameLayout curtain;
    ProgressBar progress;
    TextView mode;
    TextView film;
    /**
     * Pixels per grid unit, taken as the smaller of width/960 and height/540 so the whole grid
     * fits. A 1920x1080 display gives 2; a 1280x800 one gives about 1.33.
     */
    float unit;

    void monitor(WebView page, boolean live) {
        try {
            // The asset is read up to 30,000 bytes and its LIVE_MODE placeholder is replaced
            // before injection; a read failure leaves the page without the script.
            String script = new String(Catalog.bytes(getAssets().open("steady.js"), 30_000), "UTF-8").replace("LIVE_MODE", live ? "true" : "false");
            page.evaluateJavascript(script, null);
        } catch (IOException ignored) {
        }
    }

    /**
     * offset is in grid units; the view starts that far down at 35% opacity and settles into place
     * over 240 ms.
     */
    void enter(View view, int offset) {
        view.setTranslationY(u(offset));
        view.setAlpha(0.35f);
        view.animate().translationY(0).alpha(1f).setInterpolator(ease).setDuration(240).start();
    }

    /**
     * Expects the dialog to be shown already, so its buttons exist. When input is given, it must
     * already have a parent view, and that parent's padding is adjusted.
     */
    void styleDialog(AlertDialog box, EditText input) {
        Window window = box.getWindow();
        window.setBackgroundDrawable(shape(0xFF191923, 19, 0));
        window.setDimAmount(0.73f);
        window.setLayout(u(522), ViewGroup.LayoutParams.WRAP_CONTENT);
        if (input != null) {
            ((View) input.getParent()).setPadding(u(22), u(10), u(22), u(4));
            input.setBackground(shape(panel, 11, purple));
            input.setPadding(u(16), u(11), u(16), u(11));
            input.setTextColor(white);
            input.setHintTextColor(muted);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(18));
        }
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button item = box.getButton(button);
            if (item != null) item.setTextColor(purple);
        }
        enter(window.getDecorView(), 12);
    }

    @Override public void startActivity(Intent intent) {
        super.startActivity(intent);
        motion();
    }

    @Override public void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, code);
        motion();
    }

    /**
     * getIdentifier returns 0 when the animation resource is absent, and 0 means no animation on
     * that side.
     */
    void motion() {
        int open = getResources().getIdentifier("player_in", "anim", getPackageName());
        overridePendingTransition(open, android.R.anim.fade_out);
    }

    @Override public void finish() {
        super.finish();
        // Uses the same lookup for the closing animation, applied immediately after super.finish()
        // so it takes effect for this exit.
        int close = getResources().getIdentifier("player_out", "anim", getPackageName());
        overridePendingTransition(android.R.anim.fade_in, close);
    }

    void loading(String title, String label) {
        if (curtain == null) {
            // Build the curtain once; put() adds to root, so root points at the curtain while filling it.
            FrameLayout host = root;
            curtain = new FrameLayout(this);
            root.addView(curtain, -1, -1);
            root = curtain;
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF292038, bg, 0xFF151524}));
            ImageView icon = put(new ImageView(this), 450, 151, 60, 60);
            icon.setImageResource(getApplicationInfo().icon);
            mode = label("", 90, 221, 780, 26, 13, purple, true);
            mode.setLetterSpacing(0.17f);
            mode.setGravity(Gravity.CENTER);
            film = label("", 86, 251, 788, 78, 30, white, true);
            film.setMaxLines(2);
            film.setGravity(Gravity.CENTER);
            progress = put(new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal), 376, 346, 208, 8);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(purple));
            root = host;
        }
        // Reuse path: a fade-out started by loaded() is cancelled and opacity is reset, so a quick
        // reload shows the curtain fully.
        curtain.animate().cancel();
        curtain.setVisibility(View.VISIBLE);
        curtain.setAlpha(1f);
        progress.setVisibility(View.VISIBLE);
        film.setText(title);
        mode.setText(label);
        enter(film, 9);
    }

    void loaded() {
        // The curtain is hidden only when the fade ends; this does nothing if loading() never ran.
        if (curtain != null) curtain.animate().alpha(0).setDuration(230).withEndAction(() -> curtain.setVisibility(View.GONE)).start();
    }

    void header() {
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF211A33, bg, bg}));
        enter(root, 10);
    }

    /**
     * row receives the tapped item's index; a negative selected value falls back to the first row.
     */
    void chooseRow(String title, String[] items, int selected, IntConsumer row) {
        AlertDialog box = new AlertDialog.Builder(this).setTitle(title).setItems(items, (dialog, index) -> row.accept(index)).create();
        box.show();
        styleDialog(box, null);
        // With more than seven rows, the height is fixed at 438 grid units so the list scrolls
        // inside the dialog.
        if (items.length > 7) box.getWindow().setLayout(u(522), u(438));
        ListView list = box.getListView();
        list.setSelector(shape(0xFF49376E, 10, 0));
        list.setDivider(null);
        list.setPadding(u(12), u(7), u(12), u(14));
        list.setClipToPadding(true);
        list.setSelection(Math.max(0, selected));
        list.requestFocus();
    }

    void immersive() {
        // Hides both system bars; the sticky flag lets a swipe show them briefly, after which they
        // hide again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplied each time the window regains focus, for example after a dialog closes.
        if (focused) immersive();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        immersive();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        unit = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 540f);
        prefs = getSharedPreferences("cinema", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        setContentView(root);
    }

    /**
     * Converts grid units to whole pixels; for example, 60 at unit 1.333 gives 80.
     */
    int u(float units) { return Math.round(units * unit); }

    <T extends View> T put(T item, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(u(width), u(height));
        params.leftMargin = u(x);
        params.topMargin = u(y);
        root.addView(item, params);
        return item;
    }

    GradientDrawable shape(int color, int radius, int ring) {
        GradientDrawable paint = new GradientDrawable();
        paint.setColor(color);
        paint.setCornerRadius(u(radius));
        // A ring of 0 means no border; otherwise a 2-unit stroke is drawn in that color.
        if (ring != 0) paint.setStroke(u(2), ring);
        return paint;
    }

    /**
     * size is the text height in grid units, and at 19 or more the letters are drawn slightly
     * closer. The text is one line, ellipsized at the end.
     */
    TextView label(String text, int x, int y, int width, int height, int size, int color, boolean bold) {
        TextView view = put(new TextView(this), x, y, width, height);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        if (size >= 19) view.setLetterSpacing(-0.035f);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    TextView button(String text, int x, int y, int width, int height, Runnable action) {
        TextView view = label(text, x, y, width, height, 15, white, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(u(5), 0, u(5), 0);
        view.setBackground(shape(panel, 11, 0));
        view.setFocusable(true);
        view.setOnClickListener(item -> action.run());
        // On focus the button switches to dark text on purple and scales up by 4%, or by only 1.2%
        // when it is wider than 300 units; on losing focus it returns to normal.
        view.setOnFocusChangeListener((item, active) -> {
            view.setTextColor(active ? bg : white);
            item.setBackground(shape(active ? purple : panel, 11, 0));
            grow(item, active ? (width > 300 ? 1.012f : 1.04f) : 1f);
        });
        return view;
    }

    void grow(View view, float size) {
        view.animate().scaleX(size).scaleY(size).setDuration(155).setInterpolator(ease).start();
    }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Confirm keys from a remote, keyboard, keypad or gamepad.
     */
    static boolean ok(int code) { return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A; }
    /**
     * Relies on DPAD_UP, DOWN, LEFT and RIGHT having consecutive key codes.
     */
    static boolean dir(int code) { return code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT; }
    /**
     * Drops every pending post so none runs against a destroyed activity.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
