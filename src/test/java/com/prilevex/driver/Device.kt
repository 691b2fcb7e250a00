package com.prilevex.driver

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.prilevex.driver.location.DriverLocationModule
import com.prilevex.driver.location.DriverLocationService
import expo.modules.kotlin.modules.AppContext
import keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Plays the hosts around the app under Robolectric: the device (its keystore, permissions and
 * location provider), the OS that runs the app's service, and the JS side that calls the
 * DriverLocation module through Expo's function table.
 */
class Device {
  val app: Application = RuntimeEnvironment.getApplication()
  private val functions = DriverLocationModule().apply { appContext = AppContext(app) }.definition()
  var service: ServiceController<DriverLocationService>? = null
  private var startId = 0

  init {
    AndroidKeyStoreStandIn.install()
  }

  @Suppress("UNCHECKED_CAST")
  fun call(function: String, vararg args: Any?) = functions.call(function, *args) as Map<String, Any?>

  fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

  /** The location provider reports a fix, a second after the one before. */
  fun fix(lat: Double, lng: Double, accuracy: Float? = null, time: Long = System.currentTimeMillis()) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      latitude = lat
      longitude = lng
      this.time = time
      accuracy?.let { this.accuracy = it }
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
  }

  /** Carries out what the app asked of its service, as the OS would, and says what changed. */
  fun playOs(): List<String> {
    val said = mutableListOf<String>()
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      if (service == null) {
        service = Robolectric.buildService(DriverLocationService::class.java, intent).create()
        said += "service started"
      }
      service!!.withIntent(intent).startCommand(0, ++startId)
    }
    var stop = service?.let { shadowOf(it.get()).isStoppedBySelf } == true
    while (shadowOf(app).nextStoppedService != null) stop = true
    if (stop && service != null) {
      service!!.destroy()
      service = null
      said += "service stopped"
    }
    return said
  }
}
