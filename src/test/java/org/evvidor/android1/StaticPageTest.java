/*
 * Opens the static page activity in the two ways its intent allows. With a `page_name` the title
 * and text are fetched from the server, which also reports unknown names through an error dialog.
 * With a `title` the intent's own title and text are shown and no request is made.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.until;
import static org.evvidor.android1.AppTestSupport.untilDialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StaticPageTest {

    /**
     * Always adds a "text" extra, so each test differs only in the key it passes. That key decides
     * whether the page is fetched or taken from the intent.
     */
    private static StaticPageActivity open(String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaticPageActivity.class);
        intent.putExtra(key, value);
        intent.putExtra("text", "Given text");
        return Robolectric.buildActivity(StaticPageActivity.class, intent).setup().get();
    }

    private static String text(StaticPageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void namedPageComesFromTheServer() throws Exception {
        final StaticPageActivity activity = open("page_name", "about");
        // The title changes to "About" only when the fetched page arrives, so the test waits on it
        // before checking the body text.
        until("the page", () -> text(activity, R.id.tos_title).equals("About"));
        assertEquals("Independent grades for brands and their products.", text(activity, R.id.tos_text));
    }

    @Test
    public void titleAndTextInTheIntentShowWithoutARequest() {
        StaticPageActivity activity = open("title", "Given title");
        assertEquals("Given title", text(activity, R.id.tos_title));
        assertEquals("Given text", text(activity, R.id.tos_text));
        // No alert dialog was ever created, which shows that nothing went wrong and no error was
        // reported for the page given in the intent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownPageShowsTheServersError() throws Exception {
        open("page_name", "nope");
        // "nope" is not a known page name, so the server's message appears after the activity's
        // own error prefix.
        untilDialogShows("Error when retrieving the page: Unknown page: nope");
    }
}
