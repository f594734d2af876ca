/*
 * Acts as one worker whose role is fixed by `kind` and whose `payload` holds that role's
 * collaborator. The roles are buffer messaging, a gzip JSON HTTP upload, latch and task callbacks,
 * object factories, event-store cleanup and rescheduling, camera shutdown, profile-installer
 * diagnostics and bitmap decoding. Each interface method casts `payload` to the type its role
 * needs, so calling a method that belongs to another role fails with a cast exception. Some roles
 * nest a second worker as the payload and reach through it, as `onResult` and `get` do.
 */
package app.transport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.camera2.compat.quirk.CloseCameraDeviceOnCameraGraphCloseQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.lifecycle.DetachTask
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import async.CancellableTask
import atomic.StateMachine
import bridge.Notifier
import camera.CameraState
import cameraprovider.ResourceHolder
import cct.EventPayload
import cct.JsonReader
import channel.MessengerHost
import common.TransportRequest
import config.ConfigProvider
import context.EventContext
import core.ContextHolder
import core.OutputProvider
import core.PendingResult
import core.UploadResponse
import diagnostics.DiagnosticsListener
import encoders.JsonEncoderContext
import encoding.EncodingException
import engine.BufferWriter
import errors.WrappedInterruptedException
import factory.ObjectFactory
import functions.FunctionRef
import futures.EmptyFuture
import futures.FutureListener
import helpers.CloseTask
import helpers.StringFormatter
import imaging.DecodeRequest
import imaging.HeaderListener
import inject.ContextProvider
import jobs.RescheduleTask
import lang.LazyValue
import latch.Latch
import listeners.CancelListener
import listeners.FailureListener
import listeners.SuccessListener
import listeners.TaskWrapper
import loader.ConfigLoader
import messaging.BufferCallback
import messaging.BufferListener
import messaging.BufferMessenger
import printing.HtmlRenderer
import provider.ValueFactory
import runnables.LatchRunnable
import session.SessionConfig
import session.WorkState
import state.ThreadSafeFlag
import store.ContextQuery
import store.EventStore
import store.TimeProvider
import store.TransportContextFactory
import support.AppGlobals
import support.ServiceLocator
import sync.CriticalSection
import tasks.TaskListener
import util.Atomics
import util.FutureAdapter
import util.Logging
import util.Logger
import util.MainThreadChecker
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * `kind` never changes after construction, but `payload` is a `var`; every method reads it again
 * on each call, so replacing it changes which object later calls use.
 */
