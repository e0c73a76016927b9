/*
 * Shows the primary account's photo cropped to a circle, or the default account icon. When
 * attached, it loads the account and registers a local receiver for the four account-change
 * actions, and it reloads only on ACTION_USER_CHANGE_SUCCESS. Loading runs getPrimaryAccount
 * through the view tree lifecycle owner's execute helper, then sets the icon or hands the photo
 * URL to Picasso. Detaching unregisters the receiver.
 */
package net.garvotia.core.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.squareup.picasso.Picasso
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

class AccountImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Loading needs a view tree lifecycle owner, because loadAccount uses !! and throws
        // without one.
        loadAccount()

        val intentFilter = IntentFilter()
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_START)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_SUCCESS)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_FAILURE)
        intentFilter.addAction(AccountManager.ACTION_USER_CHANGE_CANCELED)
        // The start, failure and cancel actions are received only so that onReceive logs them.
        context.registerLocalReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDetachedFromWindow() {
        try {
            // Any exception thrown while unregistering is swallowed, so detaching always reaches
            // super.onDetachedFromWindow.
            context.unregisterLocalReceiver(broadcastReceiver)
        } catch (ignore: Throwable) {

        }

        super.onDetachedFromWindow()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive ${intent.action}")
            // An intent with a null action is ignored.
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
            if (account.isDefault) {
                // Cancelling first stops a Picasso load still running for an earlier account from
                // replacing the default icon once it finishes.
                Picasso.get().cancelRequest(this)
                setImageResource(R.drawable.ic_account_circle)
            } else {
                loadAccountPhoto(account, this)
            }
        }, onError = {
            Timber.e(it, "loadAccount")
        })
    }

    private fun loadAccountPhoto(account: Account, view: ImageView) {
        // With no photo URL the default account icon is shown.
        val photoUrl = account.photoUrl ?: run {
            Picasso.get().cancelRequest(view)
            view.setImageResource(R.drawable.ic_account_circle)
            return
        }

        // The placeholder stays visible until the circular photo arrives.
        Picasso.get()
            .load(photoUrl)
            .placeholder(R.drawable.ic_account_circle)
            .transform(CircleTransform())
            .into(view)
    }
}
