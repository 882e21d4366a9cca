/*
 * Runs a scrollable screen for moving money between Alipay and WeChat. It shows a rules card, a
 * card for binding a receiving QR code per kind, an order form with a live fee preview, and the
 * user's order list. Network calls run on plain background threads and hand their results back
 * through runOnUiThread, where the shared fields are updated and render rebuilds the whole screen.
 * The loading and busy flags allow one load and one submit or cancel at a time, and a running
 * submit or cancel also blocks load. Amounts stay as integer cents throughout and become yuan only
 * for display and the request form.
 */
package com.renralia.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background threads never touch the mutable fields: they work from final locals captured before
 * they start, and they write results back inside runOnUiThread.
 */
public final class Exchange {

    private final Activity act;
    private final Store store;

    /**
     * Request code passed to startActivityForResult in pickQr, so the result of the image chooser
     * can be told apart from other requests.
     */
    public static final int REQ_QR = 3004;

    /**
     * Root column of the screen; null until build runs, and render and onShown do nothing while it
     * is null.
     */
    private LinearLayout box;

    /**
     * Per-order limits in cents (1000 shows as 10.00 yuan); these defaults hold until applyConfig
     * replaces them with the server's min and max.
     */
    private int min = 1000;
    private int max = 100000;
    /**
     * Fee tiers as {limitCents, feeCents}, kept in server order with non-positive limits dropped;
     * feeOf and ruleCard read them as if sorted by ascending limit.
     */
    private final List<int[]> tiers = new ArrayList<int[]>();
    private String notice = "";
    /**
     * Server account entries keyed by kind, rebuilt on each applyConfig; a kind counts as bound
     * only if it is present here and qrOf returns a non-empty code.
     */
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    /**
     * QR codes per kind, filled from the config and overwritten right after an upload so the new
     * code counts before the reload finishes; applyConfig overwrites the kinds it lists but never
     * removes a kind.
     */
    private final Map<String, String> qrLocal = new HashMap<String, String>();

    private JSONArray orders = new JSONArray();
    /**
     * loaded turns true after the first load finishes, whether or not it succeeded; until then the
     * order list shows the loading text. loading blocks overlapping loads, and busy marks a submit
     * or cancel in flight and also makes load return early.
     */
    private boolean loaded;
    private boolean loading;
    private boolean busy;
    /**
     * Message from the last load; while it is non-null the order list shows only this text, and a
     * load without failure resets it to null.
     */
    private String error;

    /**
     * Payment direction as kind strings; the kind in to must have a bound QR code before
     * submitOrder will send.
     */
    private String from = "alipay";
    private String to = "wechat";
    /**
     * Both views are recreated by every render, so they are nulled at its start; amountText keeps
     * the trimmed input across rebuilds and is written back into the new field.
     */
    private EditText amountEt;
    private TextView previewTv;
    private String amountText = "";

    /**
     * Kind chosen in pickQr, read back by onQrPicked because the picker result carries only the
     * image Uri.
     */
    private String qrKind = "";

    public Exchange(Activity act, Store store) {
        this.act = act;
        this.store = store;
    }

    public View build() {
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);

        box = Ui.column(act);
        int p = Ui.dp(act, 16);
        box.setPadding(p, p, p, Ui.dp(act, 24));

        sv.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Draws from the current defaults first, so the screen appears with the loading text
        // before the network answers; load then re-renders with real data.
        render();
        load();

