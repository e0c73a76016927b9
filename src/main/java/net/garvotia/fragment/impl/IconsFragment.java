/*
 * Lists the entries of the icons string array resource in a full-width list, one simple text row
 * per entry.
 */
package net.garvotia.fragment.impl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import net.garvotia.R;
import net.garvotia.fragment.ListFragment;

/**
 * Fragment d'affichage de la liste des icônes.
 */
public class IconsFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final String[] icons = getResources().getStringArray(R.array.icons);
		final ListAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, icons);
		setListAdapter(adapter);
		// The adapter is filled synchronously, so the list is shown right away.
		setListShown(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false);
    }
}
