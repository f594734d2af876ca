/*
 * Tags a listener registry entry with the object that owns it.
 */
package core

class ListenerEntry(val owner: Any)
