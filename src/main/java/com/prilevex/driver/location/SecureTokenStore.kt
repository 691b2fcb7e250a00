/*
 * Keeps upload settings in private SharedPreferences: the API token in encrypted form, plus the
 * base URL, app version and a tracking flag in plain form. setToken encrypts with an AES-GCM key
 * that secretKey either fetches from the Android Keystore under a fixed alias or creates there. It
 * writes the IV and ciphertext together as one Base64 string. getToken splits that string and
 * decrypts it with the same key, and any failure yields null, which the uploader treats the same
 * as having no token.
 */
package com.prilevex.driver.location

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Holds the driver's API token for use outside the WebView.
 *
 * Storage model:
 *  - The token is encrypted with an AES/GCM key that lives in the
 *    Android Keystore. The ciphertext lives in plain SharedPreferences.
 *  - The token is never logged.
 *  - The key is NOT bound to user authentication.
 */
object SecureTokenStore {

    private const val PREFS = "prilevex_driver_location"
    private const val FIELD_TOKEN = "token_ct"
    private const val FIELD_BASE_URL = "base_url"
    private const val FIELD_APP_VERSION = "app_version"
    private const val FIELD_TRACKING = "tracking_desired"

    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "prilevex_driver_location_token_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * getToken cuts exactly this many bytes off the front of the blob as the IV, so this value
     * must match the IV length the cipher produced in setToken.
     */
    private const val IV_BYTES = 12
    /**
     * GCM authentication tag length. The tag is the last 16 bytes of the ciphertext, and doFinal
     * fails if it does not verify.
     */
    private const val TAG_BITS = 128

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun secretKey(): SecretKey {
        // load(null) must be called before an AndroidKeyStore instance can be queried.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }

        // Reached only when no secret-key entry exists under KEY_ALIAS. generateKey stores the new
        // key in the Keystore under that alias, so later calls take the branch above.
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        keyGen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return keyGen.generateKey()
    }

    fun setToken(context: Context, token: String?) {
        val editor = prefs(context).edit()
        // A null or blank token clears the stored ciphertext instead of encrypting an empty token.
        if (token.isNullOrBlank()) {
            editor.remove(FIELD_TOKEN).apply()
            return
        }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher generates a fresh one for each encryption, which is
            // read back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            // Stored as one blob: IV first, then the ciphertext.
            val blob = cipher.iv + ciphertext
            editor.putString(
                FIELD_TOKEN,
                Base64.encodeToString(blob, Base64.NO_WRAP)
            ).apply()
        } catch (e: Exception) {
            // Never fall back to plaintext storage.
            Diagnostics.log("token encrypt failed: ${e.javaClass.simpleName}")
            editor.remove(FIELD_TOKEN).apply()
        }
    }

    fun getToken(context: Context): String? {
        val stored = prefs(context).getString(FIELD_TOKEN, null) ?: return null
        return try {
            val blob = Base64.decode(stored, Base64.NO_WRAP)
            // A blob of 12 bytes or fewer has no ciphertext after the IV.
            if (blob.size <= IV_BYTES) return null
            val iv = blob.copyOfRange(0, IV_BYTES)
            val ciphertext = blob.copyOfRange(IV_BYTES, blob.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
            // doFinal checks the GCM tag, so an altered blob or a key that no longer matches
            // throws, lands in the catch, and returns null.
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (e: Exception) {
            Diagnostics.log("token decrypt failed: ${e.javaClass.simpleName}")
            null
        }
    }

    fun setEndpoint(context: Context, baseUrl: String, appVersion: String) {
        prefs(context).edit()
            .putString(FIELD_BASE_URL, baseUrl)
            .putString(FIELD_APP_VERSION, appVersion)
            .apply()
    }

    fun getBaseUrl(context: Context): String? =
        prefs(context).getString(FIELD_BASE_URL, null)

    /**
     * Returns an empty string when unset, so the X-App-Version header always gets a non-null
     * value.
     */
    fun getAppVersion(context: Context): String =
        prefs(context).getString(FIELD_APP_VERSION, "") ?: ""

    fun setTrackingDesired(context: Context, desired: Boolean) {
        prefs(context).edit().putBoolean(FIELD_TRACKING, desired).apply()
    }

    fun isTrackingDesired(context: Context): Boolean =
        prefs(context).getBoolean(FIELD_TRACKING, false)

    /**
     * Removes only the token and sets the tracking flag to false; the base URL, app version and
     * Keystore key are all kept.
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(FIELD_TOKEN)
            .putBoolean(FIELD_TRACKING, false)
            .apply()
    }
}
