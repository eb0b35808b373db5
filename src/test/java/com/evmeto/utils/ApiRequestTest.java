/*
 * Exercises ApiRequest against the server and its cache table. Each test issues calls through call
 * and waits for the listener's replies, nulls included, collected in order; the cache test shows a
 * stored reply is delivered before the fresh one.
 */
package com.evmeto.utils;

import static org.evvidor.android1.AppTestSupport.cache;
import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.evmeto.utils.db.CachedApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private final List<JSONObject> replies = new ArrayList<JSONObject>();

    /**
     * Parameters come as name, value pairs; an odd count throws on the missing value. Each call
     * makes a new request sharing the same collecting listener.
     */
    private void call(String method, String... params) {
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication());
        request.setApiFinishListener(replies::add);
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        request.callApi(method, map);
    }

    @Test
    public void cacheKeyIsTheMethodThenEachParameterButRefresh() throws Exception {
        // Trace: "getStaticPage" then "page_name" and "privacy" gives the asserted key; the
        // "refresh" pair is left out of it.
        call("getStaticPage", "page_name", "privacy", "refresh", "yes");
        until("the reply", () -> replies.size() == 1);
        assertEquals(1, cache().queryForEq("key", "getStaticPagepage_nameprivacy").size());
        assertEquals("Privacy Policy", replies.get(0).getJSONObject("data").getJSONObject("StaticPage").getString("title"));
    }

    @Test
    public void unauthorizedReplyGivesNullAndTheCacheKeepsItsRow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "sam@example.com").putString("password", "wrong").commit();
        String stored = "{\"result\":\"success\",\"data\":[]}";
        // The row is stored under the key this call will build, so the cached copy comes back
        // first.
        cache().createOrUpdate(new CachedApi("getScannedUpcListpage2", stored, new Date()));
        call("getScannedUpcList", "page", "2");
        // Two replies: the cached one, then null for the refused server reply; the row is then
        // asserted unchanged, so a null reply does not overwrite the cache.
        until("both replies", () -> replies.size() == 2);
        assertEquals(stored, replies.get(0).toString());
        assertNull(replies.get(1));
        assertEquals(stored, cache().queryForEq("key", "getScannedUpcListpage2").get(0).getValue());
    }

    @Test
    public void textOutsideAsciiReachesTheServerIntact() throws Exception {
        call("register", "name", "Zoë Łoś", "username", "zoe@example.com", "password", "hasło");
        until("the registration", () -> !replies.isEmpty());
        call("login", "username", "zoe@example.com", "password", "hasło");
        // Null replies and replies without a name are passed over; the loop then checks every
        // reply that carries a name, the registration reply too if it has one.
        until("the login", () -> replies.stream().anyMatch(reply -> reply != null && reply.has("name")));
        for (JSONObject reply : replies) {
            if (reply.has("name")) {
                assertEquals("Zoë Łoś", reply.getString("name"));
            }
        }
    }
}
