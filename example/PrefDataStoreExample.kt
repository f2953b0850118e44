// Example: the app's settings store on Robolectric's application Context, used as the app's other classes
// use it. Run it with: mvn -q test -Dtest=PrefDataStoreExample
package norsaria.companyuser.mobileapp.datastore

import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class PrefDataStoreExample {
    @Test
    fun run() = runBlocking {
        val store = PrefDataStore(RuntimeEnvironment.getApplication())
        // The same object typed as the interface; initKeyStore, encrypt and decrypt are not on it,
        // so those calls go through store.
        val settings: PrefDataStoreService = store
        settings.putString(PrefDataStore.BASE_URL_KEY, "https://api.example.test")
        settings.putInt(PrefDataStore.UI_MODE_KEY, 2)
        settings.putBoolean(PrefDataStore.IS_MEDIA, true)
        // Runs before any key exists, so the password is kept as given and printed back as pw01.
        settings.putLoginIdPw("shop01", "pw01")
        println("base_url: " + settings.getString(PrefDataStore.BASE_URL_KEY))
        // The default 0 is returned only when nothing is stored; here 2 was just put.
        println("ui_mode: " + settings.getInt(PrefDataStore.UI_MODE_KEY, 0))
        println("is_media: " + settings.getBoolean(PrefDataStore.IS_MEDIA, false))
        println("login: " + settings.getString(PrefDataStore.LOGIN_ID_KEY) + " / " + settings.getString(PrefDataStore.LOGIN_PW_KEY))

        // Without this provider initKeyStore gives false and encrypt returns its input unchanged.
        Security.addProvider(AndroidKeyStoreProvider()) // the device's part
        println("initKeyStore: " + store.initKeyStore("example"))
        val cipherText = store.encrypt("pw01")
        // trim only tidies the printed line; decrypt below gets the untrimmed text.
        println("encrypted: " + cipherText.trim())
        println("decrypted: " + store.decrypt(cipherText))
    }
}
