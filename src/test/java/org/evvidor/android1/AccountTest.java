/*
 * Drives the Account tab with a user already stored in preferences, as LoginActivity leaves them
 * after a successful login. Each test seeds the four keys, starts the tabs, switches to the second
 * tab, then checks the form and its server-backed list, an update round trip, or logout.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.evvidor.android1.AppTestSupport.shown;
import static org.evvidor.android1.AppTestSupport.until;
import static org.evvidor.android1.AppTestSupport.untilDialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.evvidor.android1.fragments.UpdateUserInfoFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainTabActivity activity;
    private SharedPreferences preferences;

    /**
     * Selecting tab 1 fires the tab listener, which swaps in the account fragment; shown idles the
     * looper so that commit has run before the check.
     */
    private void openAccount(String userId, String name, String username, String password) {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putString("userid", userId).putString("name", name).putString("username", username)
                .putString("password", password).commit();
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertTrue(shown(activity) instanceof UpdateUserInfoFragment);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void update() {
        // The form check runs within the click, so its dialog can be read straight after without
        // waiting.
        activity.findViewById(R.id.submit_update_button).performClick();
    }

    @Test
    public void showsTheStoredUserTheirUpcsAndChecksTheForm() throws Exception {
        openAccount("1", "Sam Shopper", "sam@example.com", "secret");
        assertEquals("Sam Shopper", field(R.id.name_field).getText().toString());
        assertEquals("sam@example.com", field(R.id.username_field).getText().toString());
        // Registration-only controls must be gone on this screen.
        for (int hidden : new int[] { R.id.submit_reg_button, R.id.login_button, R.id.or_view, R.id.tos_row, R.id.titlebar }) {
            assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
        }
        assertEquals("Update", ((Button) activity.findViewById(R.id.submit_update_button)).getText().toString());
        assertTrue(activity.findViewById(R.id.logout_button).isShown());

        final ListView upcs = (ListView) activity.findViewById(R.id.user_upc_list);
        // the cache key leaves the credentials out, so another user's stored list may show first
        until("the scanned UPCs", () -> upcs.getAdapter() != null && upcs.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, upcs.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanned_upcs_title).getVisibility());
        // getView builds row 1 straight from the adapter, so the check does not depend on the list
        // having been laid out.
        View row = upcs.getAdapter().getView(1, null, upcs);
        assertEquals("036000291452", ((TextView) row.findViewById(R.id.lists_row_title)).getText().toString());
        assertEquals("Morning Roast", ((TextView) row.findViewById(R.id.lists_row_description)).getText().toString());

        field(R.id.name_field).setText("");
        field(R.id.username_field).setText("");
        field(R.id.password_field).setText("a");
        update();
        // All three problems come in one dialog, one per line, in the order name, email, password.
        assertEquals("Please enter a name.\nPlease enter an email.\nPlease make sure your passwords match!",
                dialogMessage());
    }

    @Test
    public void updateSendsTheFormAndStoresTheNewValues() throws Exception {
        openAccount("2", "Alex Account", "alex@example.com", "alexpw");
        field(R.id.name_field).setText("Alex Renamed");
        update();
        // The success dialog appears only after the server replies, so the wait comes before
        // reading preferences.
        untilDialogShows("User Information Updated!");
        // Only the name changed; username and password must be stored back unchanged.
        assertEquals("Alex Renamed", preferences.getString("name", null));
        assertEquals("alex@example.com", preferences.getString("username", null));
        assertEquals("alexpw", preferences.getString("password", null));
    }

    @Test
    public void logoutClearsThePreferencesAndOpensLogin() {
        openAccount("1", "Sam Shopper", "sam@example.com", "secret");
        activity.findViewById(R.id.logout_button).performClick();
        // Logout is synchronous: every key is removed, not just the credentials, and LoginActivity
        // is the next activity started.
        assertNull(preferences.getString("username", null));
        assertTrue(preferences.getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
