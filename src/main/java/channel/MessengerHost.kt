/*
 * Wraps the BufferMessenger that Notifier opens its event channel on.
 */
package channel

import messaging.BufferMessenger

class MessengerHost(val messenger: BufferMessenger)
