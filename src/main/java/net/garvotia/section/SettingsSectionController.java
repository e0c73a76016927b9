/*
 * Shows the settings screen by reusing or creating the settings fragment under a fixed tag,
 * swapping it into the container, removing it in removeFragments, and hiding the floating button
 * once it is attached.
 */
package net.garvotia.section;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garvotia.R;
import net.garvotia.fragment.impl.SettingsFragment;

public class SettingsSectionController extends AbstractSectionController {

	public SettingsSectionController(AppCompatActivity activity) {
		super(activity, R.string.ui_nav_settings);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This literal tag must stay identical in the lookup, the replace and removeFragments, or
		// a second fragment would be created instead of reused.
		Fragment fragment = getFragmentManager().findFragmentByTag("SettingsFragment");
		if (fragment == null) {
			fragment = new SettingsFragment();
		}
		
		getFragmentManager().beginTransaction().replace(container.getId(), fragment, "SettingsFragment").commit();

		// The view comes from the fragment transaction, so null is returned.
		return null;
	}
	
	@Override
	public void removeFragments() {
		super.removeFragments();
		
		Fragment fragment = getFragmentManager().findFragmentByTag("SettingsFragment");
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	@Override
	public void setFab(FloatingActionButton fab) {
		super.setFab(fab);
		hideFab();
	}

}
