/*
 * Declares no members; a ServiceLocator carries only its identity.
 */
package support

class ServiceLocator
