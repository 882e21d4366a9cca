package com.renralia.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/** Shared test set-up: the stand-in server in a fresh data folder, and helpers to drive views. */
public abstract class Harness {
    protected HttpServer server;
    protected File data;
    protected Application app;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("xs-stub").toFile();
        server = stubs.SignServer.start(0, data);
        System.setProperty("xs.server", "http://localhost:" + server.getAddress().getPort());
    }

    @After public void stopServer() { server.stop(0); }

    /** Unlocks the store the way the app does after activation: 30 days. */
    protected void unlock() {
        new Store(app).save("CARD123456", System.currentTimeMillis() / 1000 + 30 * 86400, "");
    }

    /** Adds a catalogue item with a random APK-sized file; returns the file. */
    protected File addProduct(String name, String pkg, String version) throws Exception {
        File files = new File(data, "files");
        files.mkdirs();
        byte[] b = new byte[8192];
        new Random(pkg.hashCode()).nextBytes(b);
        File f = new File(files, pkg + ".apk");
        Files.write(f.toPath(), b);
        Files.writeString(new File(data, "catalogue.txt").toPath(),
                name + "|" + pkg + "|" + version + "|app|说明|" + f.getName() + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return f;
    }

    /** Runs the main looper (and its clock) until cond holds, for up to 10 s. */
    protected static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (cond.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + "; dialog " + ShadowDialogText());
    }

    private static String ShadowDialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? "none" : texts(d.getWindow().getDecorView()).toString();
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static String screen(Activity a) { return String.join(" | ", texts(a.getWindow().getDecorView())); }

    protected static boolean shows(View root, String part) {
        for (String t : texts(root)) if (t.contains(part)) return true;
        return false;
    }

    /** Clicks the nearest clickable view around the first visible text equal to label. */
    protected static void click(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no " + label + " in " + texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The first view of the given type under v, depth first. */
    protected static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    protected static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
