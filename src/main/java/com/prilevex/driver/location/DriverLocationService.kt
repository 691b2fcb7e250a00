/*
 * Keeps a GPS session alive as a foreground service and passes each fix to the uploader. A start
 * without a location extra opens the session: it posts the ongoing notification and registers for
 * GPS fixes about once a second. Each later start that carries a fix goes straight to
 * uploader.submit. The uploader's callback ends the session from inside. The companion lets other
 * code start, stop, check permission and unregister without an instance.
 */
package com.prilevex.driver.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import com.prilevex.driver.R

/**
 * Foreground service that receives location fixes and hands them to [LocationUploader]. Updates
 * are requested with a PendingIntent that targets this service, so a fix arrives in
 * onStartCommand and removeUpdates can rebuild the PendingIntent from a context alone.
 */
class DriverLocationService : Service() {
  private lateinit var uploader: LocationUploader

  override fun onCreate() {
    super.onCreate()
    // The callback drops the stored token and unregisters updates so the OS sends no more fixes.
    // It then stops the service, whose onDestroy shuts the uploader down.
    uploader = LocationUploader(this) {
      SecureTokenStore.clear(this)
      removeUpdates(this)
      stopSelf()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    @Suppress("Deprecation")
    val fix = intent?.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
    // A start with a Location under KEY_LOCATION_CHANGED is a fix delivered through the
    // PendingIntent, so it neither posts the notification again nor registers again.
    if (fix != null) {
      uploader.submit(fix)
      return START_STICKY
    }
    // start() uses startForegroundService, which requires startForeground soon after. It comes
    // before the request, so a SecurityException still leaves the service in the foreground, just
    // with no updates.
    startForeground(NOTIFICATION_ID, notification())
    try {
      (getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
        LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, updatesIntent(this))
    } catch (e: SecurityException) {
      Diagnostics.error("location updates refused", e)
    }
    return START_STICKY
  }

  override fun onDestroy() {
    uploader.shutdown()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun notification(): Notification {
    val channel = NotificationChannel(
      CHANNEL_ID, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW)
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(channel)
    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.tracking_notification))
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "driver_location"
    private const val NOTIFICATION_ID = 1
    private const val UPDATE_INTERVAL_MS = 1_000L

    /**
     * Either permission is enough, so coarse location alone gives true.
     */
    fun hasLocationPermission(context: Context): Boolean =
      listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun start(context: Context) {
      context.startForegroundService(Intent(context, DriverLocationService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, DriverLocationService::class.java))
    }

    fun removeUpdates(context: Context) {
      (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .removeUpdates(updatesIntent(context))
    }

    /**
     * Request code 0, the same component and no extras make every call give an equal
     * PendingIntent. FLAG_MUTABLE lets the location manager add the Location extra when it fires.
     */
    private fun updatesIntent(context: Context): PendingIntent = PendingIntent.getService(
      context, 0, Intent(context, DriverLocationService::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
  }
}
