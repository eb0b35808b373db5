/*
 * Static helpers shared by the screen tests: waiting on background work, reading the current
 * alert, opening a fragment inside the main tabs, finding the fragment on top and reaching the
 * reply cache.
 */
package org.evvidor.android1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evmeto.utils.db.CachedApi;
import com.evmeto.utils.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public final class AppTestSupport {

    /**
     * AsyncTask work runs on real threads and posts its result to the main looper: idle the looper
     * until the condition holds, for at most ten seconds.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked right after each idle, so results posted since the last
            // pass are applied first; the 20 ms sleep gives background threads time between
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, so running out of time never returns quietly.
        fail("timed out waiting for " + what);
    }

    /** The message of the alert shown last, or "" when none is showing. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            // Returning "" rather than null lets callers use contains and equals directly; a
            // dismissed alert counts as none.
            return "";
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Waits until the alert shown last carries text containing the given part. */
    public static void untilDialogShows(final String part) throws Exception {
        until("a dialog with " + part, () -> dialogMessage().contains(part));
    }

    /** Starts the main tabs and opens the fragment with the given argument pairs, as a tap would. */
    public static MainTabActivity openInTabs(Class<?> fragment, String... args) {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Bundle bundle = new Bundle();
        // Arguments are name, value pairs stored as strings; an odd count throws on the missing
        // value.
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        // The tabs first show the Browse fragment, which changeFragmentTo hides; idling commits
        // that transaction so the new fragment exists on return.
        activity.changeFragmentTo(fragment, bundle);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment that the main container shows. */
    public static Fragment shown(MainTabActivity activity) {
        // Idling first applies pending commits, so the result reflects the last click or Back;
        // with stacked screens the most recently added one is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The table of cached replies, as ApiRequest opens it. */
    public static Dao<CachedApi, Integer> cache() throws Exception {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getCachedApiDao();
    }
}
