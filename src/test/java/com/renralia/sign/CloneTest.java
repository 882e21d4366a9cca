package com.renralia.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: clones from an installed app and from an APK file, and what the list does with them. */
@RunWith(RobolectricTestRunner.class)
public class CloneTest extends Harness {

    private File apk(String name) throws Exception {
        byte[] b = new byte[9000];
        new Random(name.hashCode()).nextBytes(b);
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), b);
        return f;
    }

    /** Puts an app with a launcher activity on the device. */
    private void installApp(String pkg, File source) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = source.getAbsolutePath();
        pi.applicationInfo.nonLocalizedLabel = "Demo";
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    private MainActivity clonePage() {
        unlock();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m.getWindow().getDecorView(), "分身");
        return m;
    }

    private static int sessions(Context c) { return c.getPackageManager().getPackageInstaller().getAllSessions().size(); }

    private static void menu(View root, String rowName, int item) {
        View v = find(root, rowName);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test public void cloneFromInstalledAppIsMadeSavedAndHandedToTheInstaller() throws Exception {
        File src = apk("demo.apk");
        installApp("com.demo.app", src);
        MainActivity m = clonePage();
        View root = m.getWindow().getDecorView();
        int before = sessions(m);
        click(root, "添加应用");
        ListView lv = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(root, "Demo 分身"));
        assertTrue(screen(m), shows(root, "待安装 · com.demo.app.xs1"));
        assertArrayEquals(Files.readAllBytes(src.toPath()),
                Files.readAllBytes(new File(m.getFilesDir(), "clones/com.demo.app.xs1.apk").toPath()));
        assertEquals(before + 1, sessions(m));
    }

    /** A real APK for org.kite.notes, made with aapt from a bare manifest and a 6,000-byte asset. */
    private File realApk() throws Exception {
        File dir = Files.createTempDirectory("kite").toFile(), assets = new File(dir, "assets");
        assets.mkdirs();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"org.kite.notes\"/>");
        byte[] b = new byte[6000];   // random, so that the zipped APK stays over the app's 2048-byte check
        new Random(6000).nextBytes(b);
        Files.write(new File(assets, "notes.bin").toPath(), b);
        File out = new File(dir, "notes.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
                "-A", assets.getPath(), "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test public void cloneFromApkFileStartsThePickerAndRunsTheUpload() throws Exception {
        MainActivity m = clonePage();
        View root = m.getWindow().getDecorView();
        click(root, "选择安装包");
        Intent chooser = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = realApk();
        shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ShadowToast.getTextOfLatestToast(), d);   // no naming dialog: the app's toast says why
        assertTrue(texts(d.getWindow().getDecorView()).toString(), shows(d.getWindow().getDecorView(), "org.kite.notes · "));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(root, "未命名 分身"));
        assertTrue(screen(m), shows(root, "org.kite.notes.xs1"));
        assertEquals(picked.length(), new File(m.getFilesDir(), "clones/org.kite.notes.xs1.apk").length());
    }

    @Test public void cloneRowsRenameChangeIconInstallOpenUninstallAndDelete() throws Exception {
        MainActivity m0 = clonePage();
        Clone.runFile(m0, apk("a.apk"), "com.demo.app", "A", "CARD123456", "dev", new Clone.Cb() {
            public void stage(String s) {}
            public void progress(int p) {}
            public void done(boolean ok, String msg, String newPkg) { assertTrue(msg, ok); }
        });
        app.getSharedPreferences("xs_clones", 0).edit()
                .putString("list", "[{\"name\":\"A 分身\",\"pkg\":\"com.demo.app.xs1\",\"origin\":\"com.demo.app\"}]").commit();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        View root = m.getWindow().getDecorView();
        click(root, "分身");

        menu(root, "A 分身", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        first(d.getWindow().getDecorView(), android.widget.EditText.class).setText("新名字");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen(m), shows(root, "新名字"));

        menu(root, "新名字", 1);
        File png = new File(m.getCacheDir(), "i.png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", png);
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("图标已更新", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(m.getFilesDir(), "clone_icons/com.demo.app.xs1.png").exists());

        int before = sessions(m);
        click(root, "安装");
        assertEquals(before + 1, sessions(m));

        installApp("com.demo.app.xs1", apk("a.apk"));   // the installer reports success; back in the app it opens
        new Installer.Result().onReceive(m, new Intent().putExtra("xs_pkg", "com.demo.app.xs1")
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS));
        org.robolectric.shadows.ShadowActivity sa = shadowOf(m);
        sa.clearNextStartedActivities();
        c.pause().resume();
        Intent open = sa.getNextStartedActivity();
        assertEquals("com.demo.app.xs1", open.getComponent().getPackageName());
        assertEquals("CARD123456", open.getStringExtra("xs_card"));
        assertTrue(shows(root, "已就绪 · com.demo.app.xs1"));

        menu(root, "新名字", 2);
        Intent del = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:com.demo.app.xs1", del.getDataString());

        menu(root, "新名字", 3);
        assertTrue(shows(root, "还没有分身"));
        assertFalse(new File(m.getFilesDir(), "clones/com.demo.app.xs1.apk").exists());
    }
}
