package com.valbeno.parent

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * One MockWebServer for the whole run: the app reads its base URL once, from eyp.base_url, so the
 * property is set before any test reaches ApiClient. Each test sets the replies by path ending.
 */
object TestPortal {
    private val replies = mutableMapOf<String, MockResponse>()
    /**
     * Written on MockWebServer's thread and read on the test thread.
     */
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val path = request.requestUrl!!.encodedPath
                // reply() runs on the test thread and dispatch runs on the server thread.
                return synchronized(replies) {
                    // Matches by path ending. If two endings fit, the one registered first wins.
                    replies.entries.firstOrNull { path.endsWith(it.key) }?.value
                } ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        // This is set after start(), because url() needs the bound port.
        System.setProperty("eyp.base_url", url("/fees/").toString())
        postRetrofitCallbacksToMainLooper()
    }

    fun reset() {
        // Only replies and records are cleared. The server keeps running for the whole run.
        synchronized(replies) { replies.clear() }
        requests.clear()
    }

    fun reply(pathEnd: String, body: String, code: Int = 200) {
        synchronized(replies) { replies[pathEnd] = MockResponse().setResponseCode(code).setBody(body) }
    }

    fun request(pathEnd: String): RecordedRequest? =
        requests.lastOrNull { it.requestUrl!!.encodedPath.endsWith(pathEnd) }

    /** Idles the main looper, where Retrofit posts its callbacks, until the condition holds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails after 10 s. The condition is checked again after every idle.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives the OkHttp and server threads time to answer.
            Thread.sleep(10)
        }
    }
}

/**
 * Retrofit picks its callback thread from java.vm.name when it loads: under the device's name it
 * posts callbacks to the main looper as on Android. The name is put back at once.
 */
fun postRetrofitCallbacksToMainLooper() {
    val vmName = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    // Loading the class runs its static setup now, while the name reads "Dalvik".
    Class.forName("retrofit2.Platform")
    System.setProperty("java.vm.name", vmName)
}
