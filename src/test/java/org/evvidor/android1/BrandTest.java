/*
 * Opens the brand screen inside the main tabs with brand and industry ids and checks it against
 * the server's data: logo or name, the industry picker, the product rows and the screens opened
 * from them. Replies come from background work, so each check of loaded content first waits
 * through until.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.evvidor.android1.AppTestSupport.openInTabs;
import static org.evvidor.android1.AppTestSupport.shown;
import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;

import java.lang.reflect.Field;

import org.evvidor.android1.fragments.BrandFragment;
import org.evvidor.android1.fragments.HelpUsOutFragment;
import org.evvidor.android1.fragments.ProductFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waiting for a particular first product name, not just any rows, keeps the check from passing
     * on the list from before an industry change.
     */
    private static void untilProducts(final ViewGroup products, final String first) throws Exception {
        until("products from " + first, () -> products.getChildCount() > 0
                && text(products.getChildAt(0), R.id.product_name).equals(first));
    }

    @Test
    public void showsLogoIndustriesAndProductsAndOpensAProduct() throws Exception {
        MainTabActivity activity = openInTabs(BrandFragment.class, "brand_id", "1", "industry_id", "2");
        ViewGroup products = (ViewGroup) activity.findViewById(R.id.brand_products_container);
        untilProducts(products, "Morning Roast");
        // The logo's tag holds the requested image URL, so the check needs no bitmap to have
        // arrived.
        assertEquals("http://localhost:8080/images/brand_1.png", activity.findViewById(R.id.brand_logo).getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.brand_title_1).getVisibility());
        Spinner industries = (Spinner) activity.findViewById(R.id.brand_product_spinner);
        assertEquals(2, industries.getCount());
        assertEquals("Apparel", industries.getItemAtPosition(0).toString());
        // The industry_id argument selects the second entry, not the first.
        assertEquals("Coffee", industries.getSelectedItem().toString());
        assertEquals(2, products.getChildCount());
        assertEquals("B-", text(products.getChildAt(0), R.id.product_grade));
        assertEquals("A decaffeinated roast.", text(products.getChildAt(1), R.id.product_description));

        industries.setSelection(0);
        untilProducts(products, "Organic Tee");
        assertEquals("A+", text(products.getChildAt(0), R.id.product_grade));

        // Tapping a row opens the product screen; its arguments join the row's product id with the
        // brand's id, name and social handles.
        products.getChildAt(1).performClick();
        Bundle args = shown(activity).getArguments();
        assertTrue(shown(activity) instanceof ProductFragment);
        assertEquals("2", args.getString("product_id"));
        assertEquals("1", args.getString("brand_id"));
        assertEquals("Greenthread", args.getString("brand_name"));
        assertEquals("greenthread", args.getString("brand_facebook"));
        assertEquals("@greenthread", args.getString("brand_twitter"));

        // Back pops the product screen; shown idles so the brand screen is on top again before its
        // button is clicked.
        activity.onBackPressed();
        shown(activity);
        activity.findViewById(R.id.brand_help_us_out_button).performClick();
        assertTrue(shown(activity) instanceof HelpUsOutFragment);
    }

    @Test
    public void helpUsOutWhileProductsLoadKeepsTheBrandUnderneath() throws Exception {
        final MainTabActivity activity = openInTabs(BrandFragment.class, "brand_id", "1", "industry_id", "2");
        final Spinner industries = (Spinner) activity.findViewById(R.id.brand_product_spinner);
        // Waiting only for the picker, not the products, puts the tap while the product request is
        // still out.
        until("the industry picker", () -> industries.getAdapter() != null);
        activity.findViewById(R.id.brand_help_us_out_button).performClick();
        ViewGroup products = (ViewGroup) activity.findViewById(R.id.brand_products_container);
        untilProducts(products, "Morning Roast");
        // The products load into the brand screen while it is hidden, and Help Us Out stays on
        // top.
        assertTrue(shown(activity) instanceof HelpUsOutFragment);

        activity.onBackPressed();
        assertTrue(shown(activity) instanceof BrandFragment);
        assertTrue(products.isShown());
        // Back shows the brand with the rows that arrived while it was hidden, since hiding keeps
        // its views.
        assertEquals(2, products.getChildCount());
    }

    @Test
    public void failedProductsReplyShowsTheErrorAndHidesTheProgress() throws Exception {
        MainTabActivity activity = openInTabs(BrandFragment.class, "brand_id", "1", "industry_id", "2");
        untilProducts((ViewGroup) activity.findViewById(R.id.brand_products_container), "Morning Roast");
        // Reflection reaches the private request field and its listener, so renaming either field
        // breaks this test.
        Field ratings = BrandFragment.class.getDeclaredField("mRatingsApiRequest");
        Field listener = ApiRequest.class.getDeclaredField("listener");
        ratings.setAccessible(true);
        listener.setAccessible(true);
        ((ApiRequest.ApiFinishListener) listener.get(ratings.get(shown(activity)))).onApiRequestFinished(null);
        assertEquals("Error communicating with server!", dialogMessage());
        // The progress view is made invisible, not gone, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.products_retrieval_progress).getVisibility());
    }

    @Test
    public void brandWithoutLogoShowsItsName() throws Exception {
        // No industry_id is given, so the picker falls to its first entry.
        final MainTabActivity activity = openInTabs(BrandFragment.class, "brand_id", "2");
        until("the brand", () -> activity.findViewById(R.id.brand_title_1).getVisibility() == View.VISIBLE);
        assertEquals("Bolt & Bean", text(activity.getWindow().getDecorView(), R.id.brand_title_1));
        // One more idle lets pending posts run before the picker's selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Apparel", ((Spinner) activity.findViewById(R.id.brand_product_spinner)).getSelectedItem().toString());
    }
}
