/*
 * Declares no members; a Settings instance carries only its identity.
 */
package settings

class Settings
