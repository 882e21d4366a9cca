package com.renralia.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the splash routes by the store; the activation screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

    private Intent routeFrom(Intent launch) throws Exception {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
        assertTrue(s.isFinishing());
        return next[0];
    }

    @Test public void lockedStoreLandsOnGateWithTheRefusedCard() throws Exception {
        Intent next = routeFrom(new Intent().putExtra("xs_card", "ab-12 cd9"));
        assertEquals(GateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AB12CD9", next.getStringExtra("xs_card"));
        assertTrue(!new Store(app).unlocked());
    }

    @Test public void unlockedStoreGoesToMain() throws Exception {
        unlock();
        assertEquals(MainActivity.class.getName(), routeFrom(new Intent()).getComponent().getClassName());
        GateActivity g = Robolectric.buildActivity(GateActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void gateChecksTheCardThenShowsTheServersRefusal() throws Exception {
        GateActivity g = Robolectric.buildActivity(GateActivity.class,
                new Intent().putExtra("xs_card", "AB1")).setup().get();
        View root = g.getWindow().getDecorView();
        assertTrue(shows(root, "设备 XS-"));
        click(root, "激活");
        assertTrue(shows(root, "请输入完整的卡密"));

        first(root, EditText.class).setText("abcd-2345");
        click(root, "激活");
        waitFor(() -> shows(root, "此服务器不发放授权"));
        assertTrue(!new Store(g).unlocked());
        assertEquals(null, shadowOf(g).getNextStartedActivity());
    }
}
