/*
 * Covers the industry screen that opens in the tabs for a given industry id. For industry 2 it
 * checks the header, the focus section, the graded brand list, the four sort orders and a tap on a
 * brand. For industry 3, which has no brands, it checks the inline news list, a single news page
 * and the full feed; for an unknown id, the server's error dialog. It also reaches the private
 * shorten method by reflection. open places IndustryFragment in MainTabActivity through
 * openInTabs, and started takes the next activity the tab activity launched, so each click is
 * followed by one started call.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.until;
import static org.evvidor.android1.AppTestSupport.untilDialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.evvidor.android1.fragments.BrandFragment;
import org.evvidor.android1.fragments.IndustryFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndustryTest {
    private MainTabActivity activity;

    private void open(String industryId) {
        activity = AppTestSupport.openInTabs(IndustryFragment.class, "industry_id", industryId);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String brandAt(ListView brands, int position) throws Exception {
        // List items are the brands' JSON objects, so the name is read from the reply data rather
        // than from a row view.
        return ((JSONObject) brands.getItemAtPosition(position)).getString("name");
    }

    @Test
    public void showsHeaderFocusAndSortableBrands() throws Exception {
        open("2");
        final ListView brands = (ListView) activity.findViewById(R.id.industry_rating_list);
        until("the brands", () -> brands.getAdapter() != null);
        assertEquals("Coffee", text(activity.getWindow().getDecorView(), R.id.industry_name));
        assertEquals("Coffee roasters and their sourcing.",
                text(activity.getWindow().getDecorView(), R.id.industry_description));
        // The image address is checked through the view's tag rather than through a loaded
        // picture.
        assertEquals("http://localhost:8080/images/industry_2.png", activity.findViewById(R.id.industry_image).getTag());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.industry_focus_header).getVisibility());
        assertEquals("Focus: fair prices", text(activity.getWindow().getDecorView(), R.id.industry_focus_title));
        activity.findViewById(R.id.industry_focus_button).performClick();
        Intent focus = started();
        assertEquals(StaticPageActivity.class.getName(), focus.getComponent().getClassName());
        assertEquals("Focus: fair prices", focus.getStringExtra("title"));
        // The focus button opens StaticPageActivity with the title and text passed as extras
        // rather than with a page name.
        assertTrue(focus.getStringExtra("text").startsWith("This month"));
        activity.findViewById(R.id.industry_image_description_section).performClick();
        Intent about = started();
        assertEquals("Coffee", about.getCharSequenceExtra("title").toString());
        // The about text is the header's description followed by a further line, joined by a
        // newline.
        assertEquals("Coffee roasters and their sourcing.\nFair prices for farmers weigh most.",
                about.getStringExtra("text"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_spinner).getVisibility());
        assertEquals("Bolt & Bean", brandAt(brands, 0));
        View first = brands.getAdapter().getView(0, null, brands);
        // Counts are pluralised: 1 grade, but 2 grades.
        assertEquals("1 grade", text(first, R.id.brand_number_of_rating));
        TextView grade = (TextView) first.findViewById(R.id.brand_grade);
        assertEquals("A", grade.getText().toString());
        assertEquals(R.drawable.grade_a, shadowOf(grade.getBackground()).getCreatedFromResId());
        assertEquals("2 grades", text(brands.getAdapter().getView(1, null, brands), R.id.brand_number_of_rating));

        Spinner sort = (Spinner) activity.findViewById(R.id.sort_spinner);
        // The expected first brand for each sort choice, indexed by the choice number.
        String[] firstBySort = { "Bolt & Bean", "Greenthread", "Greenthread", "Bolt & Bean" };
        for (int choice : new int[] { 1, 0, 2, 3 }) {
            // The listener is called directly, and choices run in the order 1, 0, 2, 3, so the
            // first brand goes Greenthread, Bolt & Bean, Greenthread, Bolt & Bean, each time
            // differing from the one before.
            sort.getOnItemSelectedListener().onItemSelected(sort, null, choice, choice);
            assertEquals("sort " + choice, firstBySort[choice], brandAt(brands, 0));
        }

        // The opened BrandFragment receives the tapped brand's id and the current industry's id,
        // both as strings.
        brands.performItemClick(null, 1, 1);
        Fragment brand = AppTestSupport.shown(activity);
        assertTrue(brand instanceof BrandFragment);
        assertEquals("1", brand.getArguments().getString("brand_id"));
        assertEquals("2", brand.getArguments().getString("industry_id"));
    }

    @Test
    public void industryWithoutBrandsShowsItsNewsInline() throws Exception {
        open("3");
        final ViewGroup news = (ViewGroup) activity.findViewById(R.id.industry_rss_feed_container);
        until("the news", () -> news.getChildCount() > 0);
        // With no brands, the brand list and the focus header are hidden, and the news shows
        // inline with its progress bar gone.
        assertEquals(View.GONE, activity.findViewById(R.id.brands_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.industry_focus_header).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.industry_rss_feed_progress).getVisibility());
        assertEquals(4, news.getChildCount());
        // The child at index 1 is the one that opens the feed's first news page.
        View item = news.getChildAt(1);
        assertEquals("Repairable phones on the rise", text(item, R.id.rss_feed_title));
        assertEquals("Phone makers offer spare parts for longer.", text(item, R.id.rss_feed_description));

        item.performClick();
        Intent open = started();
        assertEquals(IndustryNewsItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost:8080/news/3_0.html", open.getStringExtra("uri"));
        // The news activity is built from the same intent to check that its web view loads the uri
        // it was given.
        IndustryNewsItemActivity page = Robolectric.buildActivity(IndustryNewsItemActivity.class, open).setup().get();
        assertEquals("http://localhost:8080/news/3_0.html",
                shadowOf((WebView) page.findViewById(R.id.evmeto_webview)).getLastLoadedUrl());

        activity.findViewById(R.id.industry_rss_more_button).performClick();
        Intent more = started();
        assertEquals(RssFeedActivity.class.getName(), more.getComponent().getClassName());
        RssFeedActivity feed = Robolectric.buildActivity(RssFeedActivity.class, more).setup().get();
        final ListView items = (ListView) feed.findViewById(R.id.rss_feed_listview);
        until("the feed", () -> items.getAdapter() != null);
        // The full feed holds two items, while the inline container held four views.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Conflict minerals report",
                text(items.getAdapter().getView(1, null, items), R.id.rss_feed_title));
        items.performItemClick(null, 1, 1);
        Intent view = shadowOf(feed).getNextStartedActivity();
        // Feed items are opened through an ACTION_VIEW intent, unlike the inline items, which open
        // IndustryNewsItemActivity.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8080/news/3_1.html", view.getDataString());
    }

    @Test
    public void unknownIndustryShowsTheServersError() throws Exception {
        open("99");
        // The dialog joins a fixed prefix with the server's error text, which names the unknown
        // id.
        untilDialogShows("Error when retrieving the industry: Unknown industry: 99");
    }

    @Test
    public void shortenKeepsTheFirstNonEmptyLine() throws Exception {
        // shorten is private, so it is reached by reflection; renaming it or changing its
        // parameter type breaks this test.
        Method shorten = IndustryFragment.class.getDeclaredMethod("shorten", String.class);
        shorten.setAccessible(true);
        IndustryFragment fragment = new IndustryFragment();
        assertEquals("A", shorten.invoke(fragment, "A\nB"));
        // Leading empty lines are skipped, and empty input gives an empty string rather than an
        // error.
        assertEquals("A", shorten.invoke(fragment, "\n\nA\nB"));
        assertEquals("", shorten.invoke(fragment, ""));
    }
}
