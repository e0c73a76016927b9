/*
 * Search bar whose account slot shows the primary account's photo, or the default icon. It follows
 * the same pattern as AccountImageView: it loads on attach, registers a local receiver for
 * account-change actions, reloads only on ACTION_USER_CHANGE_SUCCESS and unregisters on detach.
 * The image goes into userView, which comes from SearchBarView. Accounts with no photo URL are
 * routed to the icon before Picasso is called.
 */
package net.garvotia.core.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.widget.ImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.squareup.picasso.Picasso
import kit.mapp.view.SearchBarView
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

class AccountSearchBarView(context: Context, attrs: AttributeSet?) : SearchBarView(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // loadAccount needs a view tree lifecycle owner here, because the !! throws without one.
        loadAccount()

        val intentFilter = IntentFilter()
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_START)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_SUCCESS)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_FAILURE)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_CANCELED)
        context.registerLocalReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDetachedFromWindow() {
        try {
            // Any exception thrown while unregistering is swallowed, so super.onDetachedFromWindow
            // still runs.
            context.unregisterLocalReceiver(broadcastReceiver)
        } catch (ignore: Throwable) {

        }

        super.onDetachedFromWindow()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive ${intent.action}")
            when (intent.action ?: return) {
                AccountManager.ACTION_USER_CHANGE_SUCCESS -> {
                    loadAccount()
                }
            }
        }
    }

    private fun loadAccount() {
        val lifecycleOwner = findViewTreeLifecycleOwner()!!
        lifecycleOwner.execute(block = {
            AccountManager(context).getPrimaryAccount()
        }, onSuccess = { account ->
            val userView = this.userView
            if (account.isDefault || account.photoUrl == null) {
                userView.setImageResource(R.drawable.ic_account_circle)
            } else {
                loadAccountPhoto(account, userView)
            }
        }, onError = {
            Timber.e(it, "loadAccount")
        })
    }

    private fun loadAccountPhoto(account: Account, view: ImageView) {
        // loadAccount never passes a null URL, so this return only guards direct calls.
        val photoUrl = account.photoUrl ?: return
        Picasso.get()
            .load(photoUrl)
            .placeholder(R.drawable.ic_account_circle)
            .error(R.drawable.ic_account_circle)
            .transform(CircleTransform())
            .into(view)
    }
}
