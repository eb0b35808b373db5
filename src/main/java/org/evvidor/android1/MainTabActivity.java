/*
 * Builds three tabs whose own content is an empty view and shows the chosen tab's fragment in a
 * separate container instead. Switching tabs clears the back stack and puts a new instance of that
 * tab's fragment in place, so screens opened within the previous tab are discarded.
 */
package org.evvidor.android1;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;

import com.evmeto.utils.OnFragmentChangeListener;

import org.evvidor.android1.fragments.BrowseFragment;
import org.evvidor.android1.fragments.MoreFragment;
import org.evvidor.android1.fragments.UpdateUserInfoFragment;

/**
 * The main screen: tabs Browse, Account and More, each showing its fragment in main_container.
 * Screens opened from a fragment go on the back stack above the hidden screen, which keeps its views.
 */
public class MainTabActivity extends FragmentActivity implements OnFragmentChangeListener 
{
	/**
	 * Parallel to TAB_NAMES: the fragment at index i belongs to the tab named at index i, and that
	 * name is also the tab's tag.
	 */
	private static final Class<?>[] TAB_FRAGMENTS = { BrowseFragment.class, UpdateUserInfoFragment.class, MoreFragment.class };
	private static final String[] TAB_NAMES = { "Browse", "Account", "More" };

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_activity);
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		// Every tab needs content, so each gets an empty view; the fragments go into
		// main_container instead.
		TabHost.TabContentFactory empty = new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(MainTabActivity.this);
			}
		};
		for(String name: TAB_NAMES){
			tabHost.addTab(tabHost.newTabSpec(name).setIndicator(name).setContent(empty));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
		// The listener is attached after the first tab is already current, so that tab is shown
		// explicitly.
		showTab(TAB_NAMES[0]);
	}

	private void showTab(String tabId)
	{
		FragmentManager manager = getSupportFragmentManager();
		// Popping at once and inclusively empties the stack before the replace, so the new tab
		// never sits under leftover stacked screens.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		for(int i = 0; i < TAB_NAMES.length; i++){
			if(TAB_NAMES[i].equals(tabId)){
				Fragment fragment = Fragment.instantiate(this, TAB_FRAGMENTS[i].getName(), null);
				manager.beginTransaction().replace(R.id.main_container, fragment).commit();
			}
		}
	}

	public void changeFragmentTo(Class<?> fragmentClass, Bundle bundle) 
	{
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), bundle);
		// findFragmentById returns the most recently added fragment in the container, the one on
		// top; hiding keeps its views, and Back undoes both the hide and the add.
		manager.beginTransaction().hide(manager.findFragmentById(R.id.main_container))
				.add(R.id.main_container, fragment).addToBackStack(null).commit();
	}
}