        return sv;
    }

    /**
     * Reloads when the screen is shown again, but only after build has run and while no request is
     * running.
     */
    public void onShown() {
        if (box == null) return;
        if (loading || busy) return;
        load();
    }

    /**
     * Rebuilds every card from the fields and discards the old views; it runs after each load and
     * each direction change, so the typed amount survives only through amountText.
     */
    private void render() {
        if (box == null) return;
        box.removeAllViews();
        amountEt = null;
        previewTv = null;

        box.addView(ruleCard());
        View acCard = accountCard();
        Ui.gapDp(act, acCard, 0, 12, 0, 0);
        box.addView(acCard);
        View formCard = formCard();
        Ui.gapDp(act, formCard, 0, 12, 0, 0);
        box.addView(formCard);

        // orderBox is recreated here, so renderOrders always draws into the current layout.
        orderBox = Ui.column(act);
        Ui.gapDp(act, orderBox, 0, 18, 0, 0);
        box.addView(orderBox);
        renderOrders();
    }

    private View ruleCard() {
        LinearLayout c = Ui.card(act);
        c.addView(Ui.text(act, "换钱规则", 14.5f, Ui.TEXT, true));

        // The first and last tier fees give the range; with no tiers both are 0 and a single fee
        // is shown. Example: tiers {5000,100},{20000,300} show fees of 1 – 3 yuan.
        int minFee = tiers.isEmpty() ? 0 : tiers.get(0)[1];
        int maxFee = tiers.isEmpty() ? 0 : tiers.get(tiers.size() - 1)[1];
        String feeLine = minFee == maxFee
                ? "每笔手续费 " + num(minFee) + " 元"
                : "每笔手续费 " + num(minFee) + " – " + num(maxFee) + " 元，金额越大手续费越高";
        TextView fee = Ui.text(act, feeLine, 12.5f, Ui.SUB, false);
        Ui.gapDp(act, fee, 0, 8, 0, 0);
        c.addView(fee);

        // Only the maximum appears here; the minimum shows up in the preview and in the submit
        // toast.
        TextView rng = Ui.text(act, "单笔不能超过 " + num(max) + " 元", 12.5f, Ui.SUB, false);
        Ui.gapDp(act, rng, 0, 5, 0, 0);
        c.addView(rng);

        if (!notice.isEmpty()) {
            TextView n = Ui.text(act, notice, 12.5f, Ui.SUB, false);
            Ui.gapDp(act, n, 0, 5, 0, 0);
            c.addView(n);
        }
        return c;
    }

    private View accountCard() {
        LinearLayout c = Ui.card(act);
        c.addView(Ui.text(act, "收款码", 14.5f, Ui.TEXT, true));
        c.addView(kindRow("alipay"));
        View dv = Ui.divider(act);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, Ui.dp(act, 1)));
        dlp.topMargin = Ui.dp(act, 12);
        dlp.bottomMargin = Ui.dp(act, 12);
        dv.setLayoutParams(dlp);
        c.addView(dv);
        c.addView(kindRow("wechat"));
        return c;
    }

    private View kindRow(final String kind) {
        LinearLayout r = Ui.row(act);
        // A kind present in accounts but with an empty qr still counts as unbound, so the button
        // offers upload rather than replace.
        boolean bound = accounts.containsKey(kind) && qrOf(kind).length() > 0;

        LinearLayout left = Ui.column(act);
        left.addView(Ui.text(act, kindName(kind) + "收款码", 14f, Ui.TEXT, true));
        TextView st = Ui.text(act, bound ? "已绑定" : "未绑定", 12f,
                bound ? Ui.OK : Ui.MUTED, bound);
        Ui.gapDp(act, st, 0, 4, 0, 0);
        left.addView(st);
        r.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Both labels use the same handler: binding and replacing a code both go through pickQr
        // for this kind.
        r.addView(Ui.smallButton(act, bound ? "更换" : "上传收款码", !bound, new View.OnClickListener() {
            public void onClick(View v) { pickQr(kind); }
        }));
        return r;
    }

    private View formCard() {
        LinearLayout c = Ui.card(act);
        c.addView(Ui.text(act, "下单换钱", 14.5f, Ui.TEXT, true));

        LinearLayout seg = Ui.row(act);
        Ui.gapDp(act, seg, 0, 12, 0, 0);
        // A segment is highlighted only when from and to match its direction exactly; tapping it
        // calls setDir, which rebuilds the whole screen.
        seg.addView(seg("支付宝 → 微信", "alipay".equals(from) && "wechat".equals(to), new View.OnClickListener() {
            public void onClick(View v) { setDir("alipay", "wechat"); }
        }), new LinearLayout.LayoutParams(0, Ui.dp(act, 42), 1f));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, Ui.dp(act, 42), 1f);
        sp.leftMargin = Ui.dp(act, 10);
        seg.addView(seg("微信 → 支付宝", "wechat".equals(from) && "alipay".equals(to), new View.OnClickListener() {
            public void onClick(View v) { setDir("wechat", "alipay"); }
        }), sp);
        c.addView(seg);

        TextView hint = Ui.text(act, "用「付款方」给我们转账，我们通过「收款方」把本金放款给你", 11f, Ui.MUTED, false);
        Ui.gapDp(act, hint, 0, 8, 0, 0);
        c.addView(hint);

        amountEt = new EditText(act);
        amountEt.setSingleLine(true);
        // Decimal input allows yuan with cents to be typed; parseFen turns the text into cents.
        amountEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountEt.setTextSize(15f);
        amountEt.setTextColor(Ui.TEXT);
        amountEt.setHintTextColor(Ui.MUTED);
        amountEt.setHint("输入金额（元）");
        // Restores the amount typed before the last render.
        amountEt.setText(amountText);
        amountEt.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, act));
        amountEt.setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12));
        amountEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit updates amountText and the preview; submitOrder later parses this trimmed
            // text, not the view.
            public void afterTextChanged(Editable s) {
                amountText = s == null ? "" : s.toString().trim();
                updatePreview();
            }
        });
        Ui.gapDp(act, amountEt, 0, 12, 0, 0);
        c.addView(amountEt);

        previewTv = Ui.text(act, "", 12f, Ui.MUTED, false);
        Ui.gapDp(act, previewTv, 0, 10, 0, 0);
        c.addView(previewTv);
        // Fills the preview at once so a restored amount shows its fee without a further edit.
        updatePreview();

        LinearLayout submit = Ui.button(act, "提交订单", true, new View.OnClickListener() {
            public void onClick(View v) { submitOrder(); }
        });
        Ui.gapDp(act, submit, 0, 12, 0, 0);
        c.addView(submit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(act, 48)));
        return c;
    }

    private View seg(String label, boolean on, View.OnClickListener l) {
        LinearLayout t = Ui.row(act);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        t.setBackground(on
                ? Ui.roundStroke(Ui.BLUE_SOFT, 12, 0x55225BD2, act)
                : Ui.roundStroke(Color.WHITE, 12, Ui.STROKE, act));
        TextView tv = Ui.text(act, label, 13.5f, on ? Ui.BLUE : Ui.SUB, on);
        tv.setGravity(Gravity.CENTER);
        t.addView(tv);
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Taps on the direction already selected are ignored, so they cause no rebuild.
     */
    private void setDir(String f, String t) {
        if (from.equals(f) && to.equals(t)) return;
        from = f;
        to = t;
        render();
    }

    private LinearLayout orderBox;

    /**
     * Shows exactly one of the error, the loading text, the empty text or one card per order; an
     * error takes precedence even when orders are present.
     */
    private void renderOrders() {
        if (orderBox == null) return;
        orderBox.removeAllViews();

        LinearLayout head = Ui.row(act);
        head.addView(Ui.text(act, "我的订单", 14.5f, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Refresh calls load directly, so it is ignored while a load, submit or cancel is running.
        head.addView(Ui.smallButton(act, "刷新", false, new View.OnClickListener() {
            public void onClick(View v) { load(); }
        }));
        orderBox.addView(head);

        if (error != null) {
            TextView e = Ui.text(act, error, 12.5f, Ui.ERR, false);
            Ui.gapDp(act, e, 0, 10, 0, 0);
            orderBox.addView(e);
            return;
        }
        if (!loaded) {
            TextView l = Ui.text(act, "正在加载…", 12.5f, Ui.SUB, false);
            Ui.gapDp(act, l, 0, 10, 0, 0);
            orderBox.addView(l);
            return;
        }
        if (orders.length() == 0) {
            TextView none = Ui.text(act, "还没有换钱订单", 12.5f, Ui.MUTED, false);
            Ui.gapDp(act, none, 0, 10, 0, 0);
            orderBox.addView(none);
            return;
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o == null) continue;
            View card = orderCard(o);
            if (i > 0) Ui.gapDp(act, card, 0, 10, 0, 0);
            orderBox.addView(card);
        }
    }

    private View orderCard(final JSONObject o) {
        // A missing status reads as 0. Statuses 0, 1 and 2 each get their own pill colours and
        // every other value shares one set; only status 0 gets a cancel button.
        int status = o.optInt("status", 0);
        LinearLayout c = Ui.card(act);

        LinearLayout head = Ui.row(act);
        LinearLayout hl = Ui.column(act);
        hl.addView(Ui.text(act, o.optString("from_text") + " → " + o.optString("to_text"),
                14f, Ui.TEXT, true));
        TextView noview = Ui.text(act, "订单号 " + o.optString("no"), 11f, Ui.MUTED, false);
        Ui.gapDp(act, noview, 0, 4, 0, 0);
        hl.addView(noview);
        head.addView(hl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        int fg = status == 0 ? Ui.WARN : status == 1 ? Ui.BLUE
                : status == 2 ? Ui.OK : Ui.MUTED;
        int bg = status == 0 ? 0xFFFEF3E2 : status == 1 ? Ui.BLUE_SOFT
                : status == 2 ? 0xFFE7F8F0 : 0xFFF2F4F7;
        TextView pill = Ui.text(act, o.optString("status_text"), 11f, fg, true);
        pill.setBackground(Ui.pill(bg, act));
        pill.setPadding(Ui.dp(act, 10), Ui.dp(act, 5), Ui.dp(act, 10), Ui.dp(act, 5));
        head.addView(pill);
        c.addView(head);

        // These texts are shown as the server sends them; no amount arithmetic happens here.
        TextView amt = Ui.text(act, "金额 " + o.optString("amount_text") + " 元 · 手续费 "
                + o.optString("fee_text") + " 元 · 实付 " + o.optString("total_text") + " 元",
                12.5f, Ui.SUB, false);
        Ui.gapDp(act, amt, 0, 10, 0, 0);
        c.addView(amt);

        // optString gives "" for a missing key, so an order without a note shows no note line.
        String note = o.optString("admin_note");
        if (!note.isEmpty()) {
            TextView nv = Ui.text(act, "备注：" + note, 12f, Ui.SUB, false);
            Ui.gapDp(act, nv, 0, 5, 0, 0);
            c.addView(nv);
        }

        if (status == 0) {
            LinearLayout cancel = Ui.smallButton(act, "取消订单", false, new View.OnClickListener() {
                // The order number is read when the button is tapped; cancelOrder ignores an empty
                // one.
                public void onClick(View v) { cancelOrder(o.optString("no")); }
            });
            LinearLayout rr = Ui.row(act);
            rr.setGravity(Gravity.END);
            rr.addView(cancel);
            Ui.gapDp(act, rr, 0, 12, 0, 0);
            c.addView(rr);
        }
        return c;
    }

    /**
     * Checks run in order: no amount or a bad one, below min, above max, then fee and total.
     * Example: "50" gives 5000 cents, and with tiers {5000,100} feeOf returns 100, so the line
     * shows a fee of 1.00 and a total of 51.00.
     */
    private void updatePreview() {
        if (previewTv == null) return;
        int cents = parseFen(amountText);
        if (cents <= 0) {
            previewTv.setText("输入金额后显示手续费与实付金额");
            previewTv.setTextColor(Ui.MUTED);
            return;
        }
        if (cents < min) {
            previewTv.setText("单笔最少 " + money(min) + " 元");
            previewTv.setTextColor(Ui.ERR);
            return;
        }
        if (cents > max) {
            previewTv.setText("单笔最多 " + money(max) + " 元");
            previewTv.setTextColor(Ui.ERR);
            return;
        }
        int fee = feeOf(cents);
        int tot = cents + fee;
        previewTv.setText("手续费 " + money(fee) + " 元 · 实付合计 " + money(tot) + " 元");
        previewTv.setTextColor(Ui.BLUE);
    }

    /**
     * Fetches the config and then the orders on a background thread and applies both on the UI
     * thread. It returns silently while a request is running or the store is missing or locked,
     * and in that case loaded stays false.
     */
    public void load() {
        if (loading || busy) return;
        if (store == null || !store.unlocked()) return;
        loading = true;
        // Card and device id are read on the UI thread and captured as finals for the worker.
        final String cd = store.card();
        final String dv = Store.deviceId(act);
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                JSONObject cfg = null;
                JSONArray ord = null;
                // Config first; the order list is only fetched once the config request succeeds.
                try {
                    JSONObject r = Net.exchangeGet(cd, dv, "");
                    cfg = r;
                    if (!r.optBoolean("ok", false)) {
                        err = r.optString("msg", "加载失败");
                        cfg = null;
                    } else {
                        JSONObject o = Net.exchangeGet(cd, dv, "orders");
                        if (o.optBoolean("ok", false)) ord = o.optJSONArray("orders");
                        // Only a list the server fetched successfully is passed to
                        // ExchWatch.check, before the UI update.
                        if (ord != null) ExchWatch.check(act, ord);
                    }
                } catch (Throwable t) {
                    // Any exception, including one in the orders request, becomes the error
                    // message; cfg may already hold a good config at that point and is still
                    // applied.
                    err = "网络异常：" + t.getMessage();
                }
                final String fe = err;
                final JSONObject fc = cfg;
                final JSONArray fo = ord;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        // This also runs on failure, so the error or an empty list replaces the
                        // loading text. A rejected orders request that throws nothing leaves an
                        // empty list and no error.
                        loading = false;
                        loaded = true;
                        error = fe;
                        if (fc != null) applyConfig(fc);
                        orders = fo != null ? fo : new JSONArray();
                        render();
                    }
                });
            }
        }).start();
    }

    /**
     * Missing keys fall back to the defaults; tiers and accounts are cleared and rebuilt.
     */
    private void applyConfig(JSONObject cfg) {
        min = cfg.optInt("min", 1000);
        max = cfg.optInt("max", 100000);
        notice = cfg.optString("notice", "");
        tiers.clear();
        JSONArray arr = cfg.optJSONArray("tiers");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                int lim = t.optInt("limit", 0);
                int fee = t.optInt("fee", 0);
                if (lim > 0) tiers.add(new int[]{lim, fee});
            }
        }
        accounts.clear();
        JSONArray ac = cfg.optJSONArray("accounts");
        if (ac != null) {
            for (int i = 0; i < ac.length(); i++) {
                JSONObject a = ac.optJSONObject(i);
                if (a == null) continue;
                String kind = a.optString("kind");
                if (kind.isEmpty()) continue;
                accounts.put(kind, a);
                // Overwrites any code stored by a recent upload with the server's value for that
                // kind.
                qrLocal.put(kind, a.optString("qr"));
            }
        }
    }

    /**
     * Validates on the UI thread, then posts. An empty or unparseable field parses to 0, so it is
     * rejected by the min check whenever min is positive.
     */
    private void submitOrder() {
        if (busy) return;
        final int cents = parseFen(amountText);
        if (cents < min) { toast("单笔最少 " + money(min) + " 元"); return; }
        if (cents > max) { toast("单笔最多 " + money(max) + " 元"); return; }
        // Only the receiving kind in to must have a bound code.
        if (!accounts.containsKey(to) || qrOf(to).isEmpty()) {
            toast("请先上传" + kindName(to) + "收款码");
            return;
        }
        busy = true;
        final String cd = store.card();
        final String dv = Store.deviceId(act);
        // The amount is sent as yuan with two decimals, e.g. 1050 cents as 10.50; from and to are
        // set only by setDir from literal kinds.
        final String form = "sub=create&amount=" + money(cents) + "&from=" + from + "&to=" + to;
        new Thread(new Runnable() {
            public void run() {
                JSONObject r;
                try { r = Net.exchangePost(cd, dv, form); }
                catch (Throwable t) {
                    r = new JSONObject();
                    try { r.put("ok", false); r.put("msg", "网络异常：" + t.getMessage()); } catch (Throwable ig) {}
                }
                final JSONObject fr = r;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        busy = false;
                        if (fr.optBoolean("ok", false)) {
                            // Clears the stored amount; the field itself empties when the
                            // following load re-renders.
                            amountText = "";
                            toast(fr.optString("msg", "已提交"));
                            load();
                        } else {
                            toast(fr.optString("msg", "提交失败"));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blank numbers and calls made during another submit or cancel are ignored. The server
     * message, or a default, is shown whatever the outcome, and the list is then reloaded.
     */
    private void cancelOrder(final String no) {
        if (busy || no.isEmpty()) return;
        busy = true;
        final String cd = store.card();
        final String dv = Store.deviceId(act);
        new Thread(new Runnable() {
            public void run() {
                JSONObject r;
                // The order number passes through Net.enc before it goes into the form body.
                try { r = Net.exchangePost(cd, dv, "sub=cancel&no=" + Net.enc(no)); }
                catch (Throwable t) {
                    r = new JSONObject();
                    try { r.put("ok", false); r.put("msg", "网络异常：" + t.getMessage()); } catch (Throwable ig) {}
                }
                final JSONObject fr = r;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        busy = false;
                        toast(fr.optString("msg", "已取消"));
                        load();
                    }
                });
            }
        }).start();
    }

    /**
     * The kind is stored before the chooser launches, because the chosen image comes back
     * separately; if no chooser can start, a toast is shown.
     */
    private void pickQr(String kind) {
        qrKind = kind;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            act.startActivityForResult(Intent.createChooser(i, "选择收款码图片"), REQ_QR);
        } catch (Throwable t) {
            toast("没有可用的图片选择器");
        }
    }

    /**
     * Uses the kind saved by pickQr; a null Uri or an empty pending kind does nothing. The image
     * is shrunk and re-encoded off the UI thread and uploaded. On success the returned code goes
     * into qrLocal before a reload.
     */
    public void onQrPicked(final Uri uri) {
        final String kind = qrKind;
        if (uri == null || kind == null || kind.isEmpty()) return;
        toast("正在上传收款码…");
        final String cd = store.card();
        final String dv = Store.deviceId(act);
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                String q = "";
                try {
                    byte[] jp = loadJpeg(uri);
                    if (jp == null) {
                        err = "图片读取失败";
                    } else {
                        JSONObject r = Net.exchangeQr(cd, dv, kind, jp);
                        if (!r.optBoolean("ok", false)) err = r.optString("msg", "上传失败");
                        else q = r.optString("qr", "");
                    }
                } catch (Throwable t) {
                    err = "上传失败：" + t.getMessage();
                }
                final String fe = err;
                final String fq = q;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        if (fe != null) { toast(fe); return; }
                        qrLocal.put(kind, fq);
                        toast("收款码已上传");
                        load();
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes twice: first the bounds only, to pick a power-of-two sample size, then the
     * downsampled bitmap, which is compressed to JPEG at quality 88. It returns null on any
     * failure, on a zero-size image or on empty output.
     */
    private byte[] loadJpeg(Uri uri) {
        try {
            InputStream in = act.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            // Example: a 4000px long edge gives 4000/2 = 2000, still over 1080, then 4000/4 =
            // 1000, so inSampleSize becomes 4.
            int longEdge = Math.max(o.outWidth, o.outHeight);
            if (longEdge <= 0) return null;
            // Halve the sample size until the long edge fits within 1080px.
            int sample = 1;
            while (longEdge / sample > 1080) sample *= 2;

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            in = act.getContentResolver().openInputStream(uri);
            Bitmap bmp;
            try { bmp = BitmapFactory.decodeStream(in, null, o2); } finally { if (in != null) in.close(); }
            if (bmp == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, bo);
            byte[] data = bo.toByteArray();
            return data.length > 0 ? data : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the fee of the first tier whose limit is at least the amount. Amounts above every
     * limit pay the last tier's fee, and no tiers means no fee. Example: with tiers
     * {5000,100},{20000,300}, 5000 costs 100, 12000 costs 300 and 30000 costs 300.
     */
    private int feeOf(int cents) {
        if (tiers.isEmpty()) return 0;
        for (int i = 0; i < tiers.size(); i++) {
            if (cents <= tiers.get(i)[0]) return tiers.get(i)[1];
        }
        return tiers.get(tiers.size() - 1)[1];
    }

    /**
     * Prefers qrLocal and falls back to the account's qr; it returns "" rather than null, so
     * callers can test the length.
     */
    private String qrOf(String kind) {
        String q = qrLocal.get(kind);
        if (q != null && !q.isEmpty()) return q;
        JSONObject a = accounts.get(kind);
        return a != null ? a.optString("qr", "") : "";
    }

    /**
     * Any kind other than wechat is named as Alipay.
     */
    private static String kindName(String kind) {
        return "wechat".equals(kind) ? "微信" : "支付宝";
    }

    /**
     * Whole yuan are shown without decimals: 1000 gives "10", 1050 gives "10.50".
     */
    private static String num(int cents) {
        if (cents % 100 == 0) return String.valueOf(cents / 100);
        return String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    /**
     * Always two decimals; used for limits, fees and the request amount, e.g. 5 gives "0.05".
     */
    private static String money(int cents) {
        return String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    /**
     * Parses yuan text into cents, rounding to the nearest cent: "10.5" gives 1050. Empty,
     * non-positive, NaN or unparseable text gives 0, which the preview treats as no input.
     * Amounts past the int range give Integer.MAX_VALUE, so the max check rejects them.
     */
    private static int parseFen(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            double v = Double.parseDouble(s.trim());
            if (v <= 0 || Double.isNaN(v)) return 0;
            return (int) Math.min(Math.round(v * 100.0), Integer.MAX_VALUE);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Null or empty messages are dropped, so a server reply whose msg is "" shows nothing.
     */
    private void toast(String s) {
        if (s != null && !s.isEmpty()) Toast.makeText(act, s, Toast.LENGTH_SHORT).show();
    }
}
