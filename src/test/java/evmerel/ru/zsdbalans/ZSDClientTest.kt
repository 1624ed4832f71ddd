/*
 * Exercises ZSDClient against the local server, which is started before each test. reload runs one
 * ReloadData for "demo" and records every state and error its callbacks report. It waits until an
 * error arrives or both the until state and STATE_DATA_LOADED have been seen.
 */
package evmerel.ru.zsdbalans

import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.format.DateFormat
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ZSDClientTest {
    private val states = ArrayList<Int>()
    private val errors = ArrayList<Int>()
    /**
     * Keeps the CaptchaResults from the last error so a later reload can answer it.
     */
    private var captcha: ZSDClient.ReloadData.CaptchaResults? = null

    @Before
    fun startStandIn() = CabinetStandIn.start()

    private fun reload(password: String, key: String? = null, answer: String? = null, transponders: Boolean = false, until: Int = ZSDClient.ReloadData.STATE_DATA_LOADED) {
        states.clear()
        errors.clear()
        object : ZSDClient.ReloadData("demo", password, key, answer, transponders) {
            override fun onStateChange(state: Int) { states.add(state) }
            override fun onError(errorCode: Int, captchaResults: CaptchaResults?) { errors.add(errorCode); captcha = captchaResults }
        }
        // With the default until, only STATE_DATA_LOADED is needed; passing
        // STATE_TRANSPONDERS_LOADED also waits for the transponder list.
        idleUntil { errors.isNotEmpty() || states.containsAll(listOf(until, ZSDClient.ReloadData.STATE_DATA_LOADED)) }
    }

    @Test
    fun goodLoginLoadsBalanceAndTransponders() {
        reload("secret", transponders = true, until = ZSDClient.ReloadData.STATE_TRANSPONDERS_LOADED)
        assertEquals(listOf<Int>(), errors)
        assertEquals("1235 ₽", ZSDClient.balans)
        // lastTrip starts with today's date as dd.MM.yyyy and a space, since the server sends only
        // a time of day.
        assertTrue(ZSDClient.lastTrip.startsWith(DateFormat.format("dd.MM.yyyy ", Date()).toString()))
        assertEquals("ДГ-000123", ZSDClient.accountNumber)
        assertEquals("Активен", ZSDClient.accountState)
        assertEquals(listOf("1234567", "7654321"), ZSDClient.transponders)
    }

    @Test
    fun wrongPasswordThenCaptchaThenAnswerPasses() {
        reload("wrong")
        assertEquals(listOf(ZSDClient.ReloadData.ERROR_AUTH), errors)
        reload("secret")
        assertEquals(listOf(ZSDClient.ReloadData.ERROR_CAPTCHA), errors)
        val key = captcha!!.key
        // The image address is a fixed captcha path with the key as its last segment.
        assertEquals("https://cabinet.nch-spb.com/onyma/captcha/$key/", captcha!!.imageUrl)

        var image: Drawable? = null
        object : ZSDClient.LoadCaptcha() {
            override fun onPostExecute(result: Drawable?) { image = result }
        }.execute(captcha!!.imageUrl)
        assertTrue(idleUntil { image != null })

        reload("secret", key, CabinetStandIn.lastCaptchaAnswer())
        assertEquals(listOf<Int>(), errors)
    }

    @Test
    fun noServerGivesNetworkError() {
        CabinetStandIn.stop()
        reload("secret")
        assertEquals(listOf(ZSDClient.ReloadData.ERROR_NETWORK), errors)

        // With no server, LoadCaptcha yields null; get blocks until the task ends, and idling then
        // runs its posted result.
        assertNull(ZSDClient.LoadCaptcha().execute("https://cabinet.nch-spb.com/onyma/captcha/x/").get())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refreshClientDropsTheSession() {
        reload("secret")
        val payments = "https://cabinet.nch-spb.com/onyma/payments/whsd/"
        // The payments page lists transponders only inside a logged-in session, so the same
        // request after refreshClient no longer shows them.
        assertTrue(AppHTTPClient.get(payments).contains("id_transponder"))
        AppHTTPClient.refreshClient()
        assertFalse(AppHTTPClient.get(payments).contains("id_transponder"))
    }
}
