/*
 * Declares no members; tests compare its instances by identity only.
 */
package core

class PendingResult
