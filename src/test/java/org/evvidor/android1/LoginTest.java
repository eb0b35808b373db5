/*
 * Covers LoginActivity. A good login saves the user's details to the default shared preferences
 * and opens MainTabActivity, and empty fields, a wrong password and no reply each show their own
 * dialog. Stored credentials skip the form, and the sign-up fragment is tested for its checks, its
 * links and the way back to login. untilStarted waits until the activity has started something and
 * then takes that intent and checks its class. signUpForm presses sign up and idles the main
 * looper, so the fragment is in place before fields are typed into.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.evvidor.android1.AppTestSupport.until;
import static org.evvidor.android1.AppTestSupport.untilDialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.evvidor.android1.fragments.RegisterUserFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login() {
        // setup runs create through resume, so a login from stored preferences already happens
        // inside this call.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void untilStarted(final ShadowActivity shadow, Class<?> activity) throws Exception {
        // peek leaves the intent queued; the get below then takes it off.
        until(activity.getSimpleName() + " to start", () -> shadow.peekNextStartedActivity() != null);
        assertEquals(activity.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goodCredentialsOpenMainTabsAndFillPreferences() throws Exception {
        LoginActivity activity = login();
        type(activity, R.id.login_username_field, "sam@example.com");
        type(activity, R.id.login_password_field, "secret");
        activity.findViewById(R.id.submit_login_button).performClick();

        untilStarted(shadowOf(activity), MainTabActivity.class);
        // The login screen finishes itself once the tabs are opened.
        assertTrue(activity.isFinishing());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The id and the name come from the server's reply, since only email and password were
        // typed.
        assertEquals("1", sp.getString("userid", null));
        assertEquals("Sam Shopper", sp.getString("name", null));
        assertEquals("sam@example.com", sp.getString("username", null));
        assertEquals("secret", sp.getString("password", null));
    }

    @Test
    public void wrongPasswordNoReplyAndEmptyFieldShowTheirMessages() throws Exception {
        LoginActivity activity = login();
        type(activity, R.id.login_username_field, "sam@example.com");
        activity.findViewById(R.id.submit_login_button).performClick();
        // An empty password is caught before any request, so the dialog is checked without
        // waiting.
        assertEquals("Please enter your email and password.", dialogMessage());

        type(activity, R.id.login_password_field, "wrong");
        activity.findViewById(R.id.submit_login_button).performClick();
        // A wrong password is only rejected by the server's answer, so this waits for the dialog,
        // and nothing may be started.
        untilDialogShows("Wrong email or password.");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Calling the callback with null gives the message for a missing reply.
        activity.onApiRequestFinished(null);
        assertEquals("Error communicating with server!", dialogMessage());
    }

    @Test
    public void storedCredentialsSkipTheForm() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("username", "sam@example.com").putString("password", "secret").commit();
        // With credentials stored, the tabs are opened during setup without any click.
        LoginActivity activity = login();
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private LoginActivity signUpForm() {
        LoginActivity activity = login();
        activity.findViewById(R.id.sign_up_button).performClick();
        // Idling applies the sign-up fragment transaction so that its fields exist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signUpRegistersStoresTheUserAndOpensMainTabs() throws Exception {
        LoginActivity activity = signUpForm();
        type(activity, R.id.name_field, "New User");
        type(activity, R.id.username_field, "new.user@example.com");
        type(activity, R.id.password_field, "pw1");
        type(activity, R.id.password_repeat_field, "pw1");
        ((CheckBox) activity.findViewById(R.id.tos_checkbox)).setChecked(true);
        activity.findViewById(R.id.submit_reg_button).performClick();

        untilStarted(shadowOf(activity), MainTabActivity.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("New User", sp.getString("name", null));
        assertEquals("new.user@example.com", sp.getString("username", null));
        assertEquals("pw1", sp.getString("password", null));
        // The new id is only checked to be non-empty, because its value comes from the server.
        assertTrue(sp.getString("userid", "").length() > 0);
    }

    @Test
    public void signUpChecksPasswordsAndTerms() {
        LoginActivity activity = signUpForm();
        type(activity, R.id.name_field, "New User");
        type(activity, R.id.username_field, "other@example.com");
        type(activity, R.id.password_field, "pw1");
        type(activity, R.id.password_repeat_field, "pw2");
        activity.findViewById(R.id.submit_reg_button).performClick();
        // Both problems are listed in one dialog: passwords that differ and the unchecked terms
        // box.
        assertTrue(dialogMessage().contains("Please make sure your passwords match!"));
        assertTrue(dialogMessage().contains("Please check our terms of service."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUpLinksOpenPagesAndLoginReturns() {
        LoginActivity activity = signUpForm();
        activity.findViewById(R.id.tos_link).performClick();
        Intent tos = shadowOf(activity).getNextStartedActivity();
        assertEquals(StaticPageActivity.class.getName(), tos.getComponent().getClassName());
        // The terms and policy links open StaticPageActivity with the page names tos and policy.
        assertEquals("tos", tos.getStringExtra("page_name"));
        activity.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals("policy", shadowOf(activity).getNextStartedActivity().getStringExtra("page_name"));

        activity.findViewById(R.id.login_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pressing login removes the sign-up fragment from the content view, leaving the login
        // form visible again.
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(activity.findViewById(R.id.submit_login_button).isShown());
    }
}
