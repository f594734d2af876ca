/*
 * Declares no members; instances are passed along as request objects.
 */
package imaging

class DecodeRequest
