/*
 * Turns a cursor into a typed result; READER gives one EventContext per row.
 */
package store

import android.database.Cursor
import context.EventContext

fun interface ContextQuery<T> {
    fun read(cursor: Cursor): T

    companion object {
        /**
         * Reads each row (`_id, backend_name, priority, extras`) into an [EventContext].
         */
        val READER = ContextQuery { cursor ->
            val contexts = ArrayList<EventContext>()
            while (cursor.moveToNext()) {
                // Column 0, _id, is skipped, so queries must select in this order; an empty cursor
                // gives an empty list.
                contexts.add(EventContext(cursor.getString(1), cursor.getInt(2), cursor.getBlob(3)))
            }
            contexts
        }
    }
}
