/*
 * Pairs the event store with the scheduler that sets alarms for its contexts.
 */
package jobs

import common.TransportRequest
import store.EventStore

class RescheduleTask(val store: EventStore, val scheduler: TransportRequest)
