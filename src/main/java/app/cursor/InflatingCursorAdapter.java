/*
 * A cursor adapter that builds each list row and each drop-down row by inflating the layout
 * resource given at construction, through the context's LayoutInflater. Binding cursor data to the
 * inflated views is left to subclasses. Both layout fields start with the same resource.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InflatingCursorAdapter extends BaseCursorAdapter {
    private int dropDownLayout;
    private LayoutInflater inflater;
    private int layoutResource;

    // The given cursor is handed to the base adapter, which shows and manages it.
    @Deprecated
    public InflatingCursorAdapter(final Context context, final int layout, final Cursor cursor, final boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.dropDownLayout = layout;
        this.layoutResource = layout;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newDropDownView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false because the list view adds the row itself; parent only supplies
        // the layout params.
        return this.inflater.inflate(this.dropDownLayout, parent, false);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return this.inflater.inflate(this.layoutResource, parent, false);
    }
}
