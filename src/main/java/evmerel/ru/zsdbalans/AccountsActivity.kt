/*
 * Shows the names of this app's accounts in a list and lets the user pick, remove or add one.
 * onCreate ties the list to an adapter over arrayList and opens LoginActivity when no account
 * exists. onResume refills arrayList from App.getAccounts. A tap makes the chosen name active
 * through App.setActiveAccount and opens MainActivity. A long press asks to confirm removal, then
 * opens MainActivity if an account remains or LoginActivity if none does, and the options menu
 * item also opens LoginActivity.
 */
package evmerel.ru.zsdbalans

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView

class AccountsActivity : AppCompatActivity() {

    private lateinit var accountsListView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var arrayList: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accounts)

        accountsListView = findViewById<ListView>(R.id.accountsList)!!

        arrayList = ArrayList()
        // The adapter wraps arrayList itself, so names added to the list in onResume appear once
        // notifyDataSetChanged is called.
        adapter = ArrayAdapter(applicationContext, R.layout.account, arrayList)
        accountsListView.setAdapter(adapter)

        // Starting LoginActivity does not finish this activity, so it stays behind the login
        // screen and refills its list in onResume when the user comes back.
        if (!App.hasAccounts()) {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        accountsListView.setOnItemClickListener { parent, view, position, id ->
            val selected = parent.getItemAtPosition(position) as String
            Log.d("accounts", selected)
            // setActiveAccount also rebuilds the shared HTTP client, so MainActivity starts with
            // an empty cookie store for the chosen account.
            App.setActiveAccount(selected)
            startActivity(Intent(this, MainActivity::class.java))
        }

        accountsListView.setOnItemLongClickListener { parent, view, position, id ->
            val selected = parent.getItemAtPosition(position) as String
            Log.d("accounts activity", selected)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.remove_account)

            builder.setPositiveButton(R.string.remove, { dialogInterface, i ->
                if (App.removeAccount(selected)) {
                    startActivity(Intent(this, MainActivity::class.java))
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            })

            builder.setNegativeButton(R.string.cancel, { dialogInterface, i -> dialogInterface.cancel() })

            val alert = builder.create()
            alert.show()
            // Returning true consumes the long press, so the item click listener does not also
            // fire and open MainActivity.
            true
        }
    }

    // The list is filled on each resume, so accounts added or removed elsewhere show on return.
    override fun onResume() {
        super.onResume()
        // Clearing first keeps names from being listed twice after each resume.
        arrayList.clear()
        for (account in App.getAccounts()) {
            arrayList.add(account.name)
        }

        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_accounts, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_account) {
            startActivity(Intent(this, LoginActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
