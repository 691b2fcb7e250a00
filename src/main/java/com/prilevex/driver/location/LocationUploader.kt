/*
 * Uploads location fixes to a backend over HTTP from a single background thread. submit drops
 * implausible or out-of-order fixes, stores the newest one in a one-slot AtomicReference and calls
 * drain. drain uses the inFlight flag so that only one worker task runs at a time. The task takes
 * the pending fix and passes it to uploadWithRetry, which calls upload in a loop and maps each
 * HTTP Outcome to success, a sleep before retrying, or giving up. A fix that runs out of retries
 * goes back into the slot only if no newer fix has arrived, and the worker drains again before it
 * exits if the slot has been refilled.
 */
package com.prilevex.driver.location

import android.content.Context
import android.location.Location
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Pushes captured fixes to the Prilevex backend.
 *
 * Contract:
 *   POST   {baseUrl}/api/drivers/me/location
 *   Header Authorization: Bearer <token>
 *   Body   { lat, lng, accuracy, speed, heading,
 *            captured_at, recorded_at, source:"background" }
 *
 * Properties:
 *  - Retries with exponential back-off, capped at [MAX_ATTEMPTS]; each
 *    retry emits a diagnostics event.
 *  - Uploads at most ONE fixed point at a time: a single-slot holder
 *    keeps only the newest unsent fix and overwrites older ones.
 *  - Reacts to a 401/403 by invoking [onAuthRejected].
 *  - Never logs coordinates or the token.
 */
