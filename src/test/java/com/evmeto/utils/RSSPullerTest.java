/*
 * Feeds RSSPuller local XML files from the test resources and checks the parsed entries.
 */
package com.evmeto.utils;

import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSPullerTest {
    private final List<ArrayList<RssFeedObject>> results = new ArrayList<ArrayList<RssFeedObject>>();

    /**
     * The file is passed as a resource URL string; JUnit builds a new instance per test, so the
     * first element of results is this pull's single reply, which may be null.
     */
    private ArrayList<RssFeedObject> pull(String file, int limit) throws Exception {
        RSSPuller puller = new RSSPuller(RuntimeEnvironment.getApplication());
        puller.setRSSPullerListener(results::add);
        puller.pullRSS(getClass().getResource("/feeds/" + file).toString(), limit);
        until("the feed", () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void readsEntriesAsPlainTextAndSkipsSourceElements() throws Exception {
        // A limit of 0 returns every entry, here all three.
        ArrayList<RssFeedObject> items = pull("feed.xml", 0);
        assertEquals(3, items.size());
        assertEquals("First bold story", items.get(0).getTitle());
        assertEquals("Some news text", items.get(0).getDescription());
        assertEquals("http://feed.example/1", items.get(0).getLink());
        assertEquals("Second story", items.get(1).getTitle());
        assertEquals("http://feed.example/2", items.get(1).getLink());
        assertEquals("Third text", items.get(2).getDescription());
    }

    @Test
    public void limitKeepsTheFirstEntries() throws Exception {
        // With a limit of 2 the list stops after the second entry, in feed order.
        ArrayList<RssFeedObject> items = pull("feed.xml", 2);
        assertEquals(2, items.size());
        assertEquals("Second story", items.get(1).getTitle());
    }

    @Test
    public void brokenFeedGivesNull() throws Exception {
        // A feed that fails to parse reaches the listener as null rather than an empty list.
        assertNull(pull("broken.xml", 0));
    }
}
