/*
 * Records the state of the background location pipeline. Messages go to logcat under one tag,
 * while the last reason, the last fix time, the last successful upload time and an upload-failure
 * count are kept in a private preferences file. snapshot reads that file back as JSON, and each
 * write uses apply, which saves to disk asynchronously.
 */
package com.prilevex.driver.location

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Persistent diagnostics for the background location pipeline, written to logcat
 * and readable as a JSON snapshot.
 */
object Diagnostics {
  const val TAG = "PrilevexLocation"
  private const val PREFS = "prilevex_driver_location_diag"
  private const val FIELD_REASON = "last_reason"
  private const val FIELD_REASON_AT = "last_reason_at"
  private const val FIELD_LAST_FIX_AT = "last_fix_at"
  private const val FIELD_LAST_UPLOAD_AT = "last_upload_ok_at"
  private const val FIELD_UPLOAD_FAILURES = "upload_failures"

  fun log(message: String): Int {
    return Log.i(TAG, message)
  }

  fun warn(message: String): Int {
    return Log.w(TAG, message)
  }

  fun error(message: String, e: Throwable? = null) {
    if (e != null) {
      // Only the exception's class name is logged, not its message or stack trace.
      Log.e(TAG, "$message (${e::class.java.simpleName})")
    } else {
      Log.e(TAG, message)
    }
  }

  /**
   * Going through applicationContext makes every caller's Context resolve to the same preferences
   * file.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun setReason(context: Context, reason: String) {
    log("reason: $reason")
    prefs(context).edit()
      .putString(FIELD_REASON, reason)
      .putLong(FIELD_REASON_AT, System.currentTimeMillis())
      .apply()
  }

  fun markFix(context: Context) {
    prefs(context).edit()
      .putLong(FIELD_LAST_FIX_AT, System.currentTimeMillis())
      .apply()
  }

  /**
   * Resetting the counter to 0 here makes uploadFailures count only the failures since the last
   * success.
   */
  fun markUploadOk(context: Context) {
    prefs(context).edit()
      .putLong(FIELD_LAST_UPLOAD_AT, System.currentTimeMillis())
      .putInt(FIELD_UPLOAD_FAILURES, 0)
      .apply()
  }

  fun markUploadFailure(context: Context) {
    val p = prefs(context)
    p.edit().putInt(FIELD_UPLOAD_FAILURES, p.getInt(FIELD_UPLOAD_FAILURES, 0) + 1).apply()
  }

  /** Stored diagnostics as JSON; unset timestamps are null. */
  fun snapshot(context: Context): JSONObject {
    val p = prefs(context)
    return JSONObject().apply {
      put("reason", p.getString(FIELD_REASON, null) ?: JSONObject.NULL)
      // A stored 0 is the unset default, so takeIf turns it into JSON null; for example, 0 becomes
      // null.
      put("reasonAt", p.getLong(FIELD_REASON_AT, 0L).takeIf { it > 0 } ?: JSONObject.NULL)
      put("lastFixAt", p.getLong(FIELD_LAST_FIX_AT, 0L).takeIf { it > 0 } ?: JSONObject.NULL)
      put("lastUploadOkAt", p.getLong(FIELD_LAST_UPLOAD_AT, 0L).takeIf { it > 0 } ?: JSONObject.NULL)
      put("uploadFailures", p.getInt(FIELD_UPLOAD_FAILURES, 0))
    }
  }
}
