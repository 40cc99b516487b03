/*
 * Runs a cursor query for a filter constraint and swaps the result into the adapter.
 * performFiltering calls the callbacks' runQuery and wraps the cursor with its row count, and a
 * null cursor counts as zero rows. Android's Filter then hands those results to publishResults,
 * which passes a new non-null cursor to changeCursor. The callbacks object must be a
 * BaseCursorAdapter, because publishResults casts it to read the current cursor.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterCallbacks callbacks;

    CursorFilter(final CursorFilterCallbacks adapter) {
        callbacks = adapter;
    }

    @Override
    public CharSequence convertResultToString(final Object value) {
        return this.callbacks.convertToString((Cursor) value);
    }

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {
        final Cursor cursor = this.callbacks.runQuery(constraint);

        final FilterResults filterResults = new FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
        final CursorFilterCallbacks adapter = callbacks;
        final Cursor oldCursor = ((BaseCursorAdapter) adapter).cursor;
        // A null result, or the cursor already shown, leaves the adapter as it is, so a query that
        // returns null keeps the old rows on screen.
        if (results.values != null && results.values != oldCursor) {
            adapter.changeCursor((Cursor) results.values);
        }
    }

    interface CursorFilterCallbacks {
        Cursor runQuery(CharSequence charSequence);

        CharSequence convertToString(Cursor cursor);

        void changeCursor(Cursor cursor);
    }
}
