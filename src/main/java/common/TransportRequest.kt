package common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import cct.EventPayload
import context.EventContext
import factory.ObjectFactory
import java.net.URL

/**
 * An upload (url, key and body), or the scheduler of an alarm per event context.
 */
class TransportRequest private constructor(
    val url: URL?,
    val apiKey: String?,
    val body: EventPayload?,
    private val context: Context?,
    private val uptimeClock: ObjectFactory?,
    private val requestCode: Int
) {
    /**
     * The upload form leaves context and uptimeClock null, so schedule's !! throws on it.
     */
    constructor(url: URL, apiKey: String?, body: EventPayload) : this(url, apiKey, body, null, null, 0)

    constructor(context: Context, clock: ObjectFactory, uptimeClock: ObjectFactory, requestCode: Int) :
        this(null, null, null, context, uptimeClock, requestCode)

    /**
     * Sets the context's alarm 30 s × 2^(attempt − 1) from now, unless it is set and not forced.
     */
    fun schedule(eventContext: EventContext, attempt: Int, force: Boolean) {
        val context = context!!
        // The data identifies the context by backend, priority and extras; pending intents match
        // on it, so each context has its own.
        val data = Uri.Builder().scheme("transport").authority(eventContext.backendName)
            .appendQueryParameter("priority", eventContext.priority.toString())
        eventContext.extras?.let { data.appendQueryParameter("extras", Base64.encodeToString(it, Base64.NO_WRAP)) }
        val intent = Intent().setData(data.build()).setPackage(context.packageName)
        // FLAG_NO_CREATE only looks up: non-null means this context's intent exists, and unless
        // forced the old alarm stays.
        if (!force && PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) {
            return
        }
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // Re-setting the same pending intent replaces its alarm; attempt 1 gives now + 30000, 2
        // gives + 60000, 3 gives + 120000.
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            uptimeClock!!.now() + 30000L * (1L shl (attempt - 1)),
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        )
    }
}
