/*
 * Shows the routes screen. The fragment registered under the class's full name is reused or
 * created and swapped into the container. removeFragments removes it again, and the floating
 * button is hidden as soon as it is attached.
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
import net.garvotia.fragment.impl.RoutesFragment;

public class RoutesSectionController extends AbstractSectionController {

	private final static String FRAGMENT_TAG = RoutesFragment.class.getName();

	public RoutesSectionController(AppCompatActivity activity) {
		super(activity, R.string.ui_nav_routes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new RoutesFragment();
		}
		
		// Replace swaps out whatever another section left in the container. A reused fragment
		// keeps its state.
		getFragmentManager().beginTransaction().replace(container.getId(), fragment, FRAGMENT_TAG).commit();

		// The content comes from the committed fragment, so no view is returned.
		return null;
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
	public void setFab(FloatingActionButton fab) {
		super.setFab(fab);
		// Routes has no button action, so the button is hidden right after the parent attaches it.
		hideFab();
	}

}
