/*
 * Bridges a JavaScript-facing module named DriverLocation to native background location tracking.
 * startTracking validates its inputs and the location permission, saves the token, endpoint and a
 * tracking-desired flag in SecureTokenStore, then starts DriverLocationService, while stopTracking
 * clears that flag before stopping the service. These calls record a reason through Diagnostics
 * and report failure as a map carrying ok and reason, which getLastNativeDiagnostic reads back.
 */
package com.prilevex.driver.location

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class DriverLocationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DriverLocation")

    // Checks run in the order context, token, base URL, permission, so the first one that fails
    // decides the returned reason; only the permission failure is also written to Diagnostics.
    Function("startTracking") { token: String, baseUrl: String, appVersion: String ->
      val context = appContext.reactContext?.applicationContext
        ?: return@Function errorResult("no_context")

      if (token.isBlank()) {
        return@Function errorResult("empty_token")
      }
      if (baseUrl.isBlank()) {
        return@Function errorResult("empty_base_url")
      }
      if (!DriverLocationService.hasLocationPermission(context)) {
        Diagnostics.setReason(context, "permission_missing")
        return@Function errorResult("permission_missing")
      }

      // The token, endpoint and flag are saved before the start is attempted; if it fails, only
      // the flag is rolled back, so the token and endpoint stay stored.
      SecureTokenStore.setToken(context, token)
      SecureTokenStore.setEndpoint(context, baseUrl, appVersion)
      SecureTokenStore.setTrackingDesired(context, true)

      Diagnostics.setReason(context, "started")

      return@Function try {
        DriverLocationService.start(context)
        mapOf("ok" to true, "reason" to "started")
      } catch (e: Exception) {
        // Roll back the tracking flag when the foreground service cannot be started
        SecureTokenStore.setTrackingDesired(context, false)
        Diagnostics.error("startForegroundService refused", e)
        Diagnostics.setReason(context, "start_refused")
        errorResult("start_refused")
      }
    }

    Function("stopTracking") {
      val context = appContext.reactContext?.applicationContext
        ?: return@Function errorResult("no_context")
      // The flag is cleared before the service is touched, so getTrackingStatus reports tracking
      // false from here on.
      SecureTokenStore.setTrackingDesired(context, false)
      Diagnostics.setReason(context, "stopped_by_user")
      DriverLocationService.removeUpdates(context)
      DriverLocationService.stop(context)
      mapOf("ok" to true, "reason" to "stopped")
    }

    Function("getTrackingStatus") {
      val context = appContext.reactContext?.applicationContext
        ?: return@Function mapOf("tracking" to false, "reason" to "no_context")

      // The tracking value is the stored desired flag, not a check that the service is running.
      mapOf(
        "tracking" to SecureTokenStore.isTrackingDesired(context),
        "hasToken" to (SecureTokenStore.getToken(context) != null),
        "hasPermission" to DriverLocationService.hasLocationPermission(context),
      )
    }

    Function("updateAuthentication") { token: String ->
      val context = appContext.reactContext?.applicationContext
        ?: return@Function errorResult("no_context")
      if (token.isBlank()) {
        return@Function errorResult("empty_token")
      }
      SecureTokenStore.setToken(context, token)
      mapOf("ok" to true, "reason" to "updated")
    }

    Function("getLastNativeDiagnostic") {
      val context = appContext.reactContext?.applicationContext
        ?: return@Function mapOf("reason" to "no_context")
      val json = Diagnostics.snapshot(context)
      // Maps missing keys and JSONObject.NULL to a plain null
      fun nullableValue(key: String): Any? {
        val v = json.opt(key)
        return if (v == null || v == JSONObject.NULL) null else v
      }
      mapOf(
        "reason" to nullableValue("reason"),
        "reasonAt" to nullableValue("reasonAt"),
        "lastFixAt" to nullableValue("lastFixAt"),
        "lastUploadOkAt" to nullableValue("lastUploadOkAt"),
        "uploadFailures" to json.optInt("uploadFailures", 0),
      )
    }
  }

  /**
   * Failure shape shared by startTracking, stopTracking and updateAuthentication.
   */
  private fun errorResult(reason: String) = mapOf(
    "ok" to false,
    "reason" to reason,
  )
}
