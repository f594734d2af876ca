/*
 * A copy-on-write list, so iteration sees a snapshot despite concurrent changes.
 */
package camera

import core.ListenerEntry
import java.util.concurrent.CopyOnWriteArrayList

class ListenerRegistry {
    val listeners = CopyOnWriteArrayList<ListenerEntry>()
}
