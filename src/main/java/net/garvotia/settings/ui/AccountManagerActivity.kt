/*
 * Shows the accounts known to AccountManager in a list and runs account actions from clicks,
 * dialogs and a sign-in flow. Each action goes through launchAction, which shows the progress
 * view, runs the suspend call through execute, and then reloads the list whether the call
 * succeeded or failed. load() fetches the accounts and replaces the adapter's content. A
 * successful sign-in started from the add button is finished by AccountManager.signIn, while a
 * cancelled one is only reported to it. Removing an account takes one choice, and deleting its
 * data needs a second confirmation.
 */
package net.garvotia.settings.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

/**
 * Lists the accounts signed in on this device: a click switches to an account, a long click
 * removes it or deletes its data, and another one can be added.
 */
class AccountManagerActivity : BaseActivity() {

    /**
     * Created in onCreate, so the listeners and the launcher callback may use it only after that
     * point.
     */
    private lateinit var accountManager: AccountManager
    private lateinit var progressView: View
    private lateinit var adapter: ArrayAdapter<Account>

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val signInLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            launchAction { accountManager.signIn(this) }
        } else {
            // A cancelled sign-in does not go through launchAction, so the list is not reloaded
            // and the progress view is not shown.
            accountManager.onSignInCanceled(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_manager)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        accountManager = AccountManager(this)
        progressView = findViewById(android.R.id.progress)

        // text1 is passed as the field id, so ArrayAdapter first writes the item's toString()
        // there; getView then overwrites both lines.
        adapter = object : ArrayAdapter<Account>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    val account = getItem(position)!!
                    // The display name is shown when it is set; otherwise the email takes its
                    // place.
                    findViewById<TextView>(android.R.id.text1).text = account.displayName ?: account.email
                    findViewById<TextView>(android.R.id.text2).text =
                        if (account.isPrimary) getString(R.string.ui_accounts_primary, account.email) else account.email
                }
        }
        val listView = findViewById<ListView>(android.R.id.list)
        // ListView shows the empty view whenever the adapter holds no items.
        listView.emptyView = findViewById(android.R.id.empty)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val account = adapter.getItem(position)!!
            // Clicking the primary account does nothing, since it is already the one in use.
            if (!account.isPrimary) {
                // The !! throws if the account has no email.
                launchAction { accountManager.changeAccount(this, account.email!!) }
            }
        }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            showAccountActions(adapter.getItem(position)!!)
            // Returning true consumes the long press, so no click follows it.
            true
        }

        findViewById<View>(R.id.menuAdd).setOnClickListener {
            // The sign-in screen's result comes back to signInLauncher.
            signInLauncher.launch(AccountRepository(this).getSignInIntent())
        }

        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Used both at start-up and after every action; the progress view stays visible until the
     * accounts arrive.
     */
    private fun load() {
        progressView.isVisible = true
        execute({ accountManager.getAccounts() }, { accounts ->
            adapter.clear()
            adapter.addAll(accounts)
            progressView.isVisible = false
        })
    }

    private fun showAccountActions(account: Account) {
        MaterialAlertDialogBuilder(this)
            .setTitle(account.email)
            .setItems(arrayOf(getString(R.string.ui_accounts_remove), getString(R.string.ui_accounts_delete))) { _, which ->
                if (which == 0) {
                    launchAction { accountManager.removeAccount(this, account) }
                } else {
                    confirmDelete(account)
                }
            }
            .show()
    }

    private fun confirmDelete(account: Account) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.ui_accounts_delete)
            .setMessage(getString(R.string.ui_accounts_delete_message, account.email))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.ui_accounts_delete_confirm) { _, _ ->
                launchAction { accountManager.deleteAccount(this, account) }
            }
            .show()
    }

    /**
     * Runs an account action, then shows the accounts again.
     */
    private fun <T> launchAction(action: suspend () -> T) {
        progressView.isVisible = true
        execute(action, { load() }, { e ->
            Timber.e(e, "launchAction")
            Toast.makeText(this, R.string.ui_accounts_error, Toast.LENGTH_LONG).show()
            load()
        })
    }
}
