/*
 * Opens the event database through its schema helper and carries the clock and age settings.
 */
package store

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import factory.ObjectFactory

class EventStore(
    val clock: ObjectFactory,
    uptimeClock: ObjectFactory,
    val config: TimeProvider,
    private val schema: TransportContextFactory
) {
    fun database(): SQLiteDatabase = schema.writableDatabase

    companion object {
        /**
         * Returns what the reader makes of the cursor, and closes the cursor.
         */
        fun <T> withCursor(cursor: Cursor, reader: ContextQuery<T>): T = cursor.use { reader.read(it) }
    }
}
