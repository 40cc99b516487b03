/*
 * Keeps a copy of the adapter's current cursor in step with CursorAdapter's own and routes
 * filtering through a CursorFilter whose query callback runs the adapter's background query.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.Filter;

/**
 * CursorAdapter that keeps its current cursor in a field and filters through CursorFilter.
 */
public abstract class BaseCursorAdapter extends CursorAdapter implements CursorFilter.CursorFilterCallbacks {
    Cursor cursor;
    private CursorFilter filter;

    public BaseCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.cursor = cursor;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Updated before delegating, so the package-visible field already holds the new cursor
        // when super swaps it in.
        cursor = newCursor;
        return super.swapCursor(newCursor);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        return runQueryOnBackgroundThread(constraint);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Created once on first request and then reused; this adapter is passed as the
            // callbacks, so runQuery answers its queries.
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
