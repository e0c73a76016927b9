/*
 * Drives the pages of an onboarding ViewPager. Each page pairs a layout resource with a controller
 * at the same index, and the adapter passes each pager event to the controller at that position:
 * page creation, focus change, Next clicks, action-button text and teardown. The notifications
 * page is included only if that permission was missing when the adapter was built, so both arrays
 * must keep the same length and order. The host must call onDestroy so the account page's
 * broadcast receiver is unregistered.
 */
package net.garvotia.onboarding.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.squareup.picasso.Picasso

import net.garvotia.R
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.settings.data.model.Account

import timber.log.Timber

/**
 * The page set is fixed at construction, so granting the notification permission later does not
 * remove that page from this adapter.
 */
class OnboardingAdapter(val context: Context, private val callback: Callback) : PagerAdapter() {

    /**
     * Implemented by the host. Controllers call these to start a permission request or sign-in and
     * do not wait for the result.
     */
    interface Callback {
        fun requestLocationPermission()
        fun requestNotificationsPermission()
        fun requestSignIn()
    }

    // The notifications page is only shown while the permission is not granted.
    private val views = if (!PermissionUtils.checkNotificationPermission(context)) {
        // The page layouts in display order. For example, index 2 is the notifications layout and
        // must line up with NotificationsViewController in viewControllers.
        intArrayOf(
            R.layout.layout_onboarding_welcome,
            R.layout.layout_onboarding_location,
            R.layout.layout_onboarding_notifications
        )
    } else {
        intArrayOf(
            R.layout.layout_onboarding_welcome,
            R.layout.layout_onboarding_location
        )
    }

    /**
     * Repeats the same permission check as views, so the controller at each index matches its
     * layout and both arrays have the same size.
     */
    private val viewControllers = if (!PermissionUtils.checkNotificationPermission(context)) {
        arrayOf(
            AccountViewController(),
            LocationViewController(callback),
            NotificationsViewController(callback),
        )
    } else {
        arrayOf(
            AccountViewController(),
            LocationViewController(callback),
        )
    }

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * The count comes from views, so any index below it must also be valid in viewControllers.
     */
    override fun getCount() = views.size

    /**
     * Only AccountViewController does work here, by unregistering its receiver. The other
     * controllers' onDestroy bodies are empty.
     */
    fun onDestroy(context: Context) {
        viewControllers.forEach { it.onDestroy(context) }
    }

    /**
     * Returns false when the page has just asked for a permission, which tells the host not to
     * advance. The default implementation returns true.
     */
    fun onNextClick(activity: Activity, position: Int): Boolean {
        return viewControllers[position].onNextClick(activity)
    }

    /**
     * Inflates and binds a new view every time the pager asks for this page, and returns the view
     * itself as the page key.
     */
    override fun instantiateItem(container: View, position: Int): Any {
        val pagerView = createView(position, container)
        container as ViewPager
        container.addView(pagerView, 0)
        return pagerView
    }

    /**
     * Only removes the view. The controller at this position is not told.
     */
    override fun destroyItem(container: View, position: Int, obj: Any) {
        container as ViewPager
        container.removeView(obj as View)
    }

    /**
     * Inflates with attachToRoot false because instantiateItem adds the view itself. The
     * controller then finds and binds its child views.
     */
    private fun createView(position: Int, container: View): View {
        val layout = views[position]
        val view = layoutInflater.inflate(layout, container as ViewGroup, false)
        viewControllers[position].onViewCreated(view.context, view, callback)
        return view
    }

    /**
     * A negative previousPosition means no page had focus. For example, a change from -1 to 0 only
     * calls onFocus on controller 0.
     */
    fun onPageChanged(activity: Activity, previousPosition: Int, position: Int) {
        (if (previousPosition < 0) null else viewControllers[previousPosition])?.onBlur()
        viewControllers[position].onFocus()
    }

    /**
     * Null means the page has no special label. The location and notification pages return the
     * allow text while their permission is missing.
     */
    @StringRes fun getActionTextResId(activity: Activity, position: Int): Int? {
        return viewControllers[position].getActionText(activity)
    }

    /**
     * instantiateItem returns the page view as its key, so an equality check between the view and
     * the key is enough.
     */
    override fun isViewFromObject(container: View, obj: Any): Boolean {
        return container == obj
    }

    /**
     * onNextClick and getActionText have defaults, so a page only overrides them when it needs to
     * block Next or relabel the button.
     */
    private interface OnboardingViewController {
        fun onViewCreated(context: Context, view: View, callback: Callback)
        fun onFocus()
        fun onBlur()
        fun onDestroy(context: Context)
        fun onNextClick(activity: Activity) = true
        @StringRes fun getActionText(activity: Activity): Int? = null
    }

    /**
     * Switches between the sign-in button, a progress bar and the signed-in user's details, driven
     * by local account broadcasts.
     */
    class AccountViewController : OnboardingViewController {

        private lateinit var signInButton: View
        private lateinit var progressBar: View
        private lateinit var userLayout: View
        private lateinit var userDisplayName: TextView
        private lateinit var userEmail: TextView
        private lateinit var userAvatar: ImageView
        /**
         * Set by onFocus and cleared by onBlur. It decides whether a failure shows a toast.
         */
        private var hasFocus = false

