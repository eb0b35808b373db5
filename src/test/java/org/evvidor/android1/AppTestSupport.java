package org.evvidor.android1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

public final class AppTestSupport {

    /**
     * AsyncTask work runs on real threads and posts its result to the main looper: idle the looper
     * until the condition holds, for at most ten seconds.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The message of the alert shown last, or "" when none is showing. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Waits until the alert shown last carries text containing the given part. */
    public static void untilDialogShows(final String part) throws Exception {
        until("a dialog with " + part, () -> dialogMessage().contains(part));
    }
}
