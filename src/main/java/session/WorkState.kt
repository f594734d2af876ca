/*
 * Three creation stages; ListenersTest expects markCreated to reach CREATED.
 */
package session

enum class WorkState {
    PENDING, CREATING, CREATED
}
