/*
 * Hosts the main screen shown after unlock: a header with a remaining-days badge, a content frame
 * whose page is swapped by four bottom tabs, and pages for downloadable products, local clone
 * records, an exchange view and the account. A locked store sends the user to GateActivity both in
 * onCreate and again in onResume, before any refresh work. Network and disk-heavy steps run on
 * plain threads: product list, card verification, order polling, environment detection, clone
 * creation and the installed-app scan. View changes from those threads are posted back through
 * runOnUiThread or a main-looper Handler. Clone records live in the clones list and persist as one
 * JSON array in the xs_clones preferences.
 */
package com.renralia.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主壳：顶部品牌栏 + 四 Tab(应用/分身/换钱/我的) + 底部毛玻璃导航。 */
public class MainActivity extends Activity {
    /**
     * Created first in onCreate. Every unlock check, card lookup and expiry value used below is
     * read from it.
     */
    private Store store;
    private Env env;               // 环境采集结果(后台异步填入)
    /**
     * Set to true at the end of every onResume, so the detectEnv call there is skipped only on the
     * first resume, which directly follows onCreate's own detectEnv call.
     */
    private boolean resumedOnce;   // 用来区分首次 onResume 与之后的 onResume

    /**
     * selectTab empties this frame and adds exactly one freshly built page each time the tab
     * changes.
     */
    private FrameLayout content;
    /**
     * Four tab cells built in buildShell. selectTab casts child 0 of each cell to the icon and
     * child 1 to the label, so that child order must be kept.
     */
    private LinearLayout[] navs;
    /**
     * Header badge. It stays null when onCreate redirects to the gate, and updatePill returns
     * early in that case.
     */
    private TextView pill;
    /**
     * Starts at -1 so the first selectTab call, with 0 or 2, never equals it and always builds a
     * page.
     */
    private int tab = -1;

    // —— 应用（产物下载） ——
    private boolean loading;
    private boolean productsLoaded;
    /**
     * Column of the products page built most recently. renderProducts fills it and only caches the
     * result while it is still null.
     */
    private LinearLayout listBox;

    // —— 分身 ——
    private static final int REQ_ICON = 3001;
    /**
     * Request codes are routed in onActivityResult and onRequestPermissionsResult. Exchange.REQ_QR
     * (3004) is also matched there for the exchange page, so a new code must not reuse it.
     */
    private static final int REQ_APK = 3002;
    private static final int REQ_PERM = 3003;
    private static final int REQ_NOTIF = 3005;
    /**
     * Kept newest first, because new records are inserted at index 0. clonePage reloads it from
     * preferences, and every change below is followed by saveClones and renderClones.
     */
    private final List<CloneRec> clones = new ArrayList<CloneRec>();
    /**
     * setBusy swaps addItems and addBusy. cloneList stays null until the clone page has been
     * built, and that null gates the renderClones calls from onResume and autoOpenPending.
     */
    private LinearLayout addItems, addBusy, cloneList, addPlus;
    private TextView busyTv, listCountTv;
    private ImageView iconPreview;
    /**
     * Allows only one clone job at a time. It is set on the UI thread before the worker starts and
     * cleared only in the done callback, which is posted back to the main thread.
     */
    private boolean busy;
    /**
     * PNG bytes of the avatar picked inside the create dialog. confirmClone resets it, and
     * startClone receives it when the dialog is confirmed.
     */
    private byte[] pendingIcon;
    /**
     * Non-null only while a long-press icon change is in progress. onActivityResult uses it to
     * choose between saving the image for that record and just previewing it for a new clone.
     */
    private CloneRec iconTarget;

    // —— 订单轮询 ——
    private Handler pollHandler;
    /**
     * Created once and reused, so the removeCallbacks calls in startPoll and stopPoll can find and
     * cancel the queued run.
     */
    private Runnable pollTask;

    // —— 换钱 ——
    private Exchange exchange;

