/*
 * One transport_contexts row: backend name, priority and optional extras bytes.
 */
package context

class EventContext(val backendName: String, val priority: Int, val extras: ByteArray?)
