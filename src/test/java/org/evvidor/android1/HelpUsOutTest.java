/*
 * Exercises the help-us-out form reached from a brand page. It covers spinners filled from the
 * server, validation dialogs for missing text and for lists that fail to parse, a submission
 * without a picture, and one that first asks the camera for a photo file. Setup saves login
 * preferences, opens a BrandFragment for brand 2 through openInTabs, waits for its products,
 * presses the help button, and then waits for the certification spinner's adapter, so each test
 * starts on a loaded form. fill sets every field and submits. untilToastAndBackAtTheBrand waits
 * for the thank-you toast and checks that the brand screen is back.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.evvidor.android1.AppTestSupport.openInTabs;
import static org.evvidor.android1.AppTestSupport.shown;
import static org.evvidor.android1.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.evvidor.android1.fragments.BrandFragment;
import org.evvidor.android1.fragments.HelpUsOutFragment;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpUsOutTest {
    private MainTabActivity activity;

    @Before
    public void openFromABrand() throws Exception {
        // Username and password are saved before the activity opens, as they would be after a
        // login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "sam@example.com").putString("password", "secret").commit();
        activity = openInTabs(BrandFragment.class, "brand_id", "2");
        final ViewGroup products = (ViewGroup) activity.findViewById(R.id.brand_products_container);
        // The help button is pressed only once the brand's products show, so the brand reply has
        // been handled first.
        until("the products", () -> products.getChildCount() > 0);
        activity.findViewById(R.id.brand_help_us_out_button).performClick();
        assertTrue(shown(activity) instanceof HelpUsOutFragment);
        final Spinner certifications = (Spinner) activity.findViewById(R.id.certification_spinner);
        // Waiting for the certification spinner's adapter means the form's lists have arrived
        // before any test touches the spinners.
        until("the form data", () -> certifications.getAdapter() != null);
    }

    /**
     * Picks industry position 2, country 1 and certification 2, which the toasts below show as
     * Electronics, Mexico and Organic; with picture set, submitting starts the camera instead of
     * sending at once.
     */
    private void fill(String name, boolean picture) {
        ((EditText) activity.findViewById(R.id.product_name_field)).setText(name);
        ((EditText) activity.findViewById(R.id.upc_field)).setText("123456789012");
        ((Spinner) activity.findViewById(R.id.industry_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.certification_spinner)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.include_picture)).setChecked(picture);
        activity.findViewById(R.id.submit_button).performClick();
    }

    private void untilToastAndBackAtTheBrand(final String text) throws Exception {
        // Only the latest toast counts, and its text must match exactly, including the product
        // name and the three choices.
        until("the toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity) instanceof BrandFragment);
    }

    @Test
    public void spinnersFillAndEmptyFieldsShowBothMessages() {
        // Country starts on Canada, and the industry spinner holds three entries; certification
        // position 1 is Fair Trade, so position 2, picked by fill, is another certification.
        assertEquals("Canada", ((Spinner) activity.findViewById(R.id.country_spinner)).getSelectedItem().toString());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.industry_spinner)).getCount());
        assertEquals("Fair Trade",
                ((Spinner) activity.findViewById(R.id.certification_spinner)).getItemAtPosition(1).toString());
        activity.findViewById(R.id.submit_button).performClick();
        // Both missing fields are reported in one dialog, each message ending in a newline.
        assertEquals("Please enter a product name.\nPlease enter a UPC code.\n", dialogMessage());
    }

    @Test
    public void submitsWithoutAPicture() throws Exception {
        fill("Crème Charger", false);
        untilToastAndBackAtTheBrand("Thank you! We received Crème Charger (Electronics, Mexico, Organic) and will grade it soon.");
    }

    @Test
    public void listsThatFailToParseAskForAChoiceInsteadOfSending() throws Exception {
        ((HelpUsOutFragment) shown(activity)).onApiRequestFinished(new JSONObject("{\"result\":\"success\",\"data\":{}}"));
        ((EditText) activity.findViewById(R.id.product_name_field)).setText("Solar Charger");
        ((EditText) activity.findViewById(R.id.upc_field)).setText("123456789012");
        // The success reply with empty data leaves the spinners without usable lists, so
        // submitting shows one combined choice message instead of sending.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Please choose an industry, a country and a certification.\n", dialogMessage());
    }

    @Test
    public void asksTheCameraThenUploadsThePicture() throws Exception {
        fill("Tin Lamp", true);
        // With the picture box checked, submitting starts an image capture whose output extra
        // names the file the fragment later reads.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals("helpusout_image.jpg", photo.getName());
        // A few bytes are written only so that the file exists when the result arrives.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        }
        // Delivering RESULT_OK makes the fragment pick up the photo file and send it with the
        // form, as the toast's "with its picture" shows.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        untilToastAndBackAtTheBrand("Thank you! We received Tin Lamp (Electronics, Mexico, Organic) with its picture and will grade it soon.");
    }

    @Test
    public void missingPictureFileIsReported() {
        fill("Lost Photo", true);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // Deleting the file before the result arrives makes the camera appear to have saved
        // nothing.
        new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // On a missing photo the form stays shown and nothing further is started.
        assertEquals("Image NOT found!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof HelpUsOutFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
