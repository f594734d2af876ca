/*
 * Declares no members; a ConfigLoader carries only its identity.
 */
package loader

class ConfigLoader
