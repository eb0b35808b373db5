/*
 * Drives the browse tab of MainTabActivity under Robolectric and checks the sectioned industry
 * list built from the server's reply. It also checks how taps on headers and on rows change the
 * shown fragment, and which dialogs appear for an error reply and for no reply. The setup method
 * builds the activity and waits on a list adapter, so every test starts from a loaded list. shown
 * idles the main looper before it looks up the fragment in the main container, so any pending
 * fragment transaction has been applied first.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.evvidor.android1.fragments.BrowseFragment;
import org.evvidor.android1.fragments.IndustryFragment;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainTabActivity activity;
    private ListView list;

    @Before
    public void openBrowseTab() throws Exception {
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.browse_industry_listview);
        // Row assertions need an adapter, so setup hands until the condition that one has been
        // set.
        until("the industries", () -> list.getAdapter() != null);
    }

    private Fragment shown() {
        // Idling the main looper runs pending fragment transactions, so the lookup sees a fragment
        // that a click has just committed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private String text(int position, int id) {
        // A fresh row view is requested (no recycled view is passed in), so the text comes
        // straight from the adapter's own binding for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheThreeSectionsAndOpensATappedIndustry() {
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.browse_industries_empty).getVisibility());
        // Six rows here: three section headers, each followed by one industry row, in the order
        // featured, with grades, without grades.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Featured Industries", text(0, R.id.browse_header_text));
        assertEquals(R.drawable.orange_sectionbar,
                shadowOf(list.getAdapter().getView(0, null, list).getBackground()).getCreatedFromResId());
        assertEquals("Apparel", text(1, R.id.industry_row_title));
        assertEquals("( 2 brands)", text(1, R.id.industry_row_description));
        assertEquals("Industries with Grades", text(2, R.id.browse_header_text));
        // Only the featured header uses the orange bar; the other section headers get a different
        // background.
        assertNotEquals(R.drawable.orange_sectionbar,
                shadowOf(list.getAdapter().getView(2, null, list).getBackground()).getCreatedFromResId());
        assertEquals("Coffee", text(3, R.id.industry_row_title));
        assertEquals("Industries without Grades", text(4, R.id.browse_header_text));
        assertEquals("( 0 brands)", text(5, R.id.industry_row_description));

        Fragment browse = shown();
        // Position 2 is the "Industries with Grades" header, and tapping it must leave the same
        // browse fragment in place.
        list.performItemClick(null, 2, 2);
        assertSame(browse, shown());

        // Position 3 is the Coffee row, which opens an IndustryFragment whose arguments carry that
        // industry's id as a string.
        list.performItemClick(null, 3, 3);
        Fragment industry = shown();
        assertTrue(industry instanceof IndustryFragment);
        assertEquals("2", industry.getArguments().getString("industry_id"));
    }

    @Test
    public void errorReplyAndNoReplyShowTheirDialogs() throws Exception {
        BrowseFragment browse = (BrowseFragment) shown();
        // The dialog appends the reply's errors text to a fixed prefix; a null reply gets the
        // generic communication message instead.
        browse.onApiRequestFinished(new JSONObject("{\"result\":\"error\",\"errors\":\"Down for maintenance\"}"));
        assertEquals("Error when retrieving industries: Down for maintenance", dialogMessage());
        browse.onApiRequestFinished(null);
        assertEquals("There was an error communicating with the server, please try again!", dialogMessage());
    }
}
