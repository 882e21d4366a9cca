package com.renralia.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 激活页：输入卡密 → 服务器激活 → 保存到 Store → 进入主界面。 */
public class GateActivity extends Activity {
    private EditText cardIn;
    private TextView msg;
    private boolean sending;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (new Store(this).unlocked()) { goMain(); return; }

        LinearLayout box = Ui.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(0xFFFFFFFF);
        int pd = Ui.dp(this, 24);
        box.setPadding(pd, Ui.dp(this, 72), pd, pd);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        box.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 80)));

        TextView name = Ui.text(this, "星速签", 24, Ui.TEXT, true);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        Ui.gapDp(this, name, 0, 14, 0, 0);
        box.addView(name);

        TextView dev = Ui.text(this, "设备 " + Store.deviceId(this), 12, Ui.MUTED, false);
        Ui.gapDp(this, dev, 0, 8, 0, 0);
        box.addView(dev);

        cardIn = new EditText(this);
        cardIn.setHint("请输入卡密");
        cardIn.setSingleLine(true);
        cardIn.setTextSize(15);
        cardIn.setTextColor(Ui.TEXT);
        cardIn.setBackground(Ui.roundStroke(0xFFF5F8FF, 12, 0xFFE3ECFA, this));
        cardIn.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        String pre = getIntent() != null ? getIntent().getStringExtra("xs_card") : null;
        if (pre != null) cardIn.setText(pre);
        Ui.gapDp(this, cardIn, 0, 28, 0, 0);
        box.addView(cardIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        msg = Ui.text(this, "", 12.5f, Ui.ERR, false);
        Ui.gapDp(this, msg, 0, 8, 0, 0);
        box.addView(msg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout go = Ui.button(this, "激活", true, new View.OnClickListener() {
            public void onClick(View v) { activate(); }
        });
        Ui.gapDp(this, go, 0, 16, 0, 0);
        box.addView(go, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(box);
    }

    private void activate() {
        if (sending) return;
        final String card = cardIn.getText().toString().trim().toUpperCase();
        if (card.length() < 6) { msg.setText("请输入完整的卡密"); return; }
        sending = true;
        msg.setTextColor(Ui.SUB);
        msg.setText("正在激活…");
        final Store st = new Store(this);
        final String dev = Store.deviceId(this);
        new Thread(new Runnable() { public void run() {
            String err;
            try {
                JSONObject r = Net.activate(card, dev);
                long exp = r.optLong("expire", 0);
                if (r.optBoolean("ok", false) && exp > 0) {
                    st.save(card, exp, r.optString("expire_text", ""));
                    err = null;
                } else err = r.optString("msg", "激活失败");
            } catch (Throwable t) { err = "网络异常：" + t.getMessage(); }
            final String fe = err;
            runOnUiThread(new Runnable() { public void run() {
                sending = false;
                if (fe == null) { goMain(); return; }
                msg.setTextColor(Ui.ERR);
                msg.setText(fe);
            }});
        }}).start();
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
