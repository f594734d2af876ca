/*
 * Tests uploads through a worker built on BackendClient: a good upload posts the JSON batch with
 * its API key, while redirects, error answers, unreachable hosts and unencodable events each come
 * back as a code.
 */
package app.transport

import cct.EventPayload
import com.sun.net.httpserver.HttpServer
import common.TransportRequest
import logserver.LogServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val servers = ArrayList<HttpServer>()

    /**
     * Each server a test starts is stopped after it, freeing its port.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun upload(url: URL, vararg events: Any?) =
        TransportWorker(0, BackendClient(10000)).upload(TransportRequest(url, "key-1", EventPayload(events.toList())))

    /**
     * Starts a local server on a free port that answers every path with the given code, no body,
     * and a Location header if given.
     */
    private fun answering(code: Int, location: String?): URL {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            location?.let { exchange.responseHeaders.set("Location", it) }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        servers.add(server)
        return URL("http://127.0.0.1:${server.address.port}/")
    }

    @Test
    fun uploadsTheBatchToTheBackend() {
        val logServer = LogServer(0, 2500)
        servers.add(logServer.server)
        val response = upload(
            URL("http://127.0.0.1:${logServer.server.address.port}/log"),
            mapOf("name" to "start", "count" to 3), mapOf("name" to "stop", "count" to 4.5)
        )
        assertEquals(200, response.code)
        assertEquals(2500L, response.nextRequestMillis)
        // JsonWriter writes each number's toString, so 3 stays 3 and 4.5 stays 4.5.
        assertEquals("""{"events":[{"name":"start","count":3},{"name":"stop","count":4.5}]}""", logServer.batch)
        assertEquals("key-1", logServer.apiKey)
    }

    @Test
    fun otherAnswersAndFailuresBecomeCodes() {
        val redirect = upload(answering(302, "http://127.0.0.1:9/moved"), mapOf("a" to 1))
        assertEquals(302, redirect.code)
        assertEquals("http://127.0.0.1:9/moved", redirect.redirect.toString())
        val unavailable = upload(answering(503, null), mapOf("a" to 1))
        assertEquals(503 to 0L, unavailable.code to unavailable.nextRequestMillis)
        // Binding port 0 and closing the socket leaves a free port with nothing listening; the
        // failed connection is expected as 500.
        val closedPort = ServerSocket(0, 1, null).use { it.localPort }
        assertEquals(500, upload(URL("http://127.0.0.1:$closedPort/"), mapOf("a" to 1)).code)
        // Any has no encoder, so BackendClient's fallback throws EncodingException; that failure
        // is expected as 400.
        assertEquals(400, upload(answering(200, null), Any()).code)
    }
}
