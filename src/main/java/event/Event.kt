/*
 * Declares no members; an Event carries only its identity.
 */
package event

class Event
