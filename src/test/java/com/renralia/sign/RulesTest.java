package com.renralia.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Harness {

    @Test public void productParsingSizesAndUrls() throws Exception {
        List<Product> l = Product.parse(new JSONObject("{\"items\":[{\"name\":\"a\",\"size\":3670016},{\"size\":1500},{}]}"));
        assertEquals(3, l.size());
        assertEquals("", l.get(0).pkg);
        assertEquals("3.5 MB", l.get(0).sizeText());
        assertEquals("1 KB", l.get(1).sizeText());
        assertEquals("", l.get(2).sizeText());
        assertTrue(Product.parse(new JSONObject("{\"ok\":false}")).isEmpty());

        System.setProperty("xs.server", "http://h:1/");
        assertEquals("http://h:1/files/a.apk", Const.abs("/files/a.apk"));
        assertEquals("http://h:1/files/a.apk", Const.abs("files/a.apk"));
        assertEquals("https://x/y", Const.abs("https://x/y"));
    }

    @Test public void sha256IsLowercaseHex() throws Exception {
        File f = new File(app.getCacheDir(), "abc");
        Files.writeString(f.toPath(), "abc");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Deploy.sha256(f));
    }

    @Test public void installerResultsAreRemembered() {
        Installer.Result r = new Installer.Result();
        r.onReceive(app, new Intent().putExtra("xs_pkg", "p.one")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "签名冲突"));
        assertEquals("签名冲突", Installer.lastError(app, "p.one"));

        r.onReceive(app, new Intent().putExtra("xs_pkg", "p.one").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("", Installer.lastError(app, "p.one"));
        assertEquals("p.one", Installer.takePendingOpen(app));
        assertNull(Installer.takePendingOpen(app));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        r.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void cloneFailuresReportTheReason() throws Exception {
        File apk = new File(app.getCacheDir(), "x.apk");
        Files.write(apk.toPath(), new byte[5000]);
        final String[] got = new String[2];
        Clone.Cb cb = new Clone.Cb() {
            public void stage(String s) {}
            public void progress(int p) {}
            public void done(boolean ok, String msg, String newPkg) { got[0] = ok + " " + newPkg; got[1] = msg; }
        };
        Clone.runFile(app, apk, "bad pkg", "x", "CARD123456", "dev", cb);
        assertEquals("false null", got[0]);
        assertEquals("包名不对", got[1]);
        Clone.run(app, "not.installed", "x", null, "CARD123456", "dev", cb);
        assertEquals("false null", got[0]);
        server.stop(0);
        Clone.runFile(app, apk, "com.ok.app", "x", "CARD123456", "dev", cb);
        assertEquals("false null", got[0]);
        assertTrue(got[1], got[1].startsWith("分身失败："));
    }

    @Test public void verifyThatSaysTheCardExpiredSendsToTheGate() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = "{\"ok\":false,\"msg\":\"卡密已过期\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.setProperty("xs.server", "http://localhost:" + s.getAddress().getPort());
        unlock();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            waitFor(() -> !new Store(m).unlocked());
        } finally { s.stop(0); }
        assertTrue(m.isFinishing());
        Intent i;
        do i = shadowOf(m).getNextStartedActivity(); while (i != null && !GateActivity.class.getName().equals(i.getComponent().getClassName()));
        assertFalse(i == null);
    }
}