class TransportWorker(val kind: Int, var payload: Any?) :
    TaskListener, ValueFactory,
    OutputProvider, BufferMessenger, CriticalSection, SuccessListener, FailureListener,
    CancelListener, FutureListener, DiagnosticsListener {

    /**
     * The payload comes from `initialPayload(kind)`; for example, kind 25 gets a fresh
     * `CountDownLatch(1)` that `onResult`, `onSuccess` and `onFailure` can count down.
     */
    constructor(kind: Int) : this(kind, initialPayload(kind))
    /**
     * The flag is not read, and the payload starts as null.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)
    /**
     * The given result becomes the payload that `getOutput` returns.
     */
    constructor(output: PendingResult) : this(11, output)
    /**
     * The locator becomes the payload; the provider and loader are not stored.
     */
    constructor(locator: ServiceLocator, provider: ConfigProvider, loader: ConfigLoader) : this(3, locator) {
        LazyValue(FunctionRef(8, this))
    }
    /**
     * The config is not stored; the payload is an atomic holder that starts at
     * `WorkState.PENDING`.
     */
    constructor(config: SessionConfig) : this(16, Atomics.of(WorkState.PENDING))
    /**
     * The host is wrapped in a `Notifier`, which becomes the payload.
     */
    constructor(host: MessengerHost) : this(10, Notifier(host))

    /**
     * Passes the channel, message and callback unchanged to the `BufferWriter` payload.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BufferCallback?) {
        val writer = payload as BufferWriter
        return writer.send(channel, message, callback)
    }

    /**
     * Passes the registration straight to the `BufferWriter` payload's `setHandler`.
     */
    override fun setBufferListener(channel: String, listener: BufferListener?) {
        val writer = payload as BufferWriter
        return writer.setHandler(channel, listener)
    }

    /**
     * Posts the request body as gzip-compressed JSON and turns every outcome into an
     * `UploadResponse`. Connect and unknown-host failures map to 500, and encoding or I/O failures
     * while writing map to 400. Redirects return the `Location` URL, and a 200 response returns
     * the parsed next-request delay.
     */
    @Throws(IOException::class)
    fun upload(request: TransportRequest): UploadResponse {
        val backend = payload as BackendClient
        val url = request.url as URL
        Logging.debug("CctTransportBackend", "Making request to: %s", url)
        // `openConnection` does not connect yet; the connection is made inside `getOutputStream`
        // below, which is why connect failures are caught in that try block.
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.readTimeout)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed automatically, so a 301, 302 or 307 reaches the status check
        // below and is handed back to the caller.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        // This header matches the `GZIPOutputStream` wrapping below; the body is always
        // compressed.
        httpURLConnection.setRequestProperty("Content-Encoding","gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is set only when the request carries a key.
        apiKey?.let { httpURLConnection.setRequestProperty("X-Goog-Api-Key", it) }
        try {
            // The nested `use` blocks close the gzip stream first, which writes its trailer, and
            // then close the connection stream, all before the response is requested.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val encoderHolder = backend.encoderHolder
                    val body = request.body as EventPayload
                    val writer = BufferedWriter(OutputStreamWriter(gzipStream))
                    val config = encoderHolder.config
                    val encoderContext = JsonEncoderContext(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    encoderContext.add(body)
                    encoderContext.finish()
                    // The `BufferedWriter` itself is never closed, so this flush is what moves its
                    // buffered text into the gzip stream before that stream closes.
                    encoderContext.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            Log.e(
                "TransportRuntime.CctTransportBackend",
                "Couldn't open connection, returning with 500", e
            )
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e(
                "TransportRuntime.CctTransportBackend",
                "Couldn't open connection, returning with 500", e
            )
            return UploadResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        }

        // This call blocks until the server's status line arrives.
        val responseCode = httpURLConnection.getResponseCode()
        Log.i("TransportRuntime.CctTransportBackend", StringFormatter.prefixed(responseCode, "Status Code: "))
        Log.i("TransportRuntime.CctTransportBackend", "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.i("TransportRuntime.CctTransportBackend",
            "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))
        // For example, a 307 with a `Location` header yields `UploadResponse(307, thatUrl, 0)`.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location: String? = httpURLConnection.getHeaderField("Location")
            return UploadResponse(responseCode, URL(location), 0L)
        }
        // Any other non-200 code, such as 503, is returned with no URL and a zero wait.
        if (responseCode != 200) {
            return UploadResponse(responseCode, null, 0L)
        }
        return httpURLConnection.getInputStream().use { inputStream ->
            val responseStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding"))
                GZIPInputStream(inputStream)
            else
                inputStream
            responseStream.use {
                // Only `nextRequestMillis` is taken from the JSON body, and it becomes the
                // response's third field.
                val waitMillis = JsonReader.parse(BufferedReader(InputStreamReader(responseStream))).nextRequestMillis
                UploadResponse(responseCode, null, waitMillis)
            }
        }
    }

    /**
     * Kind 24 reaches through a nested worker to finish that worker's task, and kind 25 releases
     * its latch; every other kind ignores the result.
     */
    override fun onResult(result: Any?) {
        when(kind) {
            24 -> ((payload as TransportWorker).payload as TaskWrapper).task.finish()
            25 -> (payload as CountDownLatch).countDown()
        }
    }

    /**
     * Kind 22 needs its payload to be another worker whose `get` yields a
     * `TransportContextFactory`, meaning a worker that falls through to the `else` branch here.
     */
    override fun get(): Any {
        return when(kind) {
            4 -> TransportRequest((payload as ContextHolder).context, ObjectFactory(13), ObjectFactory(12), 18)
            22 -> EventStore(ObjectFactory(13), ObjectFactory(12), TimeProvider.DEFAULT, (payload as TransportWorker).get() as TransportContextFactory)
            else -> TransportContextFactory(4, (payload as ContextProvider).get() as Context, "com.google.android.datatransport.events")
        }
    }

    /**
     * Counts down no matter what the kind is, so a thread waiting on the latch is released on
     * failure as well as on success.
     */
    override fun onFailure(e: Exception) {
        (payload as CountDownLatch).countDown()
    }

    override fun getOutput(): PendingResult {
        return payload as PendingResult
    }

    /**
     * Kind 17 purges old events and returns how many rows it deleted; every other kind reschedules
     * work and returns null.
     */
    override fun run(): Any? {
        when (kind) {
            17 -> {
                val store = (payload as EventStore)
                // For example, if now is 1,000,000 and the max age is 600,000, the cutoff is
                // 400,000, and only rows stamped below 400,000 are removed.
                val cutoff = store.clock.now() - store.config.maxAgeMillis
                val database = store.database()
                // The transaction is marked successful only if the delete does not throw;
                // `endTransaction` in the `finally` block then commits or rolls back.
                database.beginTransaction()
                var delete = 0
                try {
                    delete = database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return delete
            }

            else -> {
                val task = payload as RescheduleTask
                val database = task.store.database()
                database.beginTransaction()
                val contexts: List<*>
                try {
                    // The join returns each transport context once, and only if at least one event
                    // references it.
                    contexts = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ), ContextQuery.READER)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling happens after the transaction has ended, so the scheduler never runs
                // while the database transaction is open.
                val iterator = contexts.iterator()
                while (iterator.hasNext()) {
                    // Every context is scheduled with the same arguments, 1 and false.
                    task.scheduler.schedule(iterator.next() as EventContext, 1, false)
                }
                return null
            }
        }
    }

    override fun onSuccess() {
        (payload as CountDownLatch).countDown()
    }

    /**
     * The detach task must run on the main thread. Off the main thread, the caller blocks for at
     * most 30000 ms while it runs there. After that, this holder's listeners are dropped, the
     * controller is moved toward `SHUTDOWN`, and the holder's state is reset.
     */
    override fun shutdown(error: Throwable?) {
        val holder = payload as ResourceHolder
        val detachTask = DetachTask(18, holder)
        if (MainThreadChecker.isMainThread()) {
            detachTask.run()
        }
        else {
            val countDownLatch = CountDownLatch(1)
            // `checkState` fails if the post is rejected. The wait below succeeds only if the
            // latch reaches zero within 30000 ms; otherwise it throws `IllegalStateException`.
            Logger.checkState("Unable to post to main thread", Handler(Looper.getMainLooper()).post(LatchRunnable(7, detachTask, countDownLatch)))
            try {
                if (!countDownLatch.await(30000, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("Timeout to wait main thread execution")
                }
            } catch (e: InterruptedException) {
                // An interrupt during the wait is rethrown as an unchecked wrapper.
                throw WrappedInterruptedException(e)
            }
        }
        val controller = holder.controller
        var shutdownFuture: CancellableTask
        if (controller != null) {
            val registry = controller.listenerRegistry
            // Drop every listener registered by this holder, compacting the list in place
            val copyOnWriteArrayList = registry.listeners
            // Example: for [A(holder), B, C(holder), D], B moves to index 0 and D to index 1,
            // leaving `writeIndex` at 2; the loop below then removes indices 3 and 2.
            var readIndex = 0
            var writeIndex = 0
            val lastIndex = copyOnWriteArrayList.size - 1
            if (lastIndex >= 0) {
                while (true) {
                    val entry = copyOnWriteArrayList[readIndex]
                    if (entry.owner != holder) {
                        if (writeIndex != readIndex) {
                            copyOnWriteArrayList[writeIndex] = entry
                        }
                        writeIndex++
                    }
                    if (readIndex == lastIndex) {
                        break
                    }
                    readIndex++
                }
            }
            if (writeIndex < copyOnWriteArrayList.size) {
                // Removal runs from the end backwards so the indices still to be removed keep
                // their positions.
                for (index in copyOnWriteArrayList.size - 1 downTo writeIndex) {
                    copyOnWriteArrayList.removeAt(index)
                }
            }
            val cameraController = holder.controller
            // Pending callbacks tagged `retry_token` are dropped under the controller lock, so no
            // retry can run after the state changes.
            synchronized(cameraController.lock) {
                cameraController.handler.removeCallbacksAndMessages("retry_token")
                val ordinal: Int = cameraController.state.ordinal
                // At ordinal 0 the state becomes `SHUTDOWN` with an empty future, and ordinal 1
                // throws. Ordinals 2 and 3 stop the executor and start a close task. Every ordinal
                // other than 0 and 1 then returns the controller's stored future.
                if (ordinal == 0) {
                    cameraController.state = CameraState.SHUTDOWN
                    shutdownFuture = EmptyFuture.INSTANCE
                } else if (ordinal != 1) {
                    if (ordinal == 2 || ordinal == 3) {
                        cameraController.state = CameraState.SHUTDOWN
                        camera.CameraController.shutdownExecutor(cameraController.executor)
                        cameraController.shutdownFuture = FutureAdapter.getFuture(CloseTask(15, cameraController))
                    }
                    // For ordinals above 3 nothing new is started, so a repeated shutdown returns
                    // the future created the first time.
                    shutdownFuture = cameraController.shutdownFuture
                }
                else {
                    throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                }
            }
        }

        else
            shutdownFuture = EmptyFuture.INSTANCE
        // The init future, shutdown future and camera collections are replaced together under the
        // holder's lock.
        synchronized(holder.lock)
        { holder.initFuture = null
            holder.shutdownFuture = shutdownFuture
            holder.cameraInfos.clear()
            holder.configuredCameras.clear()
        }
        // The controller is detached only after its shutdown future has been stored on the holder.
        holder.setController(null, null)
    }


    /**
     * Sends with no reply callback.
     */
    override fun sendBuffer(channel: String, message: ByteBuffer?) {
        val writer = payload as BufferWriter
        return writer.send(channel, message, null)
    }



    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps the result code to its name, and an unrecognised code gives an empty message. The three
     * failure codes below are logged as errors with `data`, and all others at debug level. The
     * code is forwarded to the receiver in every case.
     */
    override fun onResultCode(resultCode: Int, data: Any?) {
        val diagnosticCode = if (resultCode == ProfileInstaller.RESULT_INSTALL_SUCCESS) {
            "RESULT_INSTALL_SUCCESS"
        }
        else if (resultCode == ProfileInstaller.RESULT_ALREADY_INSTALLED) {
            "RESULT_ALREADY_INSTALLED"
        }
        else if (resultCode == ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION) {
            "RESULT_UNSUPPORTED_ART_VERSION"
        }
        else if (resultCode == ProfileInstaller.RESULT_NOT_WRITABLE) {
            "RESULT_NOT_WRITABLE"
        }
        else if (resultCode == ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED) {
            "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        }
        else if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND) {
            "RESULT_BASELINE_PROFILE_NOT_FOUND"
        }
        else if (resultCode == ProfileInstaller.RESULT_IO_EXCEPTION) {
            "RESULT_IO_EXCEPTION"
        }
        else if (resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            "RESULT_PARSE_EXCEPTION"
        }
        else if (resultCode == ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS) {
            "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        }
        else if (resultCode == ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS) {
            "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        else {
            ""
        }
        if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || resultCode == ProfileInstaller.RESULT_IO_EXCEPTION ||
            resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            // For these three codes, `data` must be a `Throwable` or null, or the cast fails
            // before anything is logged.
            Log.e("ProfileInstaller", diagnosticCode, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", diagnosticCode)
        }
        (payload as ProfileInstallReceiver).setResultCode(resultCode)
    }



    companion object {
        /**
         * Returns each kind's default payload; any kind not listed falls through to a camera quirk
         * lookup.
         */
        fun initialPayload(kind: Int): Any? {
            return when (kind) {
                14 -> ThreadSafeFlag.INSTANCE
                27 -> Latch()
                13 -> {
                    // On API 28 and later, `createAsync` gives a handler whose messages are not
                    // held back by synchronization barriers; older versions fall back to an
                    // ordinary main-looper handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){ Handler.createAsync(Looper.getMainLooper()) }
                    else {
                        Handler(Looper.getMainLooper())
                    }
                }
                25 -> CountDownLatch(1)
                2 -> AppGlobals.quirks().get(SmallDisplaySizeQuirk::class.java)
                else -> AppGlobals.quirks().get(CloseCameraDeviceOnCameraGraphCloseQuirk::class.java)
            }
        }

    }

    /**
     * The state is swapped to `CREATED` atomically before the previous value is checked, so it
     * stays `CREATED` even when the exception is thrown.
     */
    fun markCreated() {
        val state = payload as StateMachine
        val previous = StateMachine.updater.getAndSet(state, WorkState.CREATED)
        if (previous == WorkState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Sends `onHtmlError` with the `error` and `job` keys over the session's channel, with no
     * result callback.
     */
    fun reportHtmlError(description: String) {
        val session = (payload as HtmlRenderer).session
        val notifier = session.notifier
        val hashMap = HashMap<String?, Any?>()
        hashMap.put("error", description)
        hashMap["job"] = session.jobId
        notifier.channel.invokeMethod(
            "onHtmlError",
            hashMap,
            null
        )
    }

    suspend fun beginCreating() {
        // Always fails before any state change takes place.
        throw NullPointerException()
    }

    /**
     * Decodes the buffer through `ImageDecoder`, passing this worker to the header listener. An
     * `IOException` is logged and turned into null, while other exceptions propagate.
     */
    fun decodeBitmap(buffer: ByteBuffer, request: DecodeRequest): Bitmap? {
        val source = ImageDecoder.createSource(buffer)
        return try {
            val listener = HeaderListener(this)
            ImageDecoder.decodeBitmap(source, listener)
        } catch (e: IOException) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
            null
        }
    }
}
