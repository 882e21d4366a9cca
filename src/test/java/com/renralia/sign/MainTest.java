package com.renralia.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4, 5, 10, 11: main shell, products, update sheet, me tab, env panel. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends Harness {
    private boolean allowInstall = true;

    private MainActivity main() {
        unlock();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowInstall);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private int sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    @Test public void shellShowsDaysKeepsScreenSecretAndOpensTheEnvPanel() throws Exception {
        MainActivity m = main();
        View root = m.getWindow().getDecorView();
        assertTrue(shows(root, "30 天"));
        assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Dialog env = ShadowDialog.getLatestDialog();
        assertTrue(env instanceof EnvPanel);
        View panel = env.getWindow().getDecorView();
        waitFor(() -> !shows(panel, "检测中"));
        assertTrue(shows(panel, "系统安全"));
    }

    @Test public void productDownloadsChecksAndGoesToTheInstaller() throws Exception {
        addProduct("演示应用", "com.demo.app", "2.0");
        MainActivity m = main();
        View root = m.getWindow().getDecorView();
        waitFor(() -> shows(root, "演示应用"));
        assertTrue(shows(root, "应用 · 8 KB"));
        int before = sessions();
        click(root, "下载并安装");
        waitFor(() -> shows(root, "已提交安装"));
        assertEquals(before + 1, sessions());
    }

    @Test public void productWithWrongSha256IsNotInstalled() throws Exception {
        File f = addProduct("演示应用", "com.demo.app", "2.0");
        MainActivity m = main();
        View root = m.getWindow().getDecorView();
        waitFor(() -> shows(root, "演示应用"));
        Files.write(f.toPath(), new byte[8192]);   // the file changes after the list gave its sha256
        int before = sessions();
        click(root, "下载并安装");
        waitFor(() -> shows(root, "文件校验失败"));
        assertEquals(before, sessions());
    }

    @Test public void installWithoutPermissionOpensTheSettingsPage() throws Exception {
        addProduct("演示应用", "com.demo.app", "2.0");
        allowInstall = false;
        MainActivity m = main();
        View root = m.getWindow().getDecorView();
        waitFor(() -> shows(root, "演示应用"));
        int before = sessions();
        click(root, "下载并安装");
        waitFor(() -> shows(root, "请先允许「安装未知应用」"));
        Intent i;
        do i = shadowOf(m).getNextStartedActivity(); while (i != null && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction()));
        assertNotNull(i);
        assertEquals(before, sessions());
    }

    @Test public void unreachableServerShowsTheNetworkError() throws Exception {
        server.stop(0);
        View root = main().getWindow().getDecorView();
        waitFor(() -> shows(root, "网络异常："));
    }

    @Test public void newerOwnVersionShowsTheUpdateSheet() throws Exception {
        addProduct("星速签", "com.renralia.sign", "1.0.47");
        main();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof EnvPanel));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int before = sessions();
        click(sheet, "立即更新");
        waitFor(() -> shows(sheet, "已提交安装"));
        assertEquals(before + 1, sessions());
    }

    @Test public void sameOwnVersionShowsNoSheetAndIsNotListed() throws Exception {
        addProduct("星速签", "com.renralia.sign", "1.0.46");
        View root = main().getWindow().getDecorView();
        waitFor(() -> shows(root, "暂无可下载内容"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof EnvPanel);
    }

    @Test public void refusedVerifyKeepsTheCardAndChangeCardGoesToTheGate() throws Exception {
        MainActivity m = main();
        View root = m.getWindow().getDecorView();
        click(root, "我的");
        click(root, "重新验证");
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(new Store(m).unlocked());
        click(root, "换卡");
        assertFalse(new Store(m).unlocked());
        assertEquals(GateActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
