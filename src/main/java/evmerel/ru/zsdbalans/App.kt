/*
 * Keeps process-wide handles to the application context and AccountManager in a companion object,
 * filled in onCreate, and routes adding, removing, listing and selecting accounts through them.
 * The selected account is stored only as a username in preferences. getActiveAccount matches that
 * name against AccountManager accounts and pairs it with the stored password. The companion
 * functions dereference accountManager or context with !!, so they must not run before
 * App.onCreate has set them.
 */
package evmerel.ru.zsdbalans

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler

class App : Application() {

    companion object {
        var context: Context? = null
            private set

        private var accountManager: AccountManager? = null

        var accountType: String? = null
            private set

        fun hasAccounts(): Boolean {
            return getAccounts().isNotEmpty()
        }

        fun addAccount(username: String, password: String): Boolean {
            // The account type comes from a string resource read in onCreate; addAccountExplicitly
            // returns false instead of adding when, for example, an account with this name and
            // type already exists.
            val account = Account(username, App.accountType!!)
            return accountManager!!.addAccountExplicitly(account, password, null)
        }

        fun removeAccount(username: String): Boolean {
            val handler = Handler()
            // Handler() binds to the calling thread's Looper, so removeAccount has to be called on
            // a thread that has one, such as the UI thread; the callback ignores the removal
            // result.
            var callback = AccountManagerCallback<Boolean>{}

            val accounts = getAccounts()
            for (account in accounts) {
                if (account.name == username) {
                    // removeAccountExplicitly is only available from API 22
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        accountManager!!.removeAccountExplicitly(account)
                    } else {
                        accountManager!!.removeAccount(account, callback, handler)
                    }

                    // Below API 22 removal finishes later, so the removed account is left out here.
                    val leftAccounts = getAccounts().filter { it.name != username }
                    // Example: with accounts a and b, removing a leaves [b], so b becomes active
                    // and true is returned; removing the only account leaves an empty list and
                    // returns false.
                    if (leftAccounts.isNotEmpty()) {
                        setActiveAccount(leftAccounts[0].name)

                        return true
                    }

                    return false
                }
            }

            // Reached when no account carries this name; nothing is removed and the active account
            // stays as it was.
            return true
        }

        fun setActiveAccount(username: String) {
            // The client is rebuilt before the name is saved, so cookies held for the previous
            // account are dropped.
            AppHTTPClient.refreshClient()

            PrefUtils.saveToPrefs(context!!, PrefUtils.PREFS_SELECTED_ACCOUNT, username)
        }

        fun getActiveAccount(): ZSDAccount? {
            val activeUsername = PrefUtils.getFromPrefs(context!!, PrefUtils.PREFS_SELECTED_ACCOUNT)

            // If the stored name is empty, or no account of this type has that name, the result is
            // null.
            if (activeUsername.isNotEmpty()) {
                val accounts = accountManager!!.getAccountsByType(App.accountType)
                for (account in accounts) {
                    if (account.name == activeUsername) {
                        val password = accountManager!!.getPassword(account)

                        return ZSDAccount(activeUsername, password)
                    }
                }
            }
            return null
        }

        fun getAccounts(): Array<Account> {
            return accountManager!!.getAccountsByType(App.accountType)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The context must be set before migration runs, because setActiveAccount uses it through
        // !! and the rebuilt HTTP client reads it to load its certificate.
        App.context = this

        App.accountManager = AccountManager.get(this)
        App.accountType = getString(R.string.account_type)

        migrateAccountToAccountManager()
    }

    /**
     * Moves saved credentials from preferences into AccountManager while no account of this type
     * exists, then clears them, so removing the last account does not bring them back.
     */
    private fun migrateAccountToAccountManager() {
        val username = PrefUtils.getFromPrefs(this, PrefUtils.PREFS_LOGIN_USERNAME_KEY, "")
        val password = PrefUtils.getFromPrefs(this, PrefUtils.PREFS_LOGIN_PASSWORD_KEY, "")

        if (getAccounts().isEmpty() && username.isNotEmpty() && password.isNotEmpty()) {
            addAccount(username, password)
            setActiveAccount(username)
            PrefUtils.saveToPrefs(this, PrefUtils.PREFS_LOGIN_USERNAME_KEY, "")
            PrefUtils.saveToPrefs(this, PrefUtils.PREFS_LOGIN_PASSWORD_KEY, "")
        }
    }
}
