/*
 * Shows the active account's balance, last trip, contract, status and transponders, and opens a
 * payment address in a viewer. onResume reloads on every return to the screen. It fills the text
 * views when ReloadData reports STATE_DATA_LOADED and fills the spinner on
 * STATE_TRANSPONDERS_LOADED; with no active account it starts AccountsActivity instead. The pay
 * button reads the spinner selection and the amount and builds the address with
 * ZSDClient.getPaymentUrl.
 */
package evmerel.ru.zsdbalans

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

class MainActivity : AppCompatActivity() {

    /**
     * Kept as fields because both the pay listener and the reload callbacks use them after
     * onCreate.
     */
    private lateinit var transpondersView: Spinner
    private lateinit var messageView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        transpondersView = findViewById<Spinner>(R.id.transponders)!!
        messageView = findViewById<TextView>(R.id.message)!!

        findViewById<Button>(R.id.payButton)!!.setOnClickListener {
            // selectedItem is null while the spinner has no adapter or no items, which holds until
            // the transponder list arrives.
            val transponder = transpondersView.selectedItem as String?
            val amount = findViewById<EditText>(R.id.amount)!!.text.toString()
            if (transponder == null || amount.isEmpty()) {
                messageView.setText(R.string.pay_missing)
            } else {
                // For example, transponder 7654321 and amount "500" give getPaymentUrl("7654321",
                // 500), and that address is sent as a view intent.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ZSDClient.getPaymentUrl(transponder, amount.toInt()))))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // With no active account the accounts screen opens, and it opens login when there are none.
        val account = App.getActiveAccount()
        if (account == null) {
            startActivity(Intent(this, AccountsActivity::class.java))
            // Returning here means no request is made without credentials.
            return
        }
        title = account.username

        // withTransponders = true also requests the transponder list, which arrives in its own
        // STATE_TRANSPONDERS_LOADED callback.
        object : ZSDClient.ReloadData(account.username, account.password, withTransponders = true) {
            override fun onStateChange(state: Int) {
                if (state == STATE_DATA_LOADED) {
                    findViewById<TextView>(R.id.balance)!!.text = ZSDClient.balans
                    findViewById<TextView>(R.id.date)!!.text = ZSDClient.lastTrip
                    findViewById<TextView>(R.id.contract)!!.text = ZSDClient.accountNumber
                    findViewById<TextView>(R.id.status)!!.text = ZSDClient.accountState
                } else if (state == STATE_TRANSPONDERS_LOADED) {
                    // The adapter gets a copy of the list rather than ZSDClient.transponders
                    // itself.
                    transpondersView.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, ArrayList(ZSDClient.transponders))
                }
            }

            override fun onError(errorCode: Int, captchaResults: CaptchaResults?) {
                when (errorCode) {
                    ERROR_AUTH -> messageView.setText(R.string.error_auth)
                    ERROR_NETWORK -> messageView.setText(R.string.error_network)
                    // The captcha is answered on the login screen.
                    ERROR_CAPTCHA -> startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_accounts) {
            startActivity(Intent(this, AccountsActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
