/*
 * Shows the itineraries screen as a map-backed section. The fragment is looked up in the fragment
 * manager by tag, or created, then given the section's floating button and swapped into the
 * container. Location fixes that pass the map-bounds check are forwarded to that fragment, and the
 * button is shown whenever it is attached.
 */
package net.garvotia.section;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garvotia.R;
import net.garvotia.fragment.impl.ItinerariesFragment;
import net.garvotia.utils.LogUtil;

public class ItinerariesSectionController extends MapSectionController {
	
	private static final String TAG = LogUtil.makeLogTag(ItinerariesSectionController.class);
	/**
	 * The same tag is used to create, remove and forward locations to the fragment, so the three
	 * lookups must keep matching.
	 */
	private static final String FRAGMENT_TAG = ItinerariesFragment.class.getSimpleName();

	public ItinerariesSectionController(AppCompatActivity activity) {
		super(activity, R.string.ui_nav_itineraries);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ItinerariesFragment fragment = (ItinerariesFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new ItinerariesFragment();
		}
		// The button is handed over on every call, including when an existing fragment is reused
		// after a configuration change.
		fragment.setFab(getFab());

		getFragmentManager().beginTransaction().replace(container.getId(), fragment, FRAGMENT_TAG).commit();

		// No view is returned because the content comes from the fragment committed into the
		// container.
		return null;
	}
	
	@Override
	public boolean hasToolbarView() {
		return true;
	}
	
	@Override
	public View onCreateToolbarView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toolbar_itineraries, container, false);
	}
	
	@Override
	public void removeFragments() {
		super.removeFragments();
		
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// The parent has already stored the fix and may have moved the camera. A null fix, or one
		// outside the loaded map bounds, is not passed on to the fragment.
		if (!isValidLocation(location)) {
			return;
		}
		
		ItinerariesFragment fragment = (ItinerariesFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			fragment.onLocationChanged(location);
		}
	}
	
	@Override
	public void setFab(FloatingActionButton fab) {
		super.setFab(fab);
		// The parent's showFab does nothing without Play services, so on such devices the button
		// keeps its current state.
		showFab();
	}

}
