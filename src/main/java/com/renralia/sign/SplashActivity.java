/*
 * Shows a splash screen with a fading logo and two text lines. If the launch intent carries a card
 * code and the device is not yet unlocked, it also activates that code on a background thread. Two
 * flags, timerDone and actDone, gate route(): each completing path sets its own flag and calls
 * route, and the routed flag makes the later caller navigate only once. route opens MainActivity
 * when Store reports unlocked, and otherwise opens GateActivity carrying the pending code.
 */
package com.renralia.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String pendingCard;
    /**
     * actDone starts true, so without a background activation only the timer holds route back. All
     * three flags are read and written on the main thread only.
     */
    private boolean timerDone, actDone = true, routed;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        styleWindow();

        /* 读取传入的 xs_card 卡密，只保留大写字母和数字 */
        Intent in = getIntent();
        if (in != null) {
            String raw = in.getStringExtra("xs_card");
            if (raw != null) {
                StringBuilder sb = new StringBuilder();
                String up = raw.toUpperCase();
                for (int i = 0; i < up.length(); i++) {
                    char c = up.charAt(i);
                    // Filtering runs after uppercasing, so "ab-12 cd9" becomes "AB12CD9".
                    if ((c>='A'&&c<='Z') || (c>='0'&&c<='9')) sb.append(c);
                }
                // Codes shorter than 6 characters leave pendingCard null, which matches the
                // minimum card length that Store.unlocked accepts.
                if (sb.length() >= 6) pendingCard = sb.toString();
            }
        }
        Store st = new Store(this);
        // Clearing actDone makes route wait for the activation thread as well as the timer. An
        // already unlocked device skips activation and ignores the passed code.
        if (pendingCard != null && !st.unlocked()) { actDone = false; activateQuiet(st); }

        LinearLayout box = Ui.column(this);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFFFFFFF);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        box.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this,96), Ui.dp(this,96)));

        TextView name = Ui.text(this, "\u661F\u901F\u7B7E", 26, Ui.TEXT, true);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        name.setGravity(Gravity.CENTER);
        Ui.gapDp(this, name, 0, 18, 0, 0); box.addView(name);

        TextView sub = Ui.text(this, "\u661F\u901F\u79D1\u6280\u51FA\u54C1", 12, Ui.MUTED, false);
        sub.setLetterSpacing(0.18f);
        sub.setGravity(Gravity.CENTER);
        Ui.gapDp(this, sub, 0, 10, 0, 0); box.addView(sub);

        setContentView(box);

        // Start states are set before animating so the views never show in their final state
        // first. The delays are staggered at 0, 170 and 340 ms.
        logo.setAlpha(0f); logo.setScaleX(0.82f); logo.setScaleY(0.82f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(520)
                .setInterpolator(new DecelerateInterpolator()).start();
        name.setAlpha(0f); name.setTranslationY(Ui.dp(this, 12));
        name.animate().alpha(1f).translationY(0f).setStartDelay(170).setDuration(420).start();
        sub.setAlpha(0f); sub.setTranslationY(Ui.dp(this, 10));
        sub.animate().alpha(1f).translationY(0f).setStartDelay(340).setDuration(420).start();

        // The 1150 ms floor outlasts the last animation, which ends at 340 + 420 = 760 ms.
        ui.postDelayed(new Runnable() { public void run() { timerDone = true; route(); } }, 1150);
    }

    private void activateQuiet(final Store st) {
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = Net.activate(pendingCard, Store.deviceId(SplashActivity.this));
                // Only a response with ok true and a positive expire is saved. Any exception,
                // including a network failure, is swallowed, so the flow simply continues as not
                // activated.
                if (r.optBoolean("ok", false)) {
                    long exp = r.optLong("expire", 0);
                    if (exp > 0) st.save(pendingCard, exp, r.optString("expire_text", ""));
                }
            } catch (Throwable ignored) {}
            // Posting to the UI thread keeps actDone and route on the same thread as the timer
            // callback.
            runOnUiThread(new Runnable() { public void run() { actDone = true; route(); } });
        }}).start();
    }

    private void route() {
        if (isFinishing() || routed) return;
        // Whichever of the timer or the activation finishes first returns here, and the second one
        // proceeds.
        if (!timerDone || !actDone) return;
        routed = true;
        // Unlocked state is re-read here so that a save made by the activation thread is taken
        // into account.
        Store st = new Store(this);
        Intent next;
        if (st.unlocked()) next = new Intent(this, MainActivity.class);
        else {
            next = new Intent(this, GateActivity.class);
            // The code is forwarded so the gate screen receives it when quiet activation did not
            // unlock the device.
            if (pendingCard != null) next.putExtra("xs_card", pendingCard);
        }
        startActivity(next);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void styleWindow() {
        Window w = getWindow();
        w.setStatusBarColor(0xFFFFFFFF);
        w.setNavigationBarColor(0xFFFFFFFF);
        w.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Removing the pending timer stops it from firing route after destruction.
     */
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy(); }
}
