/*
 * Checks the buttons of the more tab. Five of them open StaticPageActivity with their page names,
 * support opens a web address, feedback composes an email, and a dialog appears when no email app
 * can take that email. openMore builds MainTabActivity, switches to tab 2 and calls shown so the
 * tab's fragment is in place. click presses a button and returns the next started intent.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private MainTabActivity activity;

    @Before
    public void openMore() {
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Its return value is unused; it is called so the more fragment is in place before buttons
        // are looked up.
        AppTestSupport.shown(activity);
    }

    private Intent click(int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pageButtonsOpenTheirStaticPages() {
        int[] buttons = { R.id.help_button, R.id.about_button, R.id.app_button, R.id.tos_button, R.id.privacy_button };
        // Page names pair with the buttons above by index.
        String[] pages = { "help", "about", "app", "tos", "privacy" };
        for (int i = 0; i < buttons.length; i++) {
            Intent page = click(buttons[i]);
            assertEquals(StaticPageActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("page_name"));
        }
        assertEquals("Terms of Service", ((Button) activity.findViewById(R.id.tos_button)).getText().toString());
    }

    @Test
    public void supportOpensItsAddressAndFeedbackWritesAnEmail() {
        Intent support = click(R.id.support_button);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.example/donate", support.getDataString());

        Intent feedback = click(R.id.feedback_button);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        // Feedback uses ACTION_SEND, with the address as the first entry of the EXTRA_EMAIL array
        // and a fixed subject.
        assertEquals("feedback@scorecards.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackWithoutAnEmailAppShowsTheError() {
        // With activity checking on, Robolectric refuses intents that no activity resolves, so the
        // email intent fails and the error dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.feedback_button).performClick();
        assertEquals("Error: not able to start email app", dialogMessage());
    }
}
