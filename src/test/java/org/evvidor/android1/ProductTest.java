/*
 * Tests the product screen opened as a tab fragment: its name, description, industry list and
 * grades, including the large badge drawn behind the overall grade. They also cover the sub-score
 * rows that open a page, the Facebook and Twitter share menu items, and the error dialog for a
 * brand mismatch. One test closes the activity while the reply is still pending and checks that
 * the progress dialog closes too. The shared helpers `openInTabs`, `until` and `untilDialogShows`
 * come from `AppTestSupport`.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.openInTabs;
import static org.evvidor.android1.AppTestSupport.until;
import static org.evvidor.android1.AppTestSupport.untilDialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evvidor.android1.fragments.ProductFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Reads a view's text as a String. It casts without checking, so the id must belong to a
     * `TextView`.
     */
    private static String text(MainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsGradesOpensSubScorePagesAndShares() throws Exception {
        // Extras are given as key/value pairs in order. `brand_facebook` and `brand_twitter` are
        // the handles that the share links below must contain.
        final MainTabActivity activity = openInTabs(ProductFragment.class, "product_id", "1", "brand_id", "1",
                "brand_name", "Greenthread", "brand_facebook", "greenthread", "brand_twitter", "@greenthread");
        // The grades fill in only once the reply arrives, so the test waits for the fourth rate to
        // be non-empty before reading any field.
        until("the product", () -> text(activity, R.id.product_rate_4_rate).length() > 0);
        assertEquals("Organic Tee", text(activity, R.id.product_view_product_name));
        assertEquals("A cotton t-shirt.", text(activity, R.id.product_view_product_description));
        ViewGroup industries = (ViewGroup) activity.findViewById(R.id.product_industry_list_section);
        assertEquals(1, industries.getChildCount());
        assertEquals("APPAREL", ((TextView) industries.getChildAt(0)).getText().toString());
        TextView overall = (TextView) activity.findViewById(R.id.product_rate_global_rate);
        assertEquals("A+", overall.getText().toString());
        // Checks the resource the background was created from, so a matching letter shown on the
        // wrong badge still fails.
        assertEquals(R.drawable.grade_a_plus_large, shadowOf(overall.getBackground()).getCreatedFromResId());
        assertEquals("A", text(activity, R.id.product_rate_2_rate));
        assertEquals("A+", text(activity, R.id.product_rate_3_rate));

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.product_rate_3).performClick();
        // `getNextStartedActivity` takes intents off the shadow's queue in order, so each later
        // call sees only the activities started after this one.
        Intent page = shadow.getNextStartedActivity();
        assertEquals(StaticPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("sub_score_3", page.getStringExtra("page_name"));

        Menu menu = shadow.getOptionsMenu();
        assertEquals("Share on Facebook", menu.findItem(R.id.facebook_share).getTitle().toString());
        assertEquals("Share on Twitter", menu.findItem(R.id.twitter_share).getTitle().toString());
        // `clickMenuItem` returns true only if the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.facebook_share));
        Intent facebook = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // Only the start of the link is fixed: the site, the title and the summary with the
        // URL-encoded brand name and Facebook handle.
        assertTrue(facebook.getDataString().startsWith("http://www.facebook.com/sharer.php?s=100"
                + "&p[title]=Check%20out%20Greenthread%20on%20Facebook&p[summary]=Look%20up%20Greenthread%20on%20Facebook%3A%20greenthread"));
        assertTrue(shadow.clickMenuItem(R.id.twitter_share));
        Uri twitter = shadow.getNextStartedActivity().getData();
        assertEquals("twitter.com", twitter.getHost());
        // The trailing comma shows that the tweet text goes on after the handle, so the rest is
        // left unchecked.
        assertTrue(twitter.getQueryParameter("text").startsWith("Check out Greenthread on Twitter: @greenthread,"));
    }

    @Test
    public void productOfAnotherBrandShowsTheServersError() throws Exception {
        // Brand 2 does not own product 1, so the server rejects the request and its message
        // appears after the screen's own prefix.
        openInTabs(ProductFragment.class, "product_id", "1", "brand_id", "2");
        untilDialogShows("Error when retrieving the industry: Product 1 is not made by brand 2");
    }

    @Test
    public void leavingBeforeTheReplyClosesTheProgressDialog() {
        // `setup()` runs the activity through create, start and resume so that a fragment can be
        // attached.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        Bundle args = new Bundle();
        args.putString("product_id", "1");
        args.putString("brand_id", "1");
        controller.get().changeFragmentTo(ProductFragment.class, args);
        // Runs the fragment transaction now, so the progress dialog has already been shown when
        // the latest dialog is fetched.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tears the activity down before any reply comes back, which is the case where a dialog
        // left showing would outlive its window.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
