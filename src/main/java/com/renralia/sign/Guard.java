package com.renralia.sign;

import android.app.Activity;
import android.view.WindowManager;

/** 防截屏/录屏：窗口加 FLAG_SECURE。 */
public final class Guard {
    private Guard() {}

    public static void enforce(Activity act) {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
