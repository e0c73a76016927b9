/*
 * Shows a grid inflated from fragment_grid and offers a list-style API: setListAdapter puts an
 * adapter on the grid, and item clicks are forwarded to onListItemClick for subclasses to
 * override.
 */
package net.garvotia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import net.garvotia.R;

public class GridFragment extends Fragment {

    private GridView mGridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = (GridView) view.findViewById(android.R.id.list);
        mGridView.setOnItemClickListener(mOnClickListener);
    }

    /**
     * Only works after onViewCreated; an adapter passed earlier is dropped, since it is not
     * stored.
     */
    public void setListAdapter(final ListAdapter adapter) {
        if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

    /**
     * Set at construction, so it exists when onViewCreated attaches it; the parent is always the
     * grid, hence the cast.
     */
    private final AdapterView.OnItemClickListener mOnClickListener = (parent, view, position, id) -> onListItemClick((GridView) parent,view,position,id);

    /**
     * Does nothing by default; subclasses override to handle clicks.
     */
    public void onListItemClick(final GridView l, final View v, final int position, final long id) {

    }

}
