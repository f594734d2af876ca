/*
 * Opens one EventChannel on the host's messenger under the fixed printing channel name.
 */
package bridge

import channel.MessengerHost
import messaging.EventChannel

class Notifier(host: MessengerHost) {
    val channel = EventChannel(host.messenger, NAME)

    companion object {
        const val NAME = "app.transport/printing"
    }
}