class LocationUploader(
    private val context: Context,
    private val onAuthRejected: () -> Unit
) {
    /**
     * With one thread, uploads and their back-off sleeps run strictly one after another, so a
     * sleeping retry delays every later fix.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Newest unsent fix; older ones never accumulate. */
    private val pending = AtomicReference<Location?>(null)
    /**
     * True from the moment drain wins the compare-and-set until its task's finally block runs,
     * which keeps a second worker task from being queued.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * Main-thread-safe entry point. Drops older queued fixes in favour
     * of the newest arrival.
     */
    fun submit(location: Location) {
        if (!isPlausible(location)) {
            Diagnostics.warn("fix rejected locally: implausible coordinates")
            return
        }
        // Never let a stale callback move the "newest" pointer backwards.
        val current = pending.get()
        // The check compares Location.time, so a fix with an equal timestamp still replaces the
        // queued one.
        if (current != null && current.time > location.time) {
            Diagnostics.log("fix ignored: older than the one already queued")
            return
        }
        pending.set(location)            // overwrite → drops older queued fixes
        Diagnostics.markFix(context)
        drain()
    }

    private fun drain() {
        // Only the caller that flips the flag from false to true schedules a task. Concurrent
        // submits just leave their fix in pending for that task to pick up.
        if (!inFlight.compareAndSet(false, true)) return
        executor.execute {
            // A fix put back after its retries ran out, or after shutdown interrupted them, waits
            // for the next submit, so drain never runs on a shut-down executor.
            var putBack: Location? = null
            try {
                // getAndSet empties the slot atomically, so a fix submitted during this upload
                // lands in an empty slot and is not lost.
                val location = pending.getAndSet(null) ?: return@execute
                // On false the fix is put back only if the slot is still empty, so
                // compareAndSet(null, ...) loses to any newer fix submitted while this one was
                // retrying.
                if (!uploadWithRetry(location)) {
                    // keep only the newest unsent fix; never build a backlog
                    pending.compareAndSet(null, location)
                    putBack = location
                }
            } finally {
                inFlight.set(false)
                // inFlight is cleared before pending is checked. This covers a submit that saw
                // inFlight as true and skipped scheduling; without the check its fix would wait
                // until the next submit.
                val next = pending.get()
                if (next != null && next !== putBack) drain() // pick up a fix that arrived meanwhile
            }
        }
    }

    /** @return true if delivered, handled, or deliberately dropped. */
    private fun uploadWithRetry(location: Location): Boolean {
        // attempt takes the values 0, 1 and 2. Every branch except RETRYABLE returns at once, so
        // only failures make the loop continue.
        for (attempt in 0 until MAX_ATTEMPTS) {
            when (val outcome = upload(location)) {
                Outcome.OK -> {
                    Diagnostics.markUploadOk(context)
                    Diagnostics.log("upload accepted (accuracy=${location.accuracy}m)")
                    return true
                }
                Outcome.AUTH_REJECTED -> {
                    Diagnostics.setReason(context, "auth_rejected")
                    onAuthRejected()
                    return true // stop retrying
                }
                Outcome.PERMANENT -> {
                    // 426 or another non-retryable response: retrying cannot help
                    Diagnostics.markUploadFailure(context)
                    Diagnostics.warn("upload refused permanently; dropping this fix")
                    return true
                }
                Outcome.RETRYABLE -> {
                    Diagnostics.markUploadFailure(context)
                    // On the last attempt (attempt 2 when MAX_ATTEMPTS is 3) there is no sleep,
                    // and returning false lets drain put the fix back.
                    if (attempt + 1 >= MAX_ATTEMPTS) {
                        Diagnostics.warn(
                            "upload failed after $MAX_ATTEMPTS attempts; " +
                                "will retry on next fix"
                        )
                        return false
                    }
                    // The wait is computed from the zero-based attempt index, so the first retry
                    // waits exactly BASE_BACKOFF_MS.
                    val wait = BASE_BACKOFF_MS * (1L shl attempt)
                    Diagnostics.log("upload retry ${attempt + 1} in ${wait}ms ($outcome)")
                    try {
                        Thread.sleep(wait)
                    } catch (_: InterruptedException) {
                        // Restoring the interrupt flag keeps the interruption visible, for example
                        // after shutdownNow. Returning false then puts the fix back if the slot is
                        // empty.
                        Thread.currentThread().interrupt()
                        return false
                    }
                }
            }
        }
        // Reached only if MAX_ATTEMPTS is 0 or less, since the last RETRYABLE attempt returns
        // inside the loop.
        return false
    }

    private enum class Outcome { OK, AUTH_REJECTED, RETRYABLE, PERMANENT }

    private fun upload(location: Location): Outcome {
        // The endpoint and token are read again on every attempt, so a token stored between
        // retries is used by the next one.
        val baseUrl = SecureTokenStore.getBaseUrl(context)
        val token = SecureTokenStore.getToken(context)

        if (baseUrl.isNullOrBlank()) {
            Diagnostics.warn("no base url configured")
            return Outcome.PERMANENT
        }
        if (token.isNullOrBlank()) {
            Diagnostics.setReason(context, "no_token")
            onAuthRejected()
            return Outcome.AUTH_REJECTED
        }

        var connection: HttpURLConnection? = null
        return try {
            // trimEnd avoids a double slash when the stored base URL ends with '/'.
            val url = URL("${baseUrl.trimEnd('/')}/api/drivers/me/location")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty(
                    "X-App-Version",
                    SecureTokenStore.getAppVersion(context)
                )
            }

            // The optional fields are written only when the Location reports having them, so
            // missing accuracy, speed or heading is left out of the JSON rather than sent as zero.
            val body = JSONObject().apply {
                put("lat", location.latitude)
                put("lng", location.longitude)
                put("captured_at", location.time)
                put("recorded_at", location.time)
                put("source", "background")
                if (location.hasAccuracy()) put("accuracy", location.accuracy)
                if (location.hasSpeed()) put("speed", location.speed)
                if (location.hasBearing()) put("heading", location.bearing)
            }

            connection.outputStream.use {
                it.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and waits for the status line, within
            // READ_TIMEOUT_MS.
            val code = connection.responseCode
            when {
                code in 200..299 -> Outcome.OK
                // token rejected: stop for good rather than pushing invalid state
                code == 401 || code == 403 -> Outcome.AUTH_REJECTED
                // client is older than the backend supports, so do not retry
                code == 426 -> {
                    Diagnostics.setReason(context, "update_required")
                    Outcome.PERMANENT
                }
                // timed out / throttled: come back shortly
                code == 408 || code == 429 -> Outcome.RETRYABLE
                code in 500..599 -> Outcome.RETRYABLE
                // any other status is treated as final; retrying is pointless
                else -> {
                    // The error body is read to the end and thrown away; its text is never logged.
                    consume(connection.errorStream)
                    Diagnostics.warn("upload rejected with HTTP $code")
                    Outcome.PERMANENT
                }
            }
        } catch (e: Exception) {
            // network errors AND malformed backend URLs land here; both are
            // worth another attempt
            Diagnostics.error("upload failed", e)
            Outcome.RETRYABLE
        } finally {
            // Runs on every path out of the try, including each branch of the when and the
            // exception path.
            connection?.disconnect()
        }
    }

    private fun consume(stream: java.io.InputStream?) {
        // A null error stream reads nothing, and the text that is read is discarded.
        stream?.bufferedReader()?.use { it.readText() }
    }

    /**
     * The slot is cleared first so that no queued fix survives. shutdownNow then interrupts a
     * running upload, and a sleeping retry ends through the InterruptedException path.
     */
    fun shutdown() {
        pending.set(null)
        executor.shutdownNow()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 15_000

        // Three attempts, with 2s and 4s back-off between them.
        private const val MAX_ATTEMPTS = 3
        private const val BASE_BACKOFF_MS = 2_000L

        /**
         * Local plausibility gate: no NaN values, inside the WGS84 ranges,
         * and not the (0, 0) "null island" artefact.
         */
        fun isPlausible(location: Location?): Boolean {
            if (location == null) return false
            val lat = location.latitude
            val lng = location.longitude
            if (lat.isNaN() || lng.isNaN()) return false
            // Only an exact 0.0 for both values is rejected, so (0.0, 5.0) still passes.
            if (lat == 0.0 && lng == 0.0) return false
            // The bounds are inclusive, so latitude 90.0 and longitude -180.0 are accepted.
            if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return false
            return true
        }
    }
}
