package session

import bridge.Notifier

/**
 * A print job's session.
 */
class SessionConfig(val notifier: Notifier, val jobId: Int)
