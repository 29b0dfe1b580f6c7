/*
 * Shared helpers for the Robolectric tests and the start program. server() lazily starts one stub
 * server that is kept in a static field until stopServer() drops it, so tests can share it. The
 * two find methods and describe walk a view tree depth first. waitFor polls a condition while
 * running the main looper.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavaren.stubserver.StubServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stub server on the port that the app's admin_url names, and the main looper
 * run until a condition holds.
 */
public final class AppRunner {
    /**
     * Shared by every caller in the JVM; both methods that touch it are synchronized.
     */
    private static StubServer _server;

    /**
     * The first call starts the server and later calls return the same instance, so callers can
     * call it freely before launching an activity.
     */
    public static synchronized StubServer server() {
        if (_server == null) {
            _server = new StubServer(8765, "wallaby-local-key", "wallaby-local-secret");
            _server.start();
        }
        return _server;
    }

    /**
     * Clearing the field lets the next server() start a new server; with no server running this
     * does nothing.
     */
    public static synchronized void stopServer() {
        if (_server != null) _server.stop();
        _server = null;
    }

    /**
     * The first shown TextView whose text is {@code text}.
     */
    public static View find(View view, String text) {
        // Skipping a view that is not visible also skips its whole subtree, so text under a hidden
        // parent is never found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * @return the first view of the type in view's tree, depth first, or null
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // Unlike the text search, this ignores visibility, and the root itself can match.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before any looper work, so a condition that already holds
        // returns after only the final idle.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor advances the paused main looper by 20 ms and runs tasks that fall due; the
            // real sleep gives background threads, such as network calls, time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted by the step that made the condition true, so callers see a settled
        // UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each shown view's kind and text, one a line, indented by depth.
     */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, 0, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A plain container is not printed itself, but its children are still indented one level
        // deeper; a TextView prints even when its text is empty.
        if (!(view instanceof ViewGroup) || text != null) {
            sb.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (text != null && text.length() > 0) sb.append(": ").append(text);
            if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) sb.append(" (image)");
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, sb);
        }
    }

    public static void writePng(View view, String path) throws IOException {
        // Math.max(1, ...) avoids the exception createBitmap throws for a zero size, so a view
        // that has not been laid out gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
