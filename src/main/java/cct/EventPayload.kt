package cct

/**
 * A batch of events; its JSON is `{"events":[…]}`.
 */
class EventPayload(val events: List<Any?>)
