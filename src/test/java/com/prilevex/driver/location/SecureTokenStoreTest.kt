/*
 * Checks that SecureTokenStore keeps the token encrypted, as Base64 under token_ct in the
 * prilevex_driver_location preferences, and that a damaged blob or a blank token reads back as
 * null.
 */
package com.prilevex.driver.location

import android.content.Context
import android.util.Base64
import com.prilevex.driver.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
  private val app = Device().app
  private val prefs = app.getSharedPreferences("prilevex_driver_location", Context.MODE_PRIVATE)

  private fun store(blob: ByteArray) =
    prefs.edit().putString("token_ct", Base64.encodeToString(blob, Base64.NO_WRAP)).commit()

  @Test
  fun tokenRoundTripsAndIsNotStoredInPlainText() {
    SecureTokenStore.setToken(app, "driver-token")
    assertEquals("driver-token", SecureTokenStore.getToken(app))
    assertFalse(prefs.all.values.any { it.toString().contains("driver-token") })
    // ISO-8859-1 maps every byte to one character, so plaintext anywhere in the blob would show up
    // as a substring.
    assertFalse(String(Base64.decode(prefs.getString("token_ct", ""), Base64.NO_WRAP), Charsets.ISO_8859_1).contains("driver-token"))
  }

  @Test
  fun changedOrShortBlobReadsAsNullAndBlankTokenClears() {
    SecureTokenStore.setToken(app, "driver-token")
    val blob = Base64.decode(prefs.getString("token_ct", null), Base64.NO_WRAP)
    store(blob.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
    assertNull(SecureTokenStore.getToken(app))
    // A blob cut to twelve bytes must also read as null rather than throw.
    store(blob.copyOf(12))
    assertNull(SecureTokenStore.getToken(app))
    // The intact blob goes back first, so the null that follows comes from the blank token
    // clearing it.
    store(blob)
    SecureTokenStore.setToken(app, " ")
    assertNull(SecureTokenStore.getToken(app))
  }
}
