/*
 * Runs the update flow as a modal dialog. check() looks up the product list on a background
 * thread, guarded by a static flag so only one lookup runs at a time, and shows the dialog on the
 * UI thread when a newer version exists. The dialog lists the release notes. Its button first
 * checks install permission and then starts download() on a second worker thread. That thread
 * posts progress into the dialog's hidden status text and bar, hands the file to the installer,
 * and finally either dismisses the dialog or shows the error and re-enables the button for a
 * retry.
 */
package com.renralia.sign;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * 更新流程的弹窗：检测 → 发现新版本 → 下载进度 → 安装。
 */
public final class UpdateSheet {

    /**
     * Set while a check thread is running so repeated calls return at once; it is cleared after
     * the lookup whether the lookup found something, found nothing or threw.
     */
    private static boolean checking;

    private UpdateSheet() {}

    /** 后台检测更新；有新版本就弹窗提示。 */
    public static void check(final Activity act) {
        // Returns without starting a thread when a check is already running, the activity is null,
        // or the activity is finishing.
        if (checking || act == null || act.isFinishing()) return;
        checking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                Product p = null;
                try {
                    // Any failure while fetching or parsing is swallowed, which leaves p null so
                    // no dialog appears. The current version is the literal "1.0.46", which also
                    // appears in the dialog text and in Updater's User-Agent.
                    List<Product> list = Product.parse(Net.products());
                    p = Updater.newer(list, act.getPackageName(), "1.0.46");
                } catch (Throwable ignored) {}
                // Cleared before the UI post, so another check can start while this result is
                // still waiting to be shown.
                checking = false;
                final Product fp = p;
                if (fp == null) return;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The activity may have finished during the network wait, and a dialog
                        // cannot be shown over a finishing activity.
                        if (act.isFinishing()) return;
                        show(act, fp);
                    }
                });
            }
        }).start();
    }

    private static void show(final Activity act, final Product p) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog; the only dismissal here is after
        // a successful install hand-off.
        dialog.setCancelable(false);

        // ── 内容 ──
        FrameLayout root = new FrameLayout(act);
        // The window is widened to MATCH_PARENT later, so this 22dp side padding is what keeps the
        // card off the screen edges.
        root.setPadding(Ui.dp(act, 22), 0, Ui.dp(act, 22), 0);

        LinearLayout card = Ui.column(act);
        card.setBackground(Ui.round(Color.WHITE, 24, act));
        card.setPadding(Ui.dp(act, 22), Ui.dp(act, 22), Ui.dp(act, 22), Ui.dp(act, 18));
        root.addView(card, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout badge = Ui.row(act);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        Ui.Icon icon = new Ui.Icon(act, Ui.Icon.DOWNLOAD, Ui.BLUE, 20);
        badge.addView(icon, new LinearLayout.LayoutParams(Ui.dp(act, 20), Ui.dp(act, 20)));
        TextView title = Ui.text(act, "发现新版本 v" + p.version, 17.5f, Ui.TEXT, true);
        Ui.gapDp(act, title, 8, 0, 0, 0);
        badge.addView(title);
        card.addView(badge);
        // With an empty sizeText() this reads "当前 v1.0.46"; otherwise the size is appended after a
        // separator.
        TextView cur = Ui.text(act, "当前 v1.0.46"
                + (p.sizeText().isEmpty() ? "" : " · 更新包 " + p.sizeText()), 11.5f, Ui.MUTED, false);
        Ui.gapDp(act, cur, 0, 7, 0, 0);
        card.addView(cur);

        // 更新内容卡
        LinearLayout notes = Ui.column(act);
        notes.setBackground(Ui.round(0xFFF5F8FF, 16, act));
        notes.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 14));
        Ui.gapDp(act, notes, 0, 16, 0, 0);
        notes.addView(Ui.text(act, "更新内容", 11.5f, Ui.MUTED, false));
        // A null or blank note falls back to a default line.
        String nt = p.note == null ? "" : p.note.trim();
        if (nt.isEmpty()) nt = "性能与稳定性改进";
        // Splits on both \n and \r\n. Bullets are added only when more than one line results.
        // Because split drops trailing empty strings, "A\n" counts as one line and gets no bullet,
        // while "A\n\nB" counts as three lines and both A and B get "· ".
        String[] lines = nt.split("\r?\n");
        boolean nums = lines.length > 1;
        int j = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            TextView tv = Ui.text(act, (nums ? "· " : "") + line, 13, Ui.TEXT, false);
            tv.setLineSpacing(Ui.dp(act, 3.5f), 1f);
            // j counts only lines that were actually added, so the first visible line gets an 8dp
            // top gap even when blank lines came before it, and every later line gets 7dp.
            Ui.gapDp(act, tv, 0, j++ == 0 ? 8 : 7, 0, 0);
            notes.addView(tv);
        }
        card.addView(notes);

        // 进度区（初始隐藏）
        final TextView state = Ui.text(act, "", 11.5f, Ui.MUTED, false);
        Ui.gapDp(act, state, 0, 14, 0, 0);
        // The status text and progress bar stay hidden until the button starts a download.
        state.setVisibility(View.GONE);
        card.addView(state);
        final ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        Ui.gapDp(act, bar, 0, 8, 0, 0);
        card.addView(bar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 4)));

        // 主按钮
        final LinearLayout go = Ui.button(act, "立即更新", true, null);
        Ui.gapDp(act, go, 0, 18, 0, 0);
        card.addView(go, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 50)));
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without install permission, the user is sent to settings and the button stays
                // enabled, so they can tap it again after granting access.
                if (!Installer.canInstall(act)) {
                    Toast.makeText(act, "请先允许「安装未知应用」", Toast.LENGTH_LONG).show();
                    Installer.openSettings(act);
                    return;
                }
                // Disabling the button stops a second tap from starting a parallel download; only
                // the failure path enables it again.
                go.setEnabled(false);
                state.setVisibility(View.VISIBLE);
                state.setTextColor(Ui.SUB);
                state.setText("正在下载…");
                bar.setVisibility(View.VISIBLE);
                // The bar stays indeterminate until fetch reports a percentage of 0 or more.
                bar.setIndeterminate(true);
                download(act, p, dialog, state, bar, go);
            }
        });

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // The transparent window background lets the rounded white card define the visible
            // shape, with 45% dimming behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.45f;
            w.setAttributes(lp);
        }
        // show() can throw if the activity's window is already gone; the failure is ignored and no
        // dialog appears.
        try { dialog.show(); } catch (Throwable ignored) {}
    }

    /**
     * Runs fetch and install off the UI thread. Every view update, both progress and the final
     * result, is posted back with runOnUiThread.
     */
    private static void download(final Activity act, final Product p,
                                 final Dialog dialog, final TextView state,
                                 final ProgressBar bar, final LinearLayout go) {
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                try {
                    File file = Updater.fetch(act, p, new Updater.Prog() {
                        @Override public void on(final String m, final int pct) {
                            act.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    state.setText(m);
                                    // A negative pct means the size is unknown, so the bar
                                    // switches to indeterminate.
                                    if (pct >= 0) {
                                        bar.setIndeterminate(false);
                                        bar.setProgress(pct);
                                    } else {
                                        bar.setIndeterminate(true);
                                    }
                                }
                            });
                        }
                    });
                    Installer.install(act, file);
                } catch (Throwable t) {
                    // Some exceptions carry no message, so the exception's toString() is shown
                    // instead.
                    err = t.getMessage() == null ? t.toString() : t.getMessage();
                }
                final String ferr = err;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        bar.setVisibility(View.GONE);
                        if (ferr == null) {
                            // 已交给系统安装器，关闭确认弹窗。
                            state.setTextColor(Ui.OK);
                            state.setText("已提交安装，请在系统弹窗中点「安装」");
                            try { dialog.dismiss(); } catch (Throwable ig) {}
                        } else {
                            state.setTextColor(Ui.ERR);
                            state.setText("更新失败：" + ferr);
                            // Re-enables the button so the user can retry the whole download.
                            go.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }
}
