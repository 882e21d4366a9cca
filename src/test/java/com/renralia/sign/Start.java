package com.renralia.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part. Starts the stand-in server (Harness) on a free port, launches the
 * launcher activity, follows each activity it starts, and prints what each screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends Harness {
    @Test public void start() throws Exception {
        System.out.println("server " + System.getProperty("xs.server"));
        Intent next = new Intent(app, SplashActivity.class);
        for (int i = 0; i < 5 && next != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            final Activity a = Robolectric.buildActivity(c, next).setup().get();
            final Intent[] started = new Intent[1];
            try { waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null); }
            catch (AssertionError quiet) { /* this screen starts nothing more */ }
            System.out.println(c.getSimpleName() + ": " + screen(a));
            next = started[0];
        }
    }
}
