/*
 * Backs a list widget with licenses, each row showing a name and a URL. newView inflates a row and
 * stores its two TextViews in a ViewHolder set as the view tag. getView reuses a recycled
 * convertView when given one and only rebinds it through bindView. The list starts empty and is
 * replaced as a whole by setLicenses.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.License;

/**
 * Adapter pour la liste des licenses.
 * 
 */
public class LicenseAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView itemTitle;

        public TextView itemUrl;
    }

    /**
     * Starts as an empty list, so getCount is 0 until setLicenses is called.
     */
    private List<License> mItems = Collections.emptyList();

    private final LayoutInflater mLayoutInflater;

    public LicenseAdapter(final Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setLicenses(final List<License> items) {
        // The list is kept by reference and shown right away through notifyDataSetChanged.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public License getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = newView(parent);
        }

        bindView(view, getItem(position));

        return view;
    }

    /**
     * The view must come from newView, since the tag is cast to ViewHolder.
     */
    public void bindView(final View view, final License item) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.itemTitle.setText(item.getName());
        holder.itemUrl.setText(item.getUrl());
    }

    public View newView(final ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.list_item_license, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
        // The URL goes into the row's itemDescription view.
        holder.itemUrl = (TextView) view.findViewById(R.id.itemDescription);

        view.setTag(holder);
        return view;
    }

}
