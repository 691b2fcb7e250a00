/*
 * Runs the real upload path against an in-process HTTP server: each test starts tracking against
 * it, simulates fixes and reads what arrives. The server records every request and answers with
 * the next queued code, or 200 once the queue is empty. So a test scripts the backend's replies in
 * advance, then checks retries, give-ups, diagnostics counters and stopping.
 */
package com.prilevex.driver.location

import com.prilevex.driver.Device
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private val device = Device()
  private val app = device.app
  private val requests = LinkedBlockingQueue<String>()
  private val answers = LinkedBlockingQueue<Int>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val headers = exchange.requestHeaders
      // Each request becomes one line of method, URI, Authorization, X-App-Version and body, which
      // the tests split at the first " {".
      requests += "${exchange.requestMethod} ${exchange.requestURI} ${headers.getFirst("Authorization")} " +
        "${headers.getFirst("X-App-Version")} ${String(exchange.requestBody.readAllBytes())}"
      exchange.sendResponseHeaders(answers.poll() ?: 200, -1)
      exchange.close()
    }
    start()
  }

  @After
  fun stopServer() = server.stop(0)

  /** Starts tracking against the server, which answers with [codes] and then 200. */
  private fun track(vararg codes: Int) {
    codes.forEach { answers += it }
    device.grant()
    // Even with a trailing slash on the base URL, the request path still arrives as
    // /api/drivers/me/location.
    device.call("startTracking", "tok", "http://127.0.0.1:${server.address.port}/", "2.1.0")
    device.playOs()
  }

  private fun request(seconds: Long = 5): String? = requests.poll(seconds, TimeUnit.SECONDS)

  /** Waits for the uploader's thread to finish its work, then plays the OS. */
  private fun settle(): List<String> {
    Thread.sleep(300)
    return device.playOs()
  }

  @Test
  fun fixFromTheProviderIsPostedToTheBackend() {
    track()
    device.fix(52.5, 13.4, accuracy = 8f, time = 1000)
    device.playOs()
    val (head, body) = request()!!.split(" {", limit = 2)
    assertEquals("POST /api/drivers/me/location Bearer tok 2.1.0", head)
    val json = JSONObject("{$body")
    assertEquals(52.5, json.getDouble("lat"), 0.0)
    assertEquals(13.4, json.getDouble("lng"), 0.0)
    assertEquals(8.0, json.getDouble("accuracy"), 0.0)
    assertEquals(1000L, json.getLong("captured_at"))
    assertEquals("background", json.getString("source"))
    // The simulated Location carries no speed or bearing, and the body then leaves those keys out.
    assertFalse(json.has("speed") || json.has("heading"))
    settle()
    assertEquals(0, device.call("getLastNativeDiagnostic")["uploadFailures"])
  }

  @Test
  fun authRejectionClearsTokenAndStopsTheService() {
    // Both codes run on one device. The first pass stops the service and clears the token, and
    // track starts everything again for the second.
    for (code in listOf(401, 403)) {
      track(code)
      device.fix(52.5, 13.4)
      device.playOs()
      request()
      assertEquals(listOf("service stopped"), settle())
      assertEquals("auth_rejected", device.call("getLastNativeDiagnostic")["reason"])
      assertNull(SecureTokenStore.getToken(app))
      assertFalse(SecureTokenStore.isTrackingDesired(app))
    }
  }

  @Test
  fun updateRequiredAndOtherClientErrorsAreNotRetried() {
    // 426 answers the first fix and 400 the second. Each fix is sent only once, and both answers
    // count as failures.
    track(426, 400)
    device.fix(52.5, 13.4)
    device.playOs()
    request()
    settle()
    assertEquals("update_required", device.call("getLastNativeDiagnostic")["reason"])
    device.fix(52.6, 13.4)
    device.playOs()
    request()
    assertNull(request(1))
    assertEquals(2, device.call("getLastNativeDiagnostic")["uploadFailures"])
  }

  @Test
  fun serverErrorsAreRetriedThenGivenUp() {
    // Three 5xx answers give exactly three requests for one fix, so no fourth try is made even
    // though it would get 200. The 10-second waits leave room for the delays between tries.
    track(500, 502, 503)
    device.fix(52.5, 13.4)
    device.playOs()
    repeat(3) { request(10)!! }
    assertNull(request(1))
    assertEquals(3, device.call("getLastNativeDiagnostic")["uploadFailures"])
    assertEquals(null, device.call("getLastNativeDiagnostic")["lastUploadOkAt"])
  }

  @Test
  fun stoppingWhileARetryWaitsEndsTheUploaderQuietly() {
    val crashes = mutableListOf<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    // Uncaught exceptions from the uploader's thread are collected here instead of ending the run,
    // and the old handler comes back in finally.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
      track(500)
      device.fix(52.5, 13.4)
      device.playOs()
      request()
      device.call("stopTracking")
      assertEquals(listOf("service stopped"), settle())
      assertEquals(emptyList<Throwable>(), crashes)
      assertNull(request(3))
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
  }

  @Test
  fun implausibleAndOutOfOrderFixesAreNotUploaded() {
    track(500)
    // NaN, the 0,0 point, latitude 91 and longitude -181 are each dropped, so the first request
    // carries 52.5.
    listOf(Double.NaN to 1.0, 0.0 to 0.0, 91.0 to 1.0, 1.0 to -181.0).forEach { (lat, lng) -> device.fix(lat, lng) }
    device.fix(52.5, 13.4, time = 1000)
    device.playOs()
    val first = request()!!
    // While the first fix waits to be retried, a newer one is queued and an older one comes late.
    device.fix(52.6, 13.4, time = 3000)
    // Traced: 52.5 gets 500 and is retried with 200, then 52.6 (time 3000) follows. 52.7 (time
    // 2000) is older than 52.6, so it is never sent.
    device.fix(52.7, 13.4, time = 2000)
    device.playOs()
    val lats = listOf(first, request(10)!!, request()!!).map { JSONObject("{" + it.substringAfter(" {")).getDouble("lat") }
    assertEquals(listOf(52.5, 52.5, 52.6), lats)
    assertNull(request(1))
  }
}
