/*
 * Checks MainActivity with and without an active account. With one, the screen fills from the
 * local server, and the pay button first refuses, then opens the payment address. With none, the
 * activity starts AccountsActivity, as its accounts menu item also does.
 */
package evmerel.ru.zsdbalans

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun next() = shadowOf(activity).nextStartedActivity

    @Test
    fun showsTheAccountAndPays() {
        CabinetStandIn.start()
        App.addAccount("demo", "secret")
        App.setActiveAccount("demo")
        val transponders = activity.findViewById<Spinner>(R.id.transponders)!!
        // Waits for both results, since the status text and the spinner items arrive in separate
        // callbacks.
        assertTrue(idleUntil { text(R.id.status).isNotEmpty() && transponders.count > 0 })
        assertEquals("demo", activity.title)
        assertEquals("1235 ₽", text(R.id.balance))
        assertEquals("ДГ-000123", text(R.id.contract))
        assertEquals("Активен", text(R.id.status))
        assertEquals(listOf("1234567", "7654321"), (0 until transponders.count).map { transponders.getItemAtPosition(it) })

        // Transponders are loaded but the amount is still empty, so the click only sets the
        // pay_missing message.
        activity.findViewById<TextView>(R.id.payButton)!!.performClick()
        assertNull(next())
        assertEquals(activity.getString(R.string.pay_missing), text(R.id.message))

        transponders.setSelection(1)
        activity.findViewById<EditText>(R.id.amount)!!.setText("500")
        activity.findViewById<TextView>(R.id.payButton)!!.performClick()
        val intent = next()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected address comes from the same getPaymentUrl call, so this checks the chosen
        // number and amount, not the address format.
        assertEquals(Uri.parse(ZSDClient.getPaymentUrl("7654321", 500)), intent.data)
    }

    @Test
    fun noActiveAccountOpensAccountsAndSoDoesTheMenu() {
        assertEquals(AccountsActivity::class.java.name, next().component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_accounts)
        assertEquals(AccountsActivity::class.java.name, next().component!!.className)
    }
}
