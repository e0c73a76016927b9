/*
 * Adds a checkbox to each route row so the user can choose routes for notifications. Checked state
 * is stored by cursor position, and route codes are read from cursor column 2 when the state is
 * set or collected. setEnabled switches every checkbox between editable and read-only. Methods
 * that scan or look up rows move the shared cursor, and state keyed by position only holds while
 * the cursor keeps the same rows in the same order.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.garvotia.R;
import net.garvotia.utils.LogUtil;

public class RouteNotificationAdapter extends RouteAdapter {
    private static final String TAG = LogUtil.makeLogTag(RouteNotificationAdapter.class);

    /**
     * This maps a cursor position to its checked flag. A position never set reads as false.
     */
    private SparseBooleanArray mCheckedItems = new SparseBooleanArray();
    private View.OnClickListener mOnCheckClickListener;
    private boolean mCheckEnabled;

    public RouteNotificationAdapter(final Context context, final Cursor cursor) {
        super(context, cursor);

        // A checkbox tap flips the stored state for the position kept in its tag. No refresh is
        // needed, because the checkbox has already redrawn itself.
        mOnCheckClickListener = v -> {
            final Object itemPosition = v.getTag();

            if (itemPosition == null) {
                return;
            }

            int position = (Integer) itemPosition;
            mCheckedItems.put(position, !mCheckedItems.get(position));
        };
    }

    public Set<String> getCheckedRouteCodes() {
        Set<String> result = new HashSet<>();

        final int size = mCheckedItems.size();
        for (int i = 0; i < size; i++) {
            int keyAt = mCheckedItems.keyAt(i);
            if (mCheckedItems.valueAt(i)) {
                String routeCode = getRouteCodeAt(keyAt);
                result.add(routeCode);
            }
        }
        return result;
    }

    public void setCheckedRouteCodes(Collection<String> routesCode) {
        final Cursor cursor = getCursor();
        // An empty cursor leaves the state as it is. A null collection checks every row, and
        // otherwise a row is checked when its code is in the collection.
        if (!cursor.moveToFirst()) return;
        do {
            final int position = cursor.getPosition();
            final String cursorRouteCode = cursor.getString(2);
            final boolean checked = (routesCode == null || routesCode.contains(cursorRouteCode));
            mCheckedItems.put(position, checked);
        } while (cursor.moveToNext());
        notifyDataSetChanged();
    }

    /**
     * This moves the shared cursor to the given position before reading the route code in column
     * 2.
     */
    private String getRouteCodeAt(final int position) {
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        final String routeCode = cursor.getString(2);
        return routeCode;
    }

    public void toggleCheckedItem(final int position) {
        // Used for taps on the whole row. Unlike the checkbox listener, it redraws the list so the
        // checkbox shows the new state.
        mCheckedItems.put(position, !mCheckedItems.get(position));
        notifyDataSetChanged();
    }

    public void setEnabled(final boolean enabled) {
        mCheckEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.list_item_route_notification, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        view.setTag(R.id.itemCheck, (CheckBox) view.findViewById(R.id.itemCheck));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final int position = cursor.getPosition();
        final CheckBox itemCheck = (CheckBox) view.getTag(R.id.itemCheck);

        itemCheck.setOnClickListener(mOnCheckClickListener);
        itemCheck.setChecked(mCheckedItems.get(position));
        // The position is stored as the tag so the shared click listener knows which row was
        // tapped.
        itemCheck.setTag(position);
        itemCheck.setEnabled(mCheckEnabled);
        ((View) view.getTag(R.id.itemRoute)).setEnabled(mCheckEnabled || itemCheck.isChecked());
        view.setEnabled(mCheckEnabled);
    }

    public void checkAll() {
        this.setAllCheck(true);
    }

    public void uncheckAll() {
        this.setAllCheck(false);
    }

    /**
     * This marks every cursor position with the same state and then redraws the list. An empty
     * cursor returns early without notifying.
     */
    private void setAllCheck(final boolean checked) {
        final Cursor cursor = getCursor();
        if (!cursor.moveToFirst()) return;
        do {
            final int position = cursor.getPosition();
            mCheckedItems.put(position, checked);
        } while (cursor.moveToNext());
        notifyDataSetChanged();
    }
}