    /**
     * Apart from the unlock check, the remaining setup runs once per activity instance: shell,
     * initial tab, notification channel and permission, environment detection, card verification,
     * environment panel and update check.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Guard.enforce(this);
        store = new Store(this);
        // When locked, goGate finishes the activity and onCreate returns before any view exists.
        // Code that reads pill, navs or content must allow for that.
        if (!store.unlocked()) { goGate(); return; }
        styleWindow();
        buildShell();
        // An xs_tab extra of 2 opens the exchange tab. A missing intent or any other value opens
        // the products tab.
        int ent = getIntent() != null ? getIntent().getIntExtra("xs_tab", -1) : -1;
        selectTab(ent == 2 ? 2 : 0);
        Notif.ensureChannel(this);                 // 通知渠道
        askNotif();                                // 申请通知权限（已开过自动跳过）
        // showEnvPanel below does not wait for this background detection to finish.
        detectEnv();
        verifyAsync();
        showEnvPanel();   // 环境感知面板
        UpdateSheet.check(this); // 检查更新
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity, for example one already sent to the gate, skips all refresh work.
        if (isFinishing()) return;
        // The card can become locked while the user is away, for example after verifyAsync cleared
        // it, so the check is repeated before any view is touched.
        if (store != null && !store.unlocked()) { goGate(); return; }
        if (pill != null) updatePill();
        // Rows are rebuilt so each one's installed or pending state reflects installs and
        // uninstalls done outside this activity.
        if (cloneList != null && !clones.isEmpty()) renderClones();
        if (tab == 2 && exchange != null) exchange.onShown();
        autoOpenPending(); // 分身装好返回后，自动进入（不用再手动点打开）
        if (resumedOnce) detectEnv(); // 从别的 App 回来再检测一次环境
        resumedOnce = true;
        startPoll();       // 前台期间持续轮询订单
    }

    /**
     * Pairs with startPoll in onResume, so orders are fetched only while this activity is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPoll();
    }

    /**
     * setIntent keeps getIntent current for later reads. Only an xs_tab of 2 switches tabs; any
     * other value leaves the current tab as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.getIntExtra("xs_tab", -1) == 2) selectTab(2);
    }

    /** Android 13+ 申请通知权限。已开自动跳过。 */
    private void askNotif() {
        // POST_NOTIFICATIONS is requested at runtime only from API 33 on, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT < 33) return;
        if (Notif.allowed(this)) return;
        // The result arrives in onRequestPermissionsResult under REQ_NOTIF. Anything thrown by the
        // request is swallowed.
        try { requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF); }
        catch (Throwable ignored) {}
    }

    // ===== 订单轮询：5 秒后首轮，之后每分钟拉一次订单交给 ExchWatch =====

    private void startPoll() {
        // Bound to the main looper, so pollOrders is called on the UI thread and starts its own
        // network thread.
        if (pollHandler == null) pollHandler = new Handler(Looper.getMainLooper());
        if (pollTask == null) {
            pollTask = new Runnable() {
                @Override public void run() {
                    pollOrders();
                    // Reschedules itself after each run, giving a 60-second cycle that continues
                    // until stopPoll removes the queued callback.
                    if (pollHandler != null) pollHandler.postDelayed(this, 60000);
                }
            };
        }
        // Removing any queued run first keeps a repeated onResume from starting a second, parallel
        // chain.
        pollHandler.removeCallbacks(pollTask);
        pollHandler.postDelayed(pollTask, 5000); // 5 秒后首轮
    }

    /**
     * Cancels only the next queued run; a network thread already started by pollOrders still
     * completes.
     */
    private void stopPoll() {
        if (pollHandler != null && pollTask != null) pollHandler.removeCallbacks(pollTask);
    }

    /** 后台拉一次订单，交给 ExchWatch 处理；失败静默。 */
    private void pollOrders() {
        // No poll happens when the store reports locked.
        if (store == null || !store.unlocked()) return;
        // The card and device id are read on the UI thread and captured as finals for the worker
        // thread.
        final String card = store.card(), dev = Store.deviceId(this);
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject d = Net.exchangeGet(card, dev, "orders");
                // Only an ok response is forwarded. optJSONArray yields null when orders is
                // missing, and that value is passed on as it is. ExchWatch.check runs on this
                // background thread.
                if (d.optBoolean("ok", false)) ExchWatch.check(MainActivity.this, d.optJSONArray("orders"));
            } catch (Throwable ignored) {}
        }}).start();
    }

    /** 显示环境感知面板；出错静默。 */
    private void showEnvPanel() {
        try { new EnvPanel(this).show(); } catch (Throwable ignored) {}
    }

    // —— 公共：白色状态栏/导航栏 + 深色图标 ——
    private void styleWindow() {
        // Light-bar flags make the system icons dark so they stay visible on the white status and
        // navigation bars.
        Window w = getWindow();
        w.setStatusBarColor(Color.WHITE);
        w.setNavigationBarColor(Color.WHITE);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * finish removes this screen from the back stack, so pressing back at the gate does not return
     * to the shell.
     */
    private void goGate() {
        startActivity(new Intent(this, GateActivity.class));
        finish();
    }

    // ===== 外壳：顶部品牌栏 + 内容区 + 底部毛玻璃导航 =====

    private void buildShell() {
        // The header, a content frame weighted to fill the remaining height, and the bottom nav
        // are stacked in one column. navs must exist before selectTab runs, which onCreate ensures
        // by calling this first.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        // 顶部品牌栏
        LinearLayout top = Ui.row(this);
        top.setBackgroundColor(Color.WHITE);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32));
        lp.rightMargin = Ui.dp(this, 10);
        top.addView(logo, lp);

        TextView tt = Ui.text(this, "星速签", 17, Ui.TEXT, true);
        tt.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        top.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        pill = Ui.text(this, "已授权", 11.5f, Ui.BLUE, true);
        pill.setBackground(Ui.pill(Ui.BLUE_SOFT, this));
        pill.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        top.addView(pill);
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 内容区
        content = new FrameLayout(this);
        // Height 0 with weight 1 makes the frame take all space between header and nav.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 底部区块化导航：磨砂玻璃大圆角胶囊 + 柔影
        LinearLayout navWrap = Ui.column(this);
        navWrap.setBackgroundColor(Color.TRANSPARENT);
        navWrap.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout nav = Ui.row(this);
        nav.setBackground(Ui.glass(this, 26));
        nav.setElevation(Ui.dp(this, 8));
        nav.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        navs = new LinearLayout[4];
        // Each icon code pairs with the label at the same index in nm. The loop index is the tab
        // number handed to selectTab.
        int[] ic = {Ui.Icon.BOX, Ui.Icon.COPY, Ui.Icon.EXCHANGE, Ui.Icon.USER};
        String[] nm = {"应用", "分身", "换钱", "我的"};
        for (int i = 0; i < 4; i++) {
            // Copied to a final local so each click listener captures its own iteration's index.
            final int idx = i;
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            cell.setClickable(true);
            Ui.Icon ico = new Ui.Icon(this, ic[i], Ui.MUTED, 22);
            cell.addView(ico, new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
            TextView t = Ui.text(this, nm[i], 10.5f, Ui.MUTED, false);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = Ui.dp(this, 3);
            cell.addView(t, tp);
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { selectTab(idx); } });
            nav.addView(cell, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
            navs[i] = cell;
        }
        navWrap.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(navWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // Replaces the placeholder badge text set above with the store's real state.
        updatePill();
    }

    /**
     * Example: an unlocked store with daysLeft 12 shows "12 天" in the brand colours. A locked
     * store shows the not-authorised text with the alternate pill colours.
     */
    private void updatePill() {
        if (pill == null || store == null) return;
        if (store.unlocked()) {
            pill.setText(store.daysLeft() + " 天");
            pill.setTextColor(Ui.BLUE);
            pill.setBackground(Ui.pill(Ui.BLUE_SOFT, this));
        } else {
            pill.setText("未授权");
            pill.setTextColor(Ui.ERR);
            pill.setBackground(Ui.pill(0xFFFEF3F2, this));
        }
    }

    /**
     * Re-selecting the current tab does nothing, so repeated taps neither rebuild nor reload the
     * page. Otherwise every cell is recoloured, and the frame is cleared and given a new page: 0
     * products, 1 clones, 2 exchange, anything else the account page.
     */
    private void selectTab(int t) {
        if (t == tab) return;
        tab = t;
        for (int i = 0; i < navs.length; i++) {
            boolean sel = (i == t);
            LinearLayout cell = navs[i];
            Ui.Icon ico = (Ui.Icon) cell.getChildAt(0);
            ico.setColor(sel ? Ui.BLUE : Ui.MUTED);
            TextView lab = (TextView) cell.getChildAt(1);
            lab.setTextColor(sel ? Ui.BLUE : Ui.MUTED);
            cell.setBackground(sel ? Ui.glassPill(this) : null);
        }
        content.removeAllViews();
        View page;
        if (t == 0) page = productsPage();
        else if (t == 1) page = clonePage();
        else if (t == 2) page = exchangePage();
        else page = mePage();
        content.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The Exchange instance is created once and reused across tab switches; build() is asked for
     * its view on each visit.
     */
    private View exchangePage() {
        if (exchange == null) exchange = new Exchange(this, store);
        return exchange.build();
    }

    /**
     * fillViewport stretches short content to the viewport height. clipToPadding false lets
     * children draw into the padding while scrolling.
     */
    private ScrollView page() {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        return sv;
    }

    /**
     * A ScrollView takes one direct child, so each page puts its content in this padded column;
     * the bottom padding is larger than the others.
     */
    private LinearLayout pageBody(ScrollView sv) {
        LinearLayout col = Ui.column(this);
        int pd = Ui.dp(this, 16);
        col.setPadding(pd, pd, pd, Ui.dp(this, 24));
        sv.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }

    /**
     * Env.detect runs off the UI thread and its result replaces env on the UI thread. Overlapping
     * runs are possible, and the last one to finish wins.
     */
    private void detectEnv() {
        new Thread(new Runnable() {
            public void run() {
                final Env e = Env.detect();
                runOnUiThread(new Runnable() { public void run() { env = e; } });
            }
        }).start();
    }

    // ============ 应用页（产物下载） ============

    private View productsPage() {
        ScrollView sv = page();
        LinearLayout col = pageBody(sv);

        listBox = Ui.column(this);
        Ui.gapDp(this, listBox, 0, 4, 0, 0);
        col.addView(listBox);

        // 内存缓存：页面重建(切走再回)时先用上次的内容秒出，同时后台刷新。仅当无缓存才先显示加载态。
        if (lastItems != null || lastErr != null) {
            // The cached result is shown immediately, while loadProducts below refreshes it in the
            // background.
            renderProducts(lastItems, lastErr);
        } else {
            listBox.addView(Ui.text(this, "正在加载…", 13, Ui.SUB, false));
        }
        loadProducts();   // 内部防重入(loading)
        return sv;
    }

    // 产物缓存(内存)
    private List<Product> lastItems;
    /**
     * Both fields null means no load has finished yet. That is the only state in which the loading
     * text is shown.
     */
    private String lastErr;

    /** 拉产物清单；loading 防重入，有缓存时不显示加载态。 */
    private void loadProducts() {
        // Returns while a load is running or before the page exists. loading is cleared only on
        // the UI thread, just before the result is rendered.
        if (listBox == null || loading) return;
        loading = true;
        productsLoaded = true;
        if (lastItems == null && lastErr == null) {   // 仅无缓存时才显示加载态
            listBox.removeAllViews();
            listBox.addView(Ui.text(this, "正在加载…", 13, Ui.SUB, false));
        }
        new Thread(new Runnable() {
            public void run() {
                List<Product> items = null; String err = null;
                try {
                    // An ok response is parsed into items. Otherwise the server msg becomes the
                    // error, with a default text, and any exception becomes a network-error
                    // message.
                    JSONObject d = Net.products();
                    if (d.optBoolean("ok", false)) items = Product.parse(d);
                    else err = d.optString("msg", "加载失败");
                } catch (Throwable t) { err = "网络异常：" + t.getMessage(); }
                // Copied to finals so the UI-thread runnable can capture them.
                final List<Product> fi = items; final String fe = err;
                runOnUiThread(new Runnable() { public void run() { loading = false; renderProducts(fi, fe); } });
            }
        }).start();
    }

    /**
     * Caches the result before the null check, so even a result that cannot be drawn yet is shown
     * on the next products page. An error replaces the whole list with a single error card.
     */
    private void renderProducts(List<Product> items, String err) {
        lastItems = items;
        lastErr = err;   // 缓存结果 → 再次进页秒显
        if (listBox == null) return;
        listBox.removeAllViews();

        if (err != null) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, err, 13, Ui.ERR, false));
            listBox.addView(c);
            return;
        }
        // 不列出本应用自身
        List<Product> list = new ArrayList<Product>();
        if (items != null) {
            String self = getPackageName();
            for (Product it : items) {
                // Only entries whose package is non-empty and equal to this app's own are skipped.
                // Entries with an empty package are always listed.
                if (!it.pkg.isEmpty() && it.pkg.equals(self)) continue;
                list.add(it);
            }
        }
        if (list.isEmpty()) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, "暂无可下载内容", 13, Ui.SUB, false));
            TextView hint = Ui.text(this, "管理员在后台添加后，这里会自动出现。", 12, Ui.MUTED, false);
            Ui.gapDp(this, hint, 0, 6, 0, 0);
            c.addView(hint);
            listBox.addView(c);
            return;
        }
        // Each card gets its own final status view and button, so the Deploy callbacks update only
        // the card that was tapped.
        for (final Product it : list) {
            LinearLayout card = Ui.card(this);
            Ui.gapDp(this, card, 0, 0, 0, 10);
            listBox.addView(card);

            LinearLayout head = Ui.row(this);
            // A kind of "module" selects one icon code and the module label below; any other kind
            // is shown as an app.
            Ui.Icon ico = new Ui.Icon(this, "module".equals(it.kind) ? Ui.Icon.BOX : Ui.Icon.DOWNLOAD, Ui.BLUE, 20);
            head.addView(ico);
            TextView name = Ui.text(this, it.name, 14.5f, Ui.TEXT, true);
            Ui.gapDp(this, name, 8, 0, 0, 0);
            head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!it.version.isEmpty()) {
                TextView ver = Ui.text(this, "v" + it.version, 11, Ui.BLUE, true);
                ver.setBackground(Ui.pill(Ui.BLUE_SOFT, this));
                ver.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
                head.addView(ver);
            }
            card.addView(head);

            // Example: a module with size text "3.2 MB" reads "模块 · 3.2 MB". An empty size text
            // drops the separator.
            String sub = ("module".equals(it.kind) ? "模块" : "应用")
                    + (it.sizeText().isEmpty() ? "" : " · " + it.sizeText());
            TextView meta = Ui.text(this, sub, 11.5f, Ui.MUTED, false);
            Ui.gapDp(this, meta, 0, 6, 0, 0);
            card.addView(meta);

            // Hidden until the button is pressed. Deploy callbacks may arrive off the UI thread,
            // so every update is posted with runOnUiThread.
            final TextView status = Ui.text(this, "", 12, Ui.SUB, false);
            Ui.gapDp(this, status, 0, 10, 0, 0);
            status.setVisibility(View.GONE);
            card.addView(status);

            LinearLayout btnRow = Ui.row(this);
            Ui.gapDp(this, btnRow, 0, 12, 0, 0);
            LinearLayout btn = Ui.button(this, "下载并安装", true, null);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    status.setVisibility(View.VISIBLE);
                    status.setTextColor(Ui.SUB);
                    status.setText("准备中…");
                    // done does not re-enable the button; a fresh button appears only when the
                    // products page is rebuilt.
                    v.setEnabled(false);
                    Deploy.run(MainActivity.this, it, new Deploy.Cb() {
                        public void progress(final String text) {
                            runOnUiThread(new Runnable() {
                                public void run() { status.setTextColor(Ui.SUB); status.setText(text); }
                            });
                        }

                        // Gives Deploy this app's cache directory whenever it asks for a
                        // directory.
                        public File dir() { return getCacheDir(); }

                        public void done(final boolean ok, final String msg) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    status.setTextColor(ok ? Ui.OK : Ui.ERR);
                                    status.setText(msg);
                                }
                            });
                        }
                    });
                }
            });
            btnRow.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // 有包名的产物给「打开」
            if (!it.pkg.isEmpty()) {
                LinearLayout open = Ui.button(this, "打开", false, new View.OnClickListener() {
                    public void onClick(View v) { Deploy.openApp(MainActivity.this, it.pkg); }
                });
                Ui.gapDp(this, open, 10, 0, 0, 0);
                btnRow.addView(open, new LinearLayout.LayoutParams(Ui.dp(this, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            card.addView(btnRow);
        }
    }

    // ============ 分身页（分身记录存本地） ============

    private List<CloneRec> loadClones() {
        // A missing or empty preference parses as an empty array. Non-object entries and records
        // without a package are dropped. A parse failure returns whatever was collected before it.
        List<CloneRec> out = new ArrayList<CloneRec>();
        try {
            String raw = getSharedPreferences("xs_clones", MODE_PRIVATE).getString("list", "");
            JSONArray ja = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject o = ja.optJSONObject(i);
                if (o == null) continue;
                CloneRec r = new CloneRec();
                r.name = o.optString("name"); r.pkg = o.optString("pkg"); r.origin = o.optString("origin");
                r.iconPath = o.optString("iconPath"); r.ts = o.optLong("ts");
                if (!r.pkg.isEmpty()) out.add(r);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Writes the whole list in its current order over the previous value; apply() persists it
     * asynchronously. A field that fails to put is skipped, and the record is still appended.
     */
    private void saveClones() {
        JSONArray ja = new JSONArray();
        for (CloneRec r : clones) {
            JSONObject o = new JSONObject();
            try {
                o.put("name", r.name); o.put("pkg", r.pkg); o.put("origin", r.origin);
                o.put("iconPath", r.iconPath); o.put("ts", r.ts);
            } catch (Throwable ignored) {}
            ja.put(o);
        }
        getSharedPreferences("xs_clones", MODE_PRIVATE).edit().putString("list", ja.toString()).apply();
    }

    /**
     * View references such as addItems, busyTv, cloneList and listCountTv are replaced on every
     * build. The record list is reloaded from preferences, which saveClones keeps in step with
     * every change.
     */
    private View clonePage() {
        ScrollView sv = page();
        LinearLayout col = pageBody(sv);

        // 添加入口：从设备已安装应用中选择
        LinearLayout create = Ui.column(this);
        create.setBackground(Ui.roundStroke(Ui.BLUE_SOFT, 20, 0xFFD8E6FF, this));
        int pd = Ui.dp(this, 16);
        create.setPadding(pd, pd, pd, pd);
        Ui.gapDp(this, create, 0, 8, 0, 0);
        addPlus = Ui.column(this);
        addItems = Ui.column(this);
        addItems.addView(addEntry(true, "添加应用",
                "扫描手机上全部应用，点一个就能分身",
                new View.OnClickListener() { public void onClick(View v) { pickApp(); } }));
        addItems.addView(addEntry(false, "选择安装包", "从手机文件里选一个 APK 来分身",
                new View.OnClickListener() { public void onClick(View v) { askApkPermissionThenPick(); } }));
        addPlus.addView(addItems);
        create.addView(addPlus);

        addBusy = Ui.row(this);
        addBusy.setGravity(Gravity.CENTER_VERTICAL);
        addBusy.setVisibility(View.GONE);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        addBusy.addView(pb, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        busyTv = Ui.text(this, "正在创建分身…", 13, Ui.SUB, false);
        Ui.gapDp(this, busyTv, 10, 0, 0, 0);
        addBusy.addView(busyTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        create.addView(addBusy);
        col.addView(create);

        LinearLayout list = Ui.card(this);
        Ui.gapDp(this, list, 0, 16, 0, 0);
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, "我的分身", 13.5f, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listCountTv = Ui.text(this, "0 个", 11, Ui.BLUE, true);
        listCountTv.setGravity(Gravity.CENTER);
        listCountTv.setBackground(Ui.pill(Ui.BLUE_SOFT, this));
        listCountTv.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        head.addView(listCountTv);
        list.addView(head);
        list.addView(Ui.divider(this));
        cloneList = Ui.column(this);
        Ui.gapDp(this, cloneList, 0, 4, 0, 0);
        list.addView(cloneList);
        col.addView(list);

        // Replacing the contents instead of the list object keeps the same instance that the
        // callbacks below modify.
        clones.clear(); clones.addAll(loadClones());
        renderClones();
        return sv;
    }

    /**
     * Rows are rebuilt from scratch, with a divider between rows but none before the first. An
     * empty list shows a hint row, and the count badge is set in both cases.
     */
    private void renderClones() {
        if (cloneList == null) return;
        cloneList.removeAllViews();
        if (listCountTv != null) listCountTv.setText(clones.size() + " 个");
        if (clones.isEmpty()) {
            TextView e = Ui.text(this, "还没有分身，点上面的加号添加一个", 12.5f, Ui.SUB, false);
            e.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
            cloneList.addView(e);
            return;
        }
        for (int i = 0; i < clones.size(); i++) {
            if (i > 0) cloneList.addView(Ui.divider(this));
            cloneList.addView(cloneRow(clones.get(i)));
        }
    }

    /**
     * Install state is read once here to choose the label, colours and button text. Both click
     * handlers read it again at click time, so a row drawn earlier still performs the right
     * action.
     */
    private View cloneRow(final CloneRec r) {
        final boolean inst = Installer.installed(this, r.pkg);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));

        ImageView ic = new ImageView(this);
        rowIcon(ic, r, inst);
        row.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));

        LinearLayout mid = Ui.column(this);
        Ui.gapDp(this, mid, 12, 0, 0, 0);
        // A record with no name shows its package instead.
        TextView nm = Ui.text(this, r.name.isEmpty() ? r.pkg : r.name, 14, Ui.TEXT, true);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(nm);
        // The last install error is looked up only for records that are not installed. A non-empty
        // error switches the subtitle to the failure text and colour and allows up to three lines.
        String err = inst ? "" : Installer.lastError(this, r.pkg);
        TextView sub = Ui.text(this, inst ? "已就绪 · " + r.pkg
                : (err.isEmpty() ? "待安装 · " + r.pkg : "安装失败：" + err),
                10.5f, inst ? Ui.OK : (err.isEmpty() ? Ui.MUTED : Ui.ERR), false);
        if (err.isEmpty()) { sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END); }
        else { sub.setMaxLines(3); sub.setEllipsize(TextUtils.TruncateAt.END); }
        Ui.gapDp(this, sub, 0, 3, 0, 0);
        mid.addView(sub);
        row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 删除走长按菜单的「删除这条记录」
        LinearLayout act = Ui.smallButton(this, inst ? "打开" : "安装", true, new View.OnClickListener() {
            public void onClick(View v) {
                // A failed open shows a toast here. The whole-row click below performs the same
                // action without that toast.
                if (Installer.installed(MainActivity.this, r.pkg)) {
                    if (!Installer.open(MainActivity.this, r.pkg, store.card()))   // 已装→打开
                        Toast.makeText(MainActivity.this, "打开失败，请重新安装", Toast.LENGTH_SHORT).show();
                } else installClone(r);                            // 未装→安装
            }
        });
        Ui.gapDp(this, act, 10, 0, 0, 0);
        row.addView(act);

        // 点整行=同操作（安装/打开）；长按=重命名/换图标/卸载/删记录
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Installer.installed(MainActivity.this, r.pkg)) {
                    Installer.open(MainActivity.this, r.pkg, store.card());   // 已装→打开
                } else installClone(r);                                       // 未装→安装
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { cloneMenu(r); return true; }
        });
        return row;
    }

    /**
     * Generated clone APKs are looked for at files/clones/<pkg>.apk. Installing and deleting a
     * record both use this path.
     */
    private File cloneApk(String pkg) {
        return new File(new File(getFilesDir(), "clones"), pkg + ".apk");
    }

    /** 安装一个已生成的分身：root 可用则静默安装，否则或失败时走系统安装。 */
    private void installClone(final CloneRec r) {
        // A missing file, or one under 4096 bytes, counts as cleaned up and stops here. With root,
        // rootInstall runs on a worker thread; success clears the stored error and opens the
        // clone, and failure falls back to the system installer on the UI thread.
        final File f = cloneApk(r.pkg);
        if (!f.exists() || f.length() < 4096) {
            Toast.makeText(this, "分身安装包已清理，长按这条记录删掉后重新创建", Toast.LENGTH_LONG).show();
            return;
        }
        if (Installer.rootOk()) {
            Toast.makeText(this, "正在安装…", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() { public void run() {
                final boolean ok = Installer.rootInstall(f);
                runOnUiThread(new Runnable() { public void run() {
                    if (ok) {
                        Installer.setLastError(MainActivity.this, r.pkg, "");
                        renderClones();   // 刷新为「已就绪」
                        Toast.makeText(MainActivity.this, "已安装，正在打开…", Toast.LENGTH_SHORT).show();
                        Installer.open(MainActivity.this, r.pkg, store.card());   // 装完直接打开
                    } else systemInstall(f, r);
                }});
            }}).start();
            return;
        }
        systemInstall(f, r);
    }

    /** 系统安装器安装；未允许「安装未知应用」时先引导去设置。 */
    private void systemInstall(File apk, CloneRec r) {
        // When installs from this app are not allowed, the user is sent to settings and must tap
        // install again afterwards. A throw from Installer.install is stored as the record's last
        // error, and cloneRow then shows it.
        if (!Installer.canInstall(this)) {
            Installer.openSettings(this);
            Toast.makeText(this, "请先允许「安装未知应用」，再回来点安装", Toast.LENGTH_LONG).show();
            return;
        }
        try { Installer.install(this, apk, r.pkg); Toast.makeText(this, "请在系统弹窗中点「安装」", Toast.LENGTH_LONG).show(); }
        catch (Throwable e) {
            Installer.setLastError(this, r.pkg, "提交安装失败：" + e.getMessage());
            Toast.makeText(this, "提交安装失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * which follows the order of opts: 0 rename, 1 new icon, 2 uninstall, 3 delete. Uninstall
     * leaves the record in the list, where it then shows as pending install.
     */
    private void cloneMenu(final CloneRec r) {
        String[] opts = {"修改名称", "修改图标", "卸载分身", "删除这条记录"};
        new AlertDialog.Builder(this).setTitle(r.name.isEmpty() ? r.pkg : r.name)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) renameClone(r);
                        else if (which == 1) { iconTarget = r; pickIcon(); }
                        else if (which == 2) Clone.uninstall(MainActivity.this, r.pkg);
                        else {   // 删除这条记录：从列表移除 + 删安装包
                            clones.remove(r); saveClones(); renderClones();
                            // The APK is deleted after the record is saved; a false return from
                            // delete is ignored.
                            cloneApk(r.pkg).delete();
                        }
                    }
                }).show();
    }

    /** 修改分身显示名（长按→修改名称），回写记录并刷新列表。 */
    private void renameClone(final CloneRec r) {
        // Input is trimmed. A blank entry keeps the old name, and a name longer than 30 characters
        // is cut to its first 30, so 35 characters become 30.
        LinearLayout box = Ui.column(this);
        int p = Ui.dp(this, 18);
        box.setPadding(p, Ui.dp(this, 6), p, 0);
        final EditText et = new EditText(this);
        et.setText(r.name);
        et.setSingleLine(true);
        et.setTextSize(14);
        et.setTextColor(Ui.TEXT);
        et.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, this));
        et.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        box.addView(et);
        new AlertDialog.Builder(this).setTitle("修改名称").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String n = et.getText().toString().trim();
                        if (n.isEmpty()) return;
                        if (n.length() > 30) n = n.substring(0, 30);
                        r.name = n; saveClones(); renderClones();
                    }
                }).show();
    }

    /** 列表项头像：优先本地自定义图标，否则用已装分身或原应用的图标。 */
    private void rowIcon(ImageView iv, CloneRec r, boolean installed) {
        // Fallback order: the custom PNG file if it decodes; otherwise the clone's own icon when
        // installed or the source app's when not. If the source app's icon fails for an
        // uninstalled clone, the clone package is tried, and if that also fails the view stays
        // empty.
        if (r.iconPath != null && r.iconPath.length() > 0) {
            Bitmap bm = BitmapFactory.decodeFile(r.iconPath);
            if (bm != null) { iv.setImageBitmap(bm); return; }
        }
        try { iv.setImageDrawable(getPackageManager().getApplicationIcon(installed ? r.pkg : r.origin)); }
        catch (Throwable e) {
            if (!installed) {
                try { iv.setImageDrawable(getPackageManager().getApplicationIcon(r.pkg)); } catch (Throwable ignored) {}
            }
        }
    }

    /** 回到前台时，若有刚装好的待打开分身则刷新列表并自动打开。 */
    private void autoOpenPending() {
        // Returns without opening when no package is pending or the pending one is not installed
        // yet.
        String pending = Installer.takePendingOpen(this);
        if (pending == null || !Installer.installed(this, pending)) return;
        if (cloneList != null) renderClones();
        // When open fails, the list was still refreshed above, and the toast points the user to
        // the row's open button.
        if (!Installer.open(this, pending, store.card())) {
            Toast.makeText(this, "分身已安装，点列表里的「打开」进入", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * on swaps the add entry for the spinner row. A null or empty stage keeps the previous stage
     * text, which is why callers pass "" when hiding.
     */
    private void setBusy(boolean on, String stage) {
        if (addItems != null) addItems.setVisibility(on ? View.GONE : View.VISIBLE);
        if (addBusy != null) addBusy.setVisibility(on ? View.VISIBLE : View.GONE);
        if (busyTv != null && stage != null && !stage.isEmpty()) busyTv.setText(stage);
    }

    /** 添加应用：从设备已安装应用中选择。 */
    private void pickApp() {
        // The dialog opens at once with a loading tip and is filled by a background scan. all and
        // allLabels hold the sorted full set, and shown and shownLabels hold the filtered subset
        // the adapter reads; each label list stays index-aligned with its app list.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        int pd = Ui.dp(this, 14);
        root.setPadding(pd, pd, pd, pd);
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.round(Color.WHITE, 22, this));
        int cp = Ui.dp(this, 16);
        card.setPadding(cp, cp, cp, cp);

        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, "选择应用", 16, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = Ui.text(this, "关闭", 11.5f, Ui.SUB, true);
        x.setBackground(Ui.pill(0xFFF2F5FA, this));
        x.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        x.setClickable(true);
        x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        head.addView(x);
        card.addView(head);

        final EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("搜索应用名称");
        search.setTextSize(13.5f);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(0xFFB6C2D4);
        search.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, this));
        search.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        Ui.gapDp(this, search, 0, 12, 0, 0);
        card.addView(search);

        final TextView tip = Ui.text(this, "正在读取应用…", 12, Ui.SUB, false);
        Ui.gapDp(this, tip, 0, 10, 0, 0);
        card.addView(tip);

        final List<ApplicationInfo> all = new ArrayList<ApplicationInfo>();
        final List<String> allLabels = new ArrayList<String>();
        final List<ApplicationInfo> shown = new ArrayList<ApplicationInfo>();
        final List<String> shownLabels = new ArrayList<String>();
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int i) { return shown.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(final int i, View cv, ViewGroup parent) {
                LinearLayout row = Ui.row(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(MainActivity.this, 8), 0, Ui.dp(MainActivity.this, 8));
                ImageView iv = new ImageView(MainActivity.this);
                try { iv.setImageDrawable(shown.get(i).loadIcon(getPackageManager())); } catch (Throwable ignored) {}
                row.addView(iv, new LinearLayout.LayoutParams(Ui.dp(MainActivity.this, 38), Ui.dp(MainActivity.this, 38)));
                LinearLayout mid = Ui.column(MainActivity.this);
                Ui.gapDp(MainActivity.this, mid, 12, 0, 0, 0);
                TextView nm = Ui.text(MainActivity.this, shownLabels.get(i), 13.5f, Ui.TEXT, false);
                nm.setSingleLine(true);
                nm.setEllipsize(TextUtils.TruncateAt.END);
                mid.addView(nm);
                TextView pk = Ui.text(MainActivity.this, shown.get(i).packageName, 10, Ui.MUTED, false);
                pk.setSingleLine(true);
                pk.setEllipsize(TextUtils.TruncateAt.END);
                Ui.gapDp(MainActivity.this, pk, 0, 2, 0, 0);
                mid.addView(pk);
                row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(new Ui.Icon(MainActivity.this, Ui.Icon.CHEVRON, Ui.MUTED, 14));
                return row;
            }
        };

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current filtered list are ignored before the dialog closes
                // and the naming dialog opens.
                if (position < 0 || position >= shown.size()) return;
                dlg.dismiss();
                confirmClone(shown.get(position), shownLabels.get(position));
            }
        });
        Ui.gapDp(this, list, 0, 4, 0, 0);
        card.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 360)));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterApps(String.valueOf(s), all, allLabels, shown, shownLabels);
                adapter.notifyDataSetChanged();
                // Until the scan finishes, all is empty, so the tip keeps its loading text instead
                // of showing the no-match text.
                if (all.isEmpty()) return;
                tip.setText(shown.isEmpty() ? "没有匹配的应用" : "");
                tip.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
            }
            public void afterTextChanged(Editable s) {}
        });

        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();

        // 后台读取可启动的已安装应用并按名称排序，不阻塞选择窗口。
        new Thread(new Runnable() {
            public void run() {
                final List<ApplicationInfo> tmp = new ArrayList<ApplicationInfo>();
                final List<String> tmpLabels = new ArrayList<String>();
                try {
                    PackageManager pm = getPackageManager();
                    for (ApplicationInfo pi : pm.getInstalledApplications(0)) {
                        // Packages starting with this app's own prefix, and apps without a launch
                        // intent, are left out.
                        if (pi.packageName.startsWith("com.renralia.sign")) continue;
                        if (pm.getLaunchIntentForPackage(pi.packageName) == null) continue;
                        tmp.add(pi); tmpLabels.add(String.valueOf(pi.loadLabel(pm)));
                    }
                } catch (Throwable ignored) {}
                // Indices are sorted instead of the lists so that tmp and tmpLabels stay paired.
                // The comparison ignores case, so "alpha" sorts before "Beta".
                final List<Integer> idx = new ArrayList<Integer>();
                for (int i = 0; i < tmp.size(); i++) idx.add(i);
                Collections.sort(idx, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        return tmpLabels.get(a).compareToIgnoreCase(tmpLabels.get(b));
                    }
                });
                // The shared lists are filled only on the UI thread, where the filter and the
                // adapter read them.
                runOnUiThread(new Runnable() { public void run() {
                    for (Integer i : idx) {
                        all.add(tmp.get(i)); allLabels.add(tmpLabels.get(i));
                    }
                    filterApps("", all, allLabels, shown, shownLabels);
                    adapter.notifyDataSetChanged();
                    // An empty scan shows the no-apps text; otherwise the tip is hidden unless the
                    // filter left nothing.
                    tip.setText(all.isEmpty() ? "没有找到可添加的应用" : (shown.isEmpty() ? "没有匹配的应用" : ""));
                    tip.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
                }});
            }
        }).start();
    }

    /**
     * Rebuilds shown and shownLabels from all. A null or blank query matches everything; otherwise
     * a case-insensitive substring of the label or the package name is required. Example: " Chat "
     * becomes "chat" and matches the label "GroupChat".
     */
    private static void filterApps(String q, List<ApplicationInfo> all, List<String> labels,
                                   List<ApplicationInfo> shown, List<String> shownLabels) {
        shown.clear();
        shownLabels.clear();
        String key = q == null ? "" : q.trim().toLowerCase();
        for (int i = 0; i < all.size(); i++) {
            String label = labels.get(i);
            if (key.isEmpty()
                    || label.toLowerCase().contains(key)
                    || all.get(i).packageName.toLowerCase().contains(key)) {
                shown.add(all.get(i));
                shownLabels.add(label);
            }
        }
    }

    /**
     * brand selects the filled tile with a white icon; false gives the outlined tile. The whole
     * row is the click target for go.
     */
    private View addEntry(boolean brand, String title, String sub, View.OnClickListener go) {
        LinearLayout e = Ui.row(this);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setClickable(true);
        e.setFocusable(true);
        e.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        e.setOnClickListener(go);

        LinearLayout ico = Ui.column(this);
        ico.setGravity(Gravity.CENTER);
        ico.setBackground(brand ? Ui.round(Ui.BLUE, 13, this)
                : Ui.roundStroke(Color.WHITE, 13, 0xFFD8E6FF, this));
        ico.addView(new Ui.Icon(this, brand ? Ui.Icon.PLUS : Ui.Icon.FILE, brand ? Color.WHITE : Ui.BLUE, 19),
                new LinearLayout.LayoutParams(Ui.dp(this, 19), Ui.dp(this, 19)));
        e.addView(ico, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));

        LinearLayout mid = Ui.column(this);
        Ui.gapDp(this, mid, 13, 0, 0, 0);
        mid.addView(Ui.text(this, title, 14.5f, Ui.TEXT, true));
        TextView subt = Ui.text(this, sub, 11, Ui.SUB, false);
        Ui.gapDp(this, subt, 0, 3, 0, 0);
        mid.addView(subt);
        e.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        e.addView(new Ui.Icon(this, Ui.Icon.CHEVRON, Ui.MUTED, 16));
        return e;
    }

    /** 手动选 APK：弹出系统文件选择器，选中后在 onActivityResult 里处理。 */
    private void openApkPicker() {
        if (busy) { Toast.makeText(this, "已有分身任务在进行", Toast.LENGTH_SHORT).show(); return; }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(Intent.createChooser(i, "选择 APK 文件"), REQ_APK); }
        catch (Throwable t) { Toast.makeText(this, "没有可用的文件选择器", Toast.LENGTH_SHORT).show(); }
    }

    /** 旧版 Android 读外部存储需先授权（13+ 不需要）：有则直开，无则请求，授权回来再开。 */
    private void askApkPermissionThenPick() {
        // From API 33 on, no storage permission is requested and the picker opens directly.
        if (Build.VERSION.SDK_INT >= 33) { openApkPicker(); return; }
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) { openApkPicker(); return; }
        requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_NOTIF) {   // 通知权限结果 → 开了就提示
            if (Notif.allowed(this)) Toast.makeText(this, "通知已开启", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code == REQ_PERM) openApkPicker();   // 无论允许或拒绝都打开选择器
    }

    /** 选中文件 → 拷进私有缓存 → 读包名 → 命名分身确认 → 走克隆流程。 */
    private void onApkPicked(Intent data) {
        // The picked file is copied to cache/pick.apk, with any earlier copy deleted first, so
        // each pick overwrites the last. The display name defaults to the placeholder text when
        // the provider gives none.
        Uri uri = data.getData();
        if (uri == null) return;
        final File out = new File(getCacheDir(), "pick.apk");
        out.delete();
        String display = "未命名";
        try {   // 取原始文件名（作分身默认名）
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (ni >= 0 && c.moveToFirst()) display = c.getString(ni);
                c.close();
            }
        } catch (Throwable ignored) {}
        try {   // 流式拷贝 Uri → 私有缓存 pick.apk
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) throw new Exception("无法打开文件");
            try (is; FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                os.flush();
            }
        } catch (Throwable e) { Toast.makeText(this, "读取文件失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); return; }
        // Copies under 2048 bytes are rejected before aapt is run on them.
        if (out.length() < 2048) { Toast.makeText(this, "文件太小，不像一个 APK", Toast.LENGTH_LONG).show(); return; }
        final String pkg = readPkg(out.getAbsolutePath());
        if (pkg == null || pkg.isEmpty()) { Toast.makeText(this, "读不出包名，请确认选择的是 APK 安装包", Toast.LENGTH_LONG).show(); return; }
        // The suffix check ignores case: "Foo.APK" becomes "Foo" and "Foo" stays as it is.
        final String baseName = display.toLowerCase().endsWith(".apk") ? display.substring(0, display.length() - 4) : display;
        // 命名分身
        LinearLayout nameBox = Ui.column(this);
        int p = Ui.dp(this, 18);
        nameBox.setPadding(p, Ui.dp(this, 4), p, 0);
        nameBox.addView(Ui.text(this, "分身名称", 11.5f, Ui.SUB, false));
        final EditText nameIn = new EditText(this);
        nameIn.setText(baseName + " 分身");
        nameIn.setSingleLine(true);
        nameIn.setTextSize(14);
        nameIn.setTextColor(Ui.TEXT);
        nameIn.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, this));
        nameIn.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.gapDp(this, nameIn, 0, 6, 0, 0);
        nameBox.addView(nameIn);
        // 包信息卡
        LinearLayout info = Ui.row(this);
        info.setGravity(Gravity.CENTER_VERTICAL);
        Ui.gapDp(this, info, 0, 14, 0, 0);
        LinearLayout ico = Ui.column(this);
        ico.setGravity(Gravity.CENTER);
        ico.setBackground(Ui.round(Ui.BLUE_SOFT, 11, this));
        ico.addView(new Ui.Icon(this, Ui.Icon.FILE, Ui.BLUE, 18), new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        info.addView(ico, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        LinearLayout im = Ui.column(this);
        Ui.gapDp(this, im, 12, 0, 0, 0);
        TextView nm = Ui.text(this, display, 12.5f, Ui.TEXT, true);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        im.addView(nm);
        TextView sm = Ui.text(this, pkg + " · " + sizeText(out.length()), 10.5f, Ui.MUTED, false);
        sm.setSingleLine(true); sm.setEllipsize(TextUtils.TruncateAt.END);
        Ui.gapDp(this, sm, 0, 3, 0, 0);
        im.addView(sm);
        info.addView(im, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nameBox.addView(info);
        new AlertDialog.Builder(this).setTitle("上传并创建分身").setView(nameBox)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String n = nameIn.getText().toString().trim();
                        // A blank name falls back to the default, and a name over 30 characters is
                        // cut to 30, as in the app-list flow.
                        if (n.isEmpty()) n = baseName + " 分身";
                        if (n.length() > 30) n = n.substring(0, 30);
                        startCloneFromFile(out, pkg, n);
                    }
                }).show();
    }

    /** 用所选 APK 文件生成分身，成功后加入列表。 */
    private void startCloneFromFile(final File apk, final String pkg, final String name) {
        // Uses the same busy handling as startClone: set before the worker starts and cleared in
        // done through h, with stage text also posted through h. On success the record stores the
        // entered name, the new package and the picked package as origin, and is inserted at the
        // top.
        if (busy) { Toast.makeText(this, "已有分身任务在进行", Toast.LENGTH_SHORT).show(); return; }
        busy = true;
        setBusy(true, "正在准备上传…");
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            Clone.runFile(MainActivity.this, apk, pkg, name, store.card(), Store.deviceId(MainActivity.this), new Clone.Cb() {
                public void stage(final String s) { h.post(new Runnable() { public void run() { setBusy(true, s); } }); }
                public void progress(int p) {}
                public void done(final boolean ok, final String msg, final String newPkg) {
                    h.post(new Runnable() { public void run() {
                        busy = false; setBusy(false, "");
                        if (ok && newPkg != null && !newPkg.isEmpty()) {
                            CloneRec rec = new CloneRec();
                            rec.name = name; rec.pkg = newPkg; rec.origin = pkg; rec.ts = System.currentTimeMillis();
                            clones.add(0, rec); saveClones(); renderClones();
                            Toast.makeText(MainActivity.this, "分身已就绪，点「打开」即可进入", Toast.LENGTH_LONG).show();
                        } else Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }});
                }
            });
        }}).start();
    }

    /** 用 /system/bin/aapt dump badging 读 APK 包名；失败返回 null。 */
    private static String readPkg(String apk) {
        // Runs aapt dump badging with stderr merged, takes the first line starting with "package:"
        // and returns the first name='…' value in it. Example: package: name='a.b' versionCode='1'
        // yields "a.b". No such line, or any exception, gives null.
        try {
            Process p = new ProcessBuilder("/system/bin/aapt", "dump", "badging", apk)
                    .redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line, pkg = null;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("package:")) {
                    Matcher m = Pattern.compile("name='([^']+)'").matcher(line);
                    if (m.find()) { pkg = m.group(1); break; }
                }
            }
            r.close(); p.destroy();
            return pkg;
        } catch (Throwable e) { return null; }
    }

    /**
     * Uses binary units: 1048576 bytes or more show one decimal in MB, smaller sizes show whole KB
     * rounded down. Example: 3670016 gives "3.5 MB" and 1500 gives "1 KB".
     */
    private static String sizeText(long b) {
        if (b >= 1048576) return String.format("%.1f MB", b / 1048576f);
        return (b / 1024) + " KB";
    }

    /** 命名分身 + 选头像，确认后开始分身 */
    private void confirmClone(final ApplicationInfo ai, final String label) {
        // Both are cleared so that an avatar picked now becomes this new clone's preview and is
        // not written to a record picked earlier.
        pendingIcon = null;
        iconTarget = null;
        LinearLayout box = Ui.column(this);
        int p = Ui.dp(this, 18);
        box.setPadding(p, Ui.dp(this, 4), p, 0);
        box.addView(Ui.text(this, "分身名称", 11.5f, Ui.SUB, false));
        final EditText nameIn = new EditText(this);
        nameIn.setText(label + " 分身");
        nameIn.setSingleLine(true);
        nameIn.setTextSize(14);
        nameIn.setTextColor(Ui.TEXT);
        nameIn.setHintTextColor(0xFFB6C2D4);
        nameIn.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, this));
        nameIn.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.gapDp(this, nameIn, 0, 6, 0, 0);
        box.addView(nameIn);

        TextView il = Ui.text(this, "分身头像", 11.5f, Ui.SUB, false);
        Ui.gapDp(this, il, 0, 14, 0, 0);
        box.addView(il);
        LinearLayout ib = Ui.row(this);
        ib.setGravity(Gravity.CENTER_VERTICAL);
        Ui.gapDp(this, ib, 0, 8, 0, 0);
        iconPreview = new ImageView(this);
        try { iconPreview.setImageDrawable(ai.loadIcon(getPackageManager())); } catch (Throwable ignored) {}
        ib.addView(iconPreview, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        LinearLayout iconBtn = Ui.smallButton(this, "选择图片", false, new View.OnClickListener() {
            public void onClick(View v) { pickIcon(); }
        });
        Ui.gapDp(this, iconBtn, 12, 0, 0, 0);
        ib.addView(iconBtn);
        box.addView(ib);

        new AlertDialog.Builder(this).setTitle("创建「" + label + "」的分身").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String n = nameIn.getText().toString().trim();
                        if (n.isEmpty()) n = label + " 分身";
                        if (n.length() > 30) n = n.substring(0, 30);
                        // pendingIcon is read only on confirmation, so it holds the image picked
                        // last while the dialog was open, or null if none was picked.
                        startClone(ai, label, n, pendingIcon);
                    }
                }).show();
    }

    /** 用系统选择器选分身头像 */
    private void pickIcon() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(Intent.createChooser(i, "选择分身头像"), REQ_ICON); }
        catch (Throwable t) { Toast.makeText(this, "没有可用的图片选择器", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled results and results without data are ignored for every request code.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_APK) { onApkPicked(data); return; }   // 选 APK 的文件选择回调
        if (req == Exchange.REQ_QR) {   // 换钱页选二维码图片的回调
            if (exchange != null) exchange.onQrPicked(data.getData());
            return;
        }
        // From here on, only avatar picks with a content URI are handled.
        if (req != REQ_ICON || data.getData() == null) return;
        // 头像：居中裁成正方形并缩放到 192×192
        try {
            InputStream is = getContentResolver().openInputStream(data.getData());
            Bitmap bm;
            try { bm = BitmapFactory.decodeStream(is); } finally { if (is != null) is.close(); }
            if (bm == null) { Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show(); return; }
            // Centre crop: for a 400×300 image sq is 300 and the crop starts at x 50, y 0. The
            // square is then scaled with filtering to 192×192 and encoded as PNG.
            int sq = Math.min(bm.getWidth(), bm.getHeight());
            Bitmap square = Bitmap.createBitmap(bm, (bm.getWidth() - sq) / 2, (bm.getHeight() - sq) / 2, sq, sq);
            Bitmap icon = Bitmap.createScaledBitmap(square, 192, 192, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (iconTarget != null) {   // 列表项改图标：落本地文件 + 刷新行
                File dir = new File(getFilesDir(), "clone_icons");
                dir.mkdirs();
                // The file is named after the clone's package, so a later icon change overwrites
                // the same file.
                File f = new File(dir, iconTarget.pkg + ".png");
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bos.toByteArray()); fo.flush(); fo.close();
                iconTarget.iconPath = f.getAbsolutePath();
                saveClones(); renderClones();
                // Cleared after saving so a later pick in the create dialog is not written to this
                // record.
                iconTarget = null;
                Toast.makeText(this, "图标已更新", Toast.LENGTH_SHORT).show();
            } else {                    // 创建分身前选头像
                pendingIcon = bos.toByteArray();
                if (iconPreview != null) iconPreview.setImageBitmap(icon);
            }
        } catch (Throwable t) { Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Clone.run is given the app label and icon; the entered name is kept only in the local
     * record. On success, a new package that is already installed is opened directly. Otherwise
     * the user is told to confirm the system install prompt, and autoOpenPending may open it on
     * return.
     */
    private void startClone(ApplicationInfo ai, String label, String name, byte[] icon) {
        if (busy) { Toast.makeText(this, "已有分身任务在进行", Toast.LENGTH_SHORT).show(); return; }
        busy = true;
        setBusy(true, "正在准备…");
        final String pkg = ai.packageName;
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            Clone.run(MainActivity.this, pkg, label, icon, store.card(), Store.deviceId(MainActivity.this), new Clone.Cb() {
                public void stage(final String stage) {
                    h.post(new Runnable() { public void run() { setBusy(true, stage); } });
                }
                public void progress(int p) {}
                public void done(final boolean ok, final String msg, final String newPkg) {
                    h.post(new Runnable() { public void run() {
                        busy = false;
                        setBusy(false, "");
                        if (ok && newPkg != null && !newPkg.isEmpty()) {
                            CloneRec rec = new CloneRec();
                            rec.name = name; rec.pkg = newPkg; rec.origin = pkg; rec.ts = System.currentTimeMillis();
                            clones.add(0, rec); saveClones(); renderClones();
                            if (Installer.installed(MainActivity.this, newPkg)) {   // 已装好→直接打开
                                Installer.setLastError(MainActivity.this, newPkg, "");
                                Toast.makeText(MainActivity.this, "已自动安装，正在打开分身…", Toast.LENGTH_SHORT).show();
                                Installer.open(MainActivity.this, newPkg, store.card());
                            } else Toast.makeText(MainActivity.this,
                                    "分身包已生成，在系统弹窗点一次「安装」就能打开", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }});
                }
            });
        }}).start();
    }

    // ============ 我的页 ============

    private View mePage() {
        // Built fresh on each visit from the store's current values. The days figure is 0 whenever
        // the store is locked.
        ScrollView sv = page();
        LinearLayout col = pageBody(sv);

        // —— 顶部个人信息卡：品牌色，左大标题 + 副标，右标签 ——
        boolean unlocked = store.unlocked();
        long days = unlocked ? store.daysLeft() : 0;
        LinearLayout banner = Ui.column(this);
        banner.setBackground(Ui.round(Ui.BLUE, 22, this));
        banner.setElevation(Ui.dp(this, 6));
        int bp = Ui.dp(this, 20);
        banner.setPadding(bp, bp, bp, bp);
        Ui.gapDp(this, banner, 0, 4, 0, 0);

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = Ui.column(this);
        TextView h1 = Ui.text(this, "星速签", 18, Color.WHITE, true);
        titles.addView(h1);
        TextView h2 = Ui.text(this, "设备 " + Store.deviceId(this), 11, 0xCCFFFFFF, false);
        Ui.gapDp(this, h2, 0, 5, 0, 0);
        titles.addView(h2);
        top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView st = Ui.text(this, unlocked ? "已激活" : "已过期", 11, 0xFFFFFFFF, true);
        st.setGravity(Gravity.CENTER);
        st.setBackground(Ui.pill(unlocked ? 0x33FFFFFF : 0x59F04438, this));
        st.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        top.addView(st);
        banner.addView(top);

        View div = new View(this);
        div.setBackgroundColor(0x33FFFFFF);
        // Math.max keeps the divider at least one pixel tall whatever Ui.dp returns.
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(this, 1)));
        divLp.topMargin = Ui.dp(this, 18);
        divLp.bottomMargin = Ui.dp(this, 16);
        banner.addView(div, divLp);

        LinearLayout stats = Ui.row(this);
        stats.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout sl = Ui.column(this);
        sl.addView(Ui.text(this, "剩余天数", 11, 0xCCFFFFFF, false));
        LinearLayout dr = Ui.row(this);
        dr.setGravity(Gravity.BOTTOM);
        dr.addView(Ui.text(this, String.valueOf(days), 28, Color.WHITE, true));
        TextView u = Ui.text(this, " 天", 11, 0xCCFFFFFF, false);
        Ui.gapDp(this, u, 0, 0, 0, 7);
        dr.addView(u);
        Ui.gapDp(this, dr, 0, 3, 0, 0);
        sl.addView(dr);
        stats.addView(sl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout exp = Ui.column(this);
        exp.setGravity(Gravity.END);
        exp.addView(Ui.text(this, "到期时间", 11, 0xCCFFFFFF, false));
        // A dash is shown when no expiry text is stored.
        TextView ev = Ui.text(this, store.expireText().isEmpty() ? "—" : store.expireText(), 13, Color.WHITE, true);
        Ui.gapDp(this, ev, 0, 7, 0, 0);
        exp.addView(ev);
        stats.addView(exp);
        banner.addView(stats);
        col.addView(banner);

        // —— 账号区 ——
        LinearLayout acct = Ui.card(this);
        int ap = Ui.dp(this, 18);
        acct.setPadding(ap, ap, ap, ap);
        Ui.gapDp(this, acct, 0, 16, 0, 0);

        LinearLayout ar = Ui.row(this);
        ar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout ach = Ui.column(this);
        ach.setGravity(Gravity.CENTER);
        ach.setBackground(Ui.round(Ui.BLUE_SOFT, 12, this));
        ach.addView(new Ui.Icon(this, Ui.Icon.KEY, Ui.BLUE, 18), new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        ar.addView(ach, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        TextView al = Ui.text(this, "卡密", 13.5f, Ui.SUB, false);
        Ui.gapDp(this, al, 14, 0, 0, 0);
        ar.addView(al, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The card is shown through Store.mask rather than in full.
        ar.addView(Ui.text(this, Store.mask(store.card()), 13, Ui.TEXT, true));
        acct.addView(ar);

        View d2 = Ui.divider(this);
        LinearLayout.LayoutParams d2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(this, 1)));
        d2Lp.topMargin = Ui.dp(this, 16);
        d2Lp.bottomMargin = Ui.dp(this, 16);
        acct.addView(d2, d2Lp);

        LinearLayout act = Ui.row(this);
        act.addView(Ui.button(this, "重新验证", true, new View.OnClickListener() {
            // Verification runs in the background and only updates the header badge or redirects;
            // this page is not rebuilt with new values.
            public void onClick(View v) { Toast.makeText(MainActivity.this, "正在校验…", Toast.LENGTH_SHORT).show(); verifyAsync(); }
        }), new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout sw = Ui.button(this, "换卡", false, new View.OnClickListener() {
            // The store is cleared before goGate, so the gate starts without a card and any later
            // onResume here would also redirect.
            public void onClick(View v) { store.clear(); goGate(); }
        });
        Ui.gapDp(this, sw, 12, 0, 0, 0);
        act.addView(sw, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        acct.addView(act);
        col.addView(acct);

        // —— 工具区（图标箭头列表） ——
        LinearLayout tools = Ui.card(this);
        int tp = Ui.dp(this, 18);
        tools.setPadding(tp, Ui.dp(this, 6), tp, Ui.dp(this, 6));
        Ui.gapDp(this, tools, 0, 16, 0, 0);
        // 工具：交流群 / 运行环境（重开环境感知面板）
        tools.addView(entryRow(Ui.Icon.USER, "官方交流群", "QQ 群 · 使用问题与反馈",
                new View.OnClickListener() { public void onClick(View v) { open("https://qm.qq.com/q/exampleGroup"); } }));
        tools.addView(Ui.divider(this));
        tools.addView(entryRow(Ui.Icon.SHIELD, "运行环境", "v1.0.46 · 查看检测详情",
                new View.OnClickListener() { public void onClick(View v) { showEnvPanel(); } }));
        col.addView(tools);

        return sv;
    }

    /**
     * Same row layout as addEntry, but always with the tinted icon tile. The whole row triggers
     * go.
     */
    private LinearLayout entryRow(int iconType, String title, String sub, View.OnClickListener go) {
        LinearLayout e = Ui.row(this);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        LinearLayout ico = Ui.column(this);
        ico.setGravity(Gravity.CENTER);
        ico.setBackground(Ui.round(Ui.BLUE_SOFT, 12, this));
        ico.addView(new Ui.Icon(this, iconType, Ui.BLUE, 18), new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        e.addView(ico, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        LinearLayout mid = Ui.column(this);
        Ui.gapDp(this, mid, 14, 0, 0, 0);
        mid.addView(Ui.text(this, title, 14.5f, Ui.TEXT, true));
        TextView s = Ui.text(this, sub, 11, Ui.MUTED, false);
        Ui.gapDp(this, s, 0, 3, 0, 0);
        mid.addView(s);
        e.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        e.addView(new Ui.Icon(this, Ui.Icon.CHEVRON, Ui.MUTED, 13), new LinearLayout.LayoutParams(Ui.dp(this, 13), Ui.dp(this, 13)));
        e.setClickable(true);
        e.setOnClickListener(go);
        return e;
    }

    /**
     * A failure to start a viewer, such as no app handling the URI, is swallowed.
     */
    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ignored) {}
    }

    /**
     * Does nothing without a card. Only failure messages containing one of the listed keywords
     * clear the store and go to the gate; other failures and exceptions leave the current state
     * unchanged.
     */
    private void verifyAsync() {
        final String card = store.card();
        if (card.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject d = Net.verify(card, Store.deviceId(MainActivity.this));
                    if (d.optBoolean("ok", false)) {
                        long expire = d.optLong("expire", store.expire());
                        // The response's expire falls back to the stored value, and only a
                        // positive value is saved together with its text.
                        if (expire > 0) store.save(card, expire, d.optString("expire_text", store.expireText()));
                        runOnUiThread(new Runnable() { public void run() { updatePill(); } });
                    } else {
                        String msg = d.optString("msg", "");
                        if (msg.contains("过期") || msg.contains("作废") || msg.contains("不存在")
                                || msg.contains("未激活") || msg.contains("解绑") || msg.contains("设备")) {
                            runOnUiThread(new Runnable() {
                                public void run() { store.clear(); goGate(); }
                            });
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    /** 本地分身列表记录。 */
    private static class CloneRec {
        /**
         * Fields default to empty strings, so isEmpty checks in rows and menus need no null test.
         * ts is the creation time in milliseconds and is saved with each record.
         */
        String name = "", pkg = "", origin = "", iconPath = ""; long ts;
    }
}
