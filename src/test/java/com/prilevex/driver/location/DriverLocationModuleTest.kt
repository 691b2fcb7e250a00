/*
 * Calls the DriverLocation module through Device as the JS side would, then lets Device.playOs act
 * as the OS. It checks the map each call answers with, what the call stores in SecureTokenStore
 * and what it registers with the shadowed location manager.
 */
package com.prilevex.driver.location

import android.content.Context
import android.location.LocationManager
import com.prilevex.driver.Device
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverLocationModuleTest {
  private val device = Device()
  private val app = device.app
  /**
   * Its count of GPS PendingIntents shows whether the service is registered for updates.
   */
  private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

  private fun start(): Map<String, Any?> {
    device.grant()
    // The arguments are token, base URL and app version. The grant comes first because
    // startTracking refuses without permission.
    return device.call("startTracking", "tok", "http://127.0.0.1:9", "2.1.0")
  }

  @Test
  fun startTrackingStoresSettingsAndStartsTheServiceInTheForeground() {
    assertEquals(mapOf("ok" to true, "reason" to "started"), start())
    // The module only asks for the service. The service starts, posts its notification and
    // registers once playOs hands it the start intent.
    assertEquals(listOf("service started"), device.playOs())
    assertEquals("tok", SecureTokenStore.getToken(app))
    assertEquals("http://127.0.0.1:9", SecureTokenStore.getBaseUrl(app))
    assertEquals(true, SecureTokenStore.isTrackingDesired(app))
    assertNotNull(shadowOf(device.service!!.get()).lastForegroundNotification)
    assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size)
  }

  @Test
  fun stopTrackingClearsFlagRemovesUpdatesAndStopsTheService() {
    start()
    device.playOs()
    assertEquals(mapOf("ok" to true, "reason" to "stopped"), device.call("stopTracking"))
    // The stop takes effect only when playOs destroys the service, and after that no GPS
    // PendingIntent is left.
    assertEquals(listOf("service stopped"), device.playOs())
    assertEquals(false, SecureTokenStore.isTrackingDesired(app))
    assertEquals(0, locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size)
  }

  @Test
  fun trackingStatus() {
    val none = mapOf("tracking" to false, "hasToken" to false, "hasPermission" to false)
    assertEquals(none, device.call("getTrackingStatus"))
    start()
    // hasPermission turns true because start() granted fine location before the call.
    assertEquals(mapOf("tracking" to true, "hasToken" to true, "hasPermission" to true), device.call("getTrackingStatus"))
  }

  @Test
  fun updateAuthenticationReplacesOnlyTheToken() {
    start()
    assertEquals(mapOf("ok" to true, "reason" to "updated"), device.call("updateAuthentication", "new"))
    assertEquals("new", SecureTokenStore.getToken(app))
    assertEquals("http://127.0.0.1:9", SecureTokenStore.getBaseUrl(app))
    assertEquals(true, SecureTokenStore.isTrackingDesired(app))
  }

  @Test
  fun lastNativeDiagnosticReportsWhatDiagnosticsStored() {
    val unset = device.call("getLastNativeDiagnostic")
    // Before any diagnostic is written, every reason and time reads null and the failure count
    // reads 0.
    assertEquals(mapOf("reason" to null, "reasonAt" to null, "lastFixAt" to null, "lastUploadOkAt" to null, "uploadFailures" to 0), unset)
    Diagnostics.setReason(app, "started")
    Diagnostics.markUploadFailure(app)
    val set = device.call("getLastNativeDiagnostic")
    assertEquals("started", set["reason"])
    assertNotNull(set["reasonAt"])
    assertEquals(1, set["uploadFailures"])
  }

  @Test
  fun startTrackingRefusesWithoutContextTokenUrlOrPermission() {
    // A null reactContext stands for a module called before React has started.
    val detached = DriverLocationModule().apply { appContext = AppContext(null) }.definition()
    assertEquals("no_context", (detached.call("startTracking", "tok", "http://h", "1") as Map<*, *>)["reason"])
    // No permission is granted in this test, yet a blank token still reports empty_token and an
    // empty URL reports empty_base_url. So both are checked before permission.
    assertEquals("empty_token", device.call("startTracking", " ", "http://h", "1")["reason"])
    assertEquals("empty_base_url", device.call("startTracking", "tok", "", "1")["reason"])
    assertEquals("permission_missing", device.call("startTracking", "tok", "http://h", "1")["reason"])
    // Refused starts store nothing and ask for no service.
    assertNull(SecureTokenStore.getToken(app))
    assertNull(SecureTokenStore.getBaseUrl(app))
    assertEquals(emptyList<String>(), device.playOs())
  }
}
