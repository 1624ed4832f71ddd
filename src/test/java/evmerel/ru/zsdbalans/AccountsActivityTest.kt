/*
 * Drives AccountsActivity under Robolectric and checks which screen it starts next: login when
 * there are no accounts, and MainActivity after a tap or after a removal that leaves accounts. The
 * activity is built lazily on first use, so accounts added before that point are already in the
 * list it shows.
 */
package evmerel.ru.zsdbalans

import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountsActivityTest {
    private val controller by lazy { Robolectric.buildActivity(AccountsActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val list by lazy { activity.findViewById<ListView>(R.id.accountsList)!! }

    /**
     * Takes the next started activity off Robolectric's queue, so each call sees a later start, or
     * null once none is left.
     */
    private fun next() = shadowOf(activity).nextStartedActivity?.component?.className

    private fun longPress(position: Int, button: Int) {
        list.onItemLongClickListener!!.onItemLongClick(list, null, position, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling the main looper lets the dialog's button handler, and anything it posts, run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun noAccountsOpensLoginAndTheListShowsAnAccountAddedThere() {
        assertEquals(LoginActivity::class.java.name, next())
        App.addAccount("a", "1")
        // The list is read only after a pause and resume, so the account added after creation has
        // to appear on resume.
        controller.pause().resume()
        assertEquals("a", list.getItemAtPosition(0))
    }

    @Test
    fun listsNamesAndTapMakesActive() {
        App.addAccount("a", "1")
        App.addAccount("b", "2")
        assertEquals(listOf("a", "b"), (0 until list.count).map { list.getItemAtPosition(it) })

        shadowOf(list).performItemClick(1)
        assertEquals("b", App.getActiveAccount()!!.username)
        assertEquals(MainActivity::class.java.name, next())
    }

    @Test
    fun longPressRemovesAfterConfirming() {
        App.addAccount("a", "1")
        App.addAccount("b", "2")
        longPress(0, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, App.getAccounts().size)
        assertNull(next())

        longPress(0, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("b"), App.getAccounts().map { it.name })
        assertEquals(MainActivity::class.java.name, next())

        longPress(1, DialogInterface.BUTTON_POSITIVE)
        assertFalse(App.hasAccounts())
        assertEquals(LoginActivity::class.java.name, next())
    }

    @Test
    fun menuOpensLogin() {
        App.addAccount("a", "1")
        shadowOf(activity).clickMenuItem(R.id.action_add_account)
        assertEquals(LoginActivity::class.java.name, next())
    }
}
