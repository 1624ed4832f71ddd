/*
 * Checks App's account store rules. Saved login credentials become the active account on onCreate
 * only while no account exists. Adding a name twice fails, and removing the active account makes
 * the remaining one active.
 */
package evmerel.ru.zsdbalans

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startMovesSavedCredentialsIntoAnAccountOnlyWhileThereIsNone() {
        val app = RuntimeEnvironment.getApplication() as App
        PrefUtils.saveToPrefs(app, PrefUtils.PREFS_LOGIN_USERNAME_KEY, "demo")
        PrefUtils.saveToPrefs(app, PrefUtils.PREFS_LOGIN_PASSWORD_KEY, "secret")
        app.onCreate()
        assertEquals(ZSDAccount("demo", "secret"), App.getActiveAccount())

        // A changed saved name is ignored once an account exists, so the list still holds only
        // "demo".
        PrefUtils.saveToPrefs(app, PrefUtils.PREFS_LOGIN_USERNAME_KEY, "other")
        app.onCreate()
        assertEquals(listOf("demo"), App.getAccounts().map { it.name })

        App.removeAccount("demo")
        // With the last account removed, onCreate does not turn the still-saved credentials back
        // into an account.
        app.onCreate()
        assertFalse(App.hasAccounts())
    }

    @Test
    fun accountStoreRules() {
        assertTrue(App.addAccount("a", "1"))
        assertFalse(App.addAccount("a", "2"))
        App.addAccount("b", "2")
        App.setActiveAccount("a")

        assertTrue(App.removeAccount("a"))
        assertEquals(ZSDAccount("b", "2"), App.getActiveAccount())
        assertFalse(App.removeAccount("b"))
        assertFalse(App.hasAccounts())
        assertNull(App.getActiveAccount())
    }
}
