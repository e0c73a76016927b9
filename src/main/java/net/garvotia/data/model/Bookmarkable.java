/*
 * Contract for Parcelable bookmarkable items: name, equipment type, nullable coordinates, bookmark
 * and group ids, order within a group, and a same-type check.
 */
package net.garvotia.data.model;

import android.os.Parcelable;

public interface Bookmarkable extends Parcelable {

    String getName();

    Equipment.Type getType();

    Double getLatitude();

    Double getLongitude();

    long getBookmarkableId();

    long getBookmarkableGroupId();

    int getBookmarkableGroupOrder();

    boolean isSameType(final Bookmarkable bookmarkable);
}
