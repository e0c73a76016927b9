/*
 * Runs a paged onboarding flow in a ViewPager with one shared action button, whose click and label
 * are settled per page by OnboardingAdapter. A click advances only when the adapter allows it, and
 * moving past the last page finishes with RESULT_OK. Through the Callback interface, pages can ask
 * the activity for sign-in or for location and notification permissions. Each permission result
 * relabels the button and advances one page. Sign-in problems go through activity results under
 * REQUEST_CODE_ACCOUNT, and creation also enqueues AlertUpdaterWorker.
 */
package net.garvotia.onboarding.ui

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.api.ResolvableApiException
import net.garvotia.R
import net.garvotia.alerts.system.AlertUpdaterWorker
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

class OnboardingActivity : BaseActivity(), OnboardingAdapter.Callback {

    companion object {
        private const val REQUEST_CODE_ACCOUNT = 1
    }

    private lateinit var pagerAdapter: OnboardingAdapter
    private lateinit var nextButton: TextView
    private lateinit var viewPager: ViewPager

    private val resultLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        onPermissionResult(it)
    }

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        // Starts at 0 to match the explicit onPageChanged(-1, 0) in onCreate, so the first swipe
        // reports page 0 as the one being left.
        private var previousPosition = 0
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            pagerAdapter.onPageChanged(this@OnboardingActivity, previousPosition, position)
            invalidateActionButtonText(position, this@OnboardingActivity)
            previousPosition = position
        }

        override fun onPageScrollStateChanged(state: Int) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // Leaving by back or any path other than a completed flow reports cancellation; only
        // done() sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        pagerAdapter = OnboardingAdapter(this, this)
        nextButton = findViewById(R.id.actionNext)
        viewPager = findViewById(R.id.viewPager)

        // A limit equal to the page count keeps every page's view alive, so pages are not rebuilt
        // when the user goes back.
        viewPager.offscreenPageLimit = pagerAdapter.count
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(onPageChangeListener)
        // The listener does not fire for the initial page, so the adapter is told directly; -1 is
        // not a page index and stands for no previous page.
        pagerAdapter.onPageChanged(this, -1, 0)

        nextButton.setOnClickListener {
            // On false the page stays put, and any advance has to come from elsewhere, such as
            // onPermissionResult.
            if (pagerAdapter.onNextClick(this, viewPager.currentItem)) {
                moveNext()
            }
        }

        fetchTraffics()
    }

    private fun moveNext() {
        // With 4 pages, currentItem 3 equals count - 1, so done() runs instead of setting item 4.
        if (viewPager.currentItem == pagerAdapter.count - 1) {
            done()
        } else {
            viewPager.currentItem = (viewPager.currentItem + 1)
        }
    }

    private fun fetchTraffics() {
        Timber.d("fetchTraffics")

        AlertUpdaterWorker.enqueue(this)
    }

    private fun done() {
        setResult(Activity.RESULT_OK)
        finish()
        // Placed after finish() so the closing fade replaces the default exit transition.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Both the resolution from startResolutionForResult and the intent from
            // addAccountWithIntent return here. RESULT_OK therefore retries sign-in in either
            // case, and any other result reports cancellation.
            REQUEST_CODE_ACCOUNT -> {
                if (resultCode == Activity.RESULT_OK) {
                    requestSignIn()
                } else {
                    val accountManager = AccountManager(this)
                    accountManager.onSignInCanceled(this)
                }
            }
        }
    }

    override fun requestSignIn() {
        val accountManager = AccountManager(this)
        execute(this, {
            accountManager.signIn(this)
        }, { account ->
            Timber.i("onSuccess ${account.email}")
        }, { throwable ->
            Timber.e(throwable, "requestSignIn error ${throwable.message}")
            // Resolvable errors launch their resolution UI; any other failure falls back to the
            // explicit sign-in intent.
            if (throwable is ResolvableApiException) {
                try {
                    throwable.startResolutionForResult(this, REQUEST_CODE_ACCOUNT)
                } catch (sendException: IntentSender.SendIntentException) {
                    Timber.e(sendException, "requestSignIn ${sendException.message}")
                }
            } else {
                addAccountWithIntent()
            }
        })
    }

    override fun requestLocationPermission() {
        PermissionUtils.requestLocationPermissions(resultLauncher)
    }

    override fun requestNotificationsPermission() {
        PermissionUtils.requestNotificationPermissions(resultLauncher, ::onPermissionResult)
    }

    private fun addAccountWithIntent() {
        val repository = AccountRepository(this)
        val intent = repository.getSignInIntent()

        startActivityForResult(intent, REQUEST_CODE_ACCOUNT)
    }

    override fun onDestroy() {
        // Adapter cleanup runs before super.onDestroy while the activity is still usable.
        pagerAdapter.onDestroy(this)
        super.onDestroy()
    }

    /**
     * granted is ignored: whether permission was given or refused, the label is refreshed and the
     * flow moves on, finishing on the last page.
     */
    fun onPermissionResult(granted: Boolean) {
        invalidateActionButtonText(viewPager.currentItem, this)
        moveNext()
    }

    private fun invalidateActionButtonText(position: Int, context: Activity) {
        // With 3 pages, position 2 defaults to OK and positions 0 and 1 default to next; a
        // non-null label from the adapter overrides either default.
        val defaultActionText = if (position == pagerAdapter.count - 1) {
            android.R.string.ok
        } else {
            R.string.ui_onboarding_next
        }
        val actionTextResId = pagerAdapter.getActionTextResId(context, position)
        nextButton.setText(actionTextResId ?: defaultActionText)
    }
}
