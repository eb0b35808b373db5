/*
 * Checks that StaticPageActivity shows a cached help page before the server's answer arrives. When
 * the server's reply differs, the page replaces both the shown title and the cache entry; when
 * cache and server agree, the title is set only once. openHelpPage attaches a TextWatcher to the
 * title between create and start, so every title change, including one from the cache, is recorded
 * in order.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.cache;
import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.evmeto.utils.db.CachedApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CachedReplyTest {
    /**
     * The getStaticPage call name joined with the page_name parameter and its value; the seeded
     * entry below is only useful if this matches the key the activity looks up.
     */
    private static final String KEY = "getStaticPagepage_namehelp";

    /** Opens the help page and records every title that it shows. */
    private static List<String> openHelpPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaticPageActivity.class);
        intent.putExtra("page_name", "help");
        // Only create runs before the watcher is attached, so a title set during start or resume
        // is not missed.
        ActivityController<StaticPageActivity> controller = Robolectric.buildActivity(StaticPageActivity.class, intent)
                .create();
        final List<String> titles = new ArrayList<String>();
        ((TextView) controller.get().findViewById(R.id.tos_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        controller.start().resume().visible();
        return titles;
    }

    @Test
    public void storedReplyShowsAtOnceANewerOneReplacesItAndAnEqualOneStaysSilent() throws Exception {
        // Seeds the cache with an older help page, so the first title recorded should come from
        // it.
        cache().createOrUpdate(new CachedApi(KEY,
                "{\"result\":\"success\",\"data\":{\"StaticPage\":{\"title\":\"Old help\",\"text\":\"Old\"}}}", new Date()));
        final List<String> titles = openHelpPage();
        until("the server's page", () -> titles.contains("Help"));
        assertEquals(Arrays.asList("Old help", "Help"), titles);
        // The stored value has been overwritten with the server's reply.
        assertTrue(cache().queryForEq("key", KEY).get(0).getValue().contains("\"title\":\"Help\""));

        // Second opening: the cache now equals the server's reply, so exactly one title change is
        // expected.
        List<String> again = openHelpPage();
        final boolean[] done = { false };
        // runs on the same serial executor, so it ends after both of the page's requests
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                return null;
            }

            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        // Waiting on this no-op task rather than on a title lets the check below also catch a
        // second, unwanted title update.
        until("both requests", () -> done[0]);
        assertEquals(Arrays.asList("Help"), again);
    }
}
