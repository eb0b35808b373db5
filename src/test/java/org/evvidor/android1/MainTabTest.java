/*
 * Checks that MainTabActivity's three tabs show the browse, user info and more fragments, and that
 * a screen opened with changeFragmentTo is left again with back. Credentials are saved before the
 * activity is built. After each change, the shown fragment is read through AppTestSupport.shown.
 */
package org.evvidor.android1;

import static org.evvidor.android1.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import org.evvidor.android1.fragments.BrowseFragment;
import org.evvidor.android1.fragments.IndustryFragment;
import org.evvidor.android1.fragments.MoreFragment;
import org.evvidor.android1.fragments.UpdateUserInfoFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    @Test
    public void eachTabShowsItsFragmentAndBackReturnsFromAChangedScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "sam@example.com").putString("password", "secret").commit();
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertTrue(shown(activity) instanceof BrowseFragment);
        tabs.setCurrentTab(1);
        assertTrue(shown(activity) instanceof UpdateUserInfoFragment);
        tabs.setCurrentTab(2);
        assertTrue(shown(activity) instanceof MoreFragment);
        // Returning to the first tab means the next screen change replaces BrowseFragment.
        tabs.setCurrentTab(0);

        Bundle args = new Bundle();
        args.putString("industry_id", "2");
        // changeFragmentTo takes the fragment class and a Bundle, and the new fragment keeps that
        // Bundle as its arguments.
        activity.changeFragmentTo(IndustryFragment.class, args);
        Fragment industry = shown(activity);
        assertTrue(industry instanceof IndustryFragment);
        assertEquals("2", industry.getArguments().getString("industry_id"));

        // Back undoes the change and restores BrowseFragment, with its list view present again.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof BrowseFragment);
        assertTrue(activity.findViewById(R.id.browse_industry_listview) != null);
    }
}
