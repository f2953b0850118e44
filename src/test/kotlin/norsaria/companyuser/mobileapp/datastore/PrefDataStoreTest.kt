/*
 * Exercises PrefDataStore under Robolectric, mostly through PrefDataStoreService: values read back
 * after a put, defaults before any write or over an unreadable file, the login pair written by one
 * call, and encryption with and without an AndroidKeyStore provider. Security providers are
 * JVM-wide, so the key-store test registers the software provider only inside try/finally, and
 * withoutKeyStoreTextPassesThrough relies on it being gone whatever order the tests run in.
 */
package norsaria.companyuser.mobileapp.datastore

import android.util.Base64
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.File
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class PrefDataStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = PrefDataStore(context)
    private val settings: PrefDataStoreService = store
    /**
     * Keys made only here, so getLong and getDouble, which take no default, can be seen to give 0
     * and 0.0 when unset.
     */
    private val count = longPreferencesKey("count")
    private val ratio = doublePreferencesKey("ratio")

    // Reads each kind of setting, with 7 and true as the defaults that getInt and getBoolean are given
    private suspend fun assertReads(string: String, int: Int, long: Long, boolean: Boolean, double: Double) {
        assertEquals(string, settings.getString(PrefDataStore.BASE_URL_KEY))
        assertEquals(int, settings.getInt(PrefDataStore.APP_OPTION, 7))
        assertEquals(long, settings.getLong(count))
        assertEquals(boolean, settings.getBoolean(PrefDataStore.IS_MEDIA, true))
        // A delta of 0.0 asks for exact equality, which holds because 1.5 and 0.0 are exact in
        // binary.
        assertEquals(double, settings.getDouble(ratio), 0.0)
    }

    @Test
    fun settingsReadBackWhatWasPutAndDefaultsBefore() = runBlocking {
        assertReads("", 7, 0L, true, 0.0)

        settings.putString(PrefDataStore.BASE_URL_KEY, "https://api.example.test")
        settings.putInt(PrefDataStore.APP_OPTION, 3)
        settings.putLong(count, 42L)
        settings.putBoolean(PrefDataStore.IS_MEDIA, false)
        settings.putDouble(ratio, 1.5)
        assertReads("https://api.example.test", 3, 42L, false, 1.5)
    }

    @Test
    fun loginIdAndPasswordAreStoredTogether() = runBlocking {
        settings.putLoginIdPw("shop01", "pw01")
        assertEquals("shop01", settings.getString(PrefDataStore.LOGIN_ID_KEY))
        assertEquals("pw01", settings.getString(PrefDataStore.LOGIN_PW_KEY))
    }

    @Test
    fun unreadableStoreGivesDefaults() = runBlocking {
        // Writes non-protobuf text, before any read, at the path the test expects the store to
        // use, so parsing fails and every getter must fall back to its default.
        File(context.filesDir, "datastore/handa.norsaria.companyuser.mobileapp.preferences_pb")
            .apply { parentFile!!.mkdirs() }
            .writeText("not a preferences file")
        assertReads("", 7, 0L, true, 0.0)
    }

    @Test
    fun keyStoreKeyEncryptsAndDecrypts() = runBlocking {
        Security.addProvider(AndroidKeyStoreProvider())
        try {
            assertTrue(store.initKeyStore("local"))
            val cipherText = store.encrypt("secret")
            assertNotEquals("secret", cipherText)
            // An RSA ciphertext is as long as the key's modulus, so 256 bytes means a 2048-bit
            // key.
            assertEquals(256, Base64.decode(cipherText, Base64.DEFAULT).size)
            assertEquals("secret", store.decrypt(cipherText))

            // with a key, the login password is stored encrypted
            settings.putLoginIdPw("shop01", "pw01")
            val storedPw = settings.getString(PrefDataStore.LOGIN_PW_KEY)
            assertNotEquals("pw01", storedPw)
            assertEquals("pw01", store.decrypt(storedPw))
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    @Test
    fun withoutKeyStoreTextPassesThrough() {
        assertFalse(store.initKeyStore("local"))
        assertEquals("secret", store.encrypt("secret"))
        assertEquals("secret", store.decrypt("secret"))
    }
}
