/*
 * Launches the splash activity and checks that creating it leaves the app's database file on disk.
 * It then advances the main looper clock to show that the login screen opens only after a delay
 * and that the splash then finishes.
 */
package org.evvidor.android1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashPreparesDatabaseThenOpensLoginAfterThreeSeconds() {
        SplashPageActivity splash = Robolectric.buildActivity(SplashPageActivity.class).setup().get();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("evmeto.db");
        assertTrue(db.exists());

        // After 2000 ms of looper time nothing has started yet, so the delay is longer than two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // This brings the total to 3500 ms, so the delayed start has run by now and the splash is
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