        /**
         * Maps each of the four account actions to one UI state. Any other action is ignored.
         */
        private val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Timber.d("onReceive ${intent.action}")
                when (intent.action) {
                    "AccountManager.ACTION_USER_CHANGE_START" -> onAuthPending(context, intent)
                    "AccountManager.ACTION_USER_CHANGE_SUCCESS" -> onAuthSuccess(context, intent)
                    "AccountManager.ACTION_USER_CHANGE_FAILURE" -> onAuthFailure(context)
                    "AccountManager.ACTION_USER_CHANGE_CANCELED" -> onAuthCanceled()
                }
            }
        }

        override fun onViewCreated(context: Context, view: View, callback: Callback) {
            signInButton = view.findViewById(R.id.actionSignIn)
            signInButton.setOnClickListener {
                callback.requestSignIn()
            }

            progressBar = view.findViewById(android.R.id.progress)
            userLayout = view.findViewById(R.id.userLayout)
            userDisplayName = view.findViewById(R.id.username)
            userEmail = view.findViewById(R.id.email)
            userAvatar = view.findViewById(R.id.userAvatar)

            // Lists the same four actions that the receiver's when block handles.
            val intentFilter = IntentFilter("AccountManager.ACTION_USER_CHANGE_START").apply {
                addAction("AccountManager.ACTION_USER_CHANGE_SUCCESS")
                addAction("AccountManager.ACTION_USER_CHANGE_FAILURE")
                addAction("AccountManager.ACTION_USER_CHANGE_CANCELED")
            }
            // Registers each time onViewCreated runs, and is unregistered only in onDestroy.
            context.registerLocalReceiver(broadcastReceiver, intentFilter)
        }

        override fun onFocus() {
            hasFocus = true
        }

        override fun onBlur() {
            hasFocus = false
        }

        override fun onDestroy(context: Context) {
            context.unregisterLocalReceiver(broadcastReceiver)
        }

        private fun onAuthPending(context: Context, intent: Intent) {
            signInButton.isVisible = false
            userLayout.isVisible = false
            progressBar.isVisible = true
        }

        private fun onAuthSuccess(context: Context, intent: Intent) {
            // If the account extra is missing, this returns at once and the views stay as the
            // pending state left them.
            val account = intent.getParcelableExtra<Account>("AccountManager.ACCOUNT") ?: return

            signInButton.isVisible = false
            progressBar.isVisible = false
            userLayout.isVisible = true
            userDisplayName.text = account.displayName
            userEmail.text = account.email
            // The avatar is loaded only when a photo URL exists. The same icon is used as the
            // placeholder and the error image.
            account.photoUrl?.let { photoUrl ->
                Picasso.get()
                    .load(photoUrl)
                    .placeholder(R.drawable.ic_account_circle)
                    .error(R.drawable.ic_account_circle)
                    .into(userAvatar)
            }
        }

        private fun onAuthFailure(context: Context) {
            signInButton.isVisible = true
            progressBar.isVisible = false
            userLayout.isVisible = false

            // The toast appears only while this page has focus. A failure on another page only
            // resets the views.
            if (hasFocus)
                Toast.makeText(context, R.string.ui_error_default, Toast.LENGTH_SHORT).show()
        }

        /**
         * Leaves the views in the same state as onAuthFailure, but never shows a toast.
         */
        private fun onAuthCanceled() {
            signInButton.isVisible = true
            progressBar.isVisible = false
            userLayout.isVisible = false
        }
    }

    /**
     * Keeps no view state. It uses the callback from its constructor, not the one passed to
     * onViewCreated.
     */
    class LocationViewController(private val callback: Callback) :
        OnboardingViewController {

        override fun onViewCreated(context: Context, view: View, callback: Callback) {
        }

        override fun onFocus() {
        }

        override fun onBlur() {
        }

        override fun onDestroy(context: Context) {
        }

        /**
         * Checks the permission on every click. While it is missing, the click requests it and
         * returns false so the page stays. Once it is granted, the click returns true.
         */
        override fun onNextClick(activity: Activity) = if (!PermissionUtils.checkLocationPermission(activity)) {
            callback.requestLocationPermission()
            false
        } else true

        /**
         * Shows the allow label while the permission is missing, and returns null once it is
         * granted.
         */
        @StringRes override fun getActionText(activity: Activity) =
            if (!PermissionUtils.checkLocationPermission(activity))
                R.string.ui_onboarding_permission_allow
            else null
    }

    /**
     * Works like LocationViewController, but for the notification permission.
     */
    class NotificationsViewController(private val callback: Callback) :
        OnboardingViewController {

        override fun onViewCreated(context: Context, view: View, callback: Callback) {
        }

        override fun onFocus() {
        }

        override fun onBlur() {
        }

        override fun onDestroy(context: Context) {
        }

        /**
         * While the notification permission is missing, the click requests it and returns false to
         * keep the page. Once it is granted, the click returns true.
         */
        override fun onNextClick(activity: Activity) = if (!PermissionUtils.checkNotificationPermission(activity)) {
            callback.requestNotificationsPermission()
            false
        } else true

        @StringRes override fun getActionText(activity: Activity) =
            if (!PermissionUtils.checkNotificationPermission(activity))
                R.string.ui_onboarding_permission_allow
            else null
    }
}
