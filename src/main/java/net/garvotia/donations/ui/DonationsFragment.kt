/*
 * Shows a donation screen that sells a fixed set of one-time Play Billing products and, alongside,
 * loads funding progress and a list of past benefactors from two cloud gateways. onViewCreated
 * links each donation view to its product id, starts the billing connection and loads the three
 * data sets. Product queries wait on serviceConnectionJob, which the billing setup callback
 * completes. A tap launches the billing flow with details cached in productDetailMap. Each
 * reported purchase is consumed and then a benefactor dialog is shown, whose result comes back
 * through onActivityResult to add the donation, reload fundings and ask for an app review.
 */
package net.garvotia.donations.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.consumePurchase
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.queryProductDetailsAsync
import net.garvotia.core.ui.BaseFragment
import net.garvotia.core.ui.ErrorView
import net.garvotia.core.ui.HorizontalSpaceItemDecoration
import net.garvotia.donations.data.cloud.DonateCloudGateway
import net.garvotia.donations.data.cloud.FundingsCloudGateway
import net.garvotia.donations.data.model.Donation
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DonationsFragment : BaseFragment(R.layout.fragment_donate) {

    private val donateCloudGateway by lazy { DonateCloudGateway() }
    private val fundingsCloudGateway by lazy { FundingsCloudGateway() }

    private var fundingView: FundingsView? = null
    private var benefactorRecyclerView: RecyclerView? = null
    private var benefactorErrorView: ErrorView? = null
    private lateinit var donationAdapter: DonationAdapter

    /**
     * Maps each donation view id to the product id it sells. Its values make up the query list in
     * loadItems, and the click listener looks up products by view id here.
     */
    private val viewIdProductMap = hashMapOf(
        R.id.donate_candy to "donate.candy.1",
        R.id.donate_coffee to "donate.coffee.1",
        R.id.donate_beer to "donate.beer.1",
        R.id.donate_mojito to "donate.mojito.1",
        R.id.donate_meal to "donate.meal.1",
        R.id.donate_satmm to "donate.satmm.1",
    )
    /**
     * Reverse mapping, filled in onViewCreated only for views that the layout actually contains.
     * Price and message binding iterate over it, so views without an entry are never updated.
     */
    private val productViewIdMap: HashMap<String, DonationView> = HashMap()
    /**
     * Keyed by productId and filled when the product query succeeds. The click listener reads it
     * to build the billing flow, and onPurchaseConsumed reads it to recover the displayed price.
     */
    private val productDetailMap: HashMap<String, ProductDetails> = HashMap()

    /**
     * Completed by onBillingSetupFinished. Once completed, every later join in
     * waitForServiceConnection returns immediately.
     */
    private lateinit var serviceConnectionJob: CompletableJob
    internal lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.d("onCreate")
        FirebaseEvents.logContentView("DonateView")

        donationAdapter = DonationAdapter(requireContext())
        serviceConnectionJob = Job()

        // purchaseUpdateListener is a property initialised during construction, before onCreate
        // runs, so it is already set when passed here.
        billingClient = BillingClient.newBuilder(requireContext())
            .enablePendingPurchases()
            .setListener(purchaseUpdateListener).build()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.d("onActivityResult $requestCode $resultCode $data")

        // A donation is read only for this request code with RESULT_OK, and if getDonation returns
        // null nothing else happens.
        if (requestCode == REQUEST_BENEFACTOR && resultCode == Activity.RESULT_OK) {
            BenefactorDialogFragment.getDonation(data)?.let {
                onNewDonation(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            (requireActivity() as AppCompatActivity).setSupportActionBar(this)
        }

        fundingView = view.findViewById(R.id.donate_fundings)

        benefactorErrorView = view.findViewById<ErrorView>(R.id.donate_benefactors_error)?.also {
            it.setRetryCallback { loadBenefactors() }
        }

        benefactorRecyclerView = view.findViewById<RecyclerView>(R.id.donate_benefactors)?.also {
            it.adapter = donationAdapter
            it.itemAnimator = null
            // Keeps the end of the list in view, which is where loadBenefactors places the
            // gateway's first entry after reversing.
            it.scrollToPosition(donationAdapter.itemCount - 1)
            it.addItemDecoration(
                HorizontalSpaceItemDecoration(
                    spaceX = it.context.resources.getDimensionPixelSize(R.dimen.default_gap)
                )
            )
        }

        // The safe call skips ids missing from the layout, so such products get neither a click
        // listener nor an entry in productViewIdMap.
        viewIdProductMap.forEach { (viewId, productId) ->
            view.findViewById<DonationView>(viewId)?.apply {
                setOnClickListener(onDonateClickListener)
                productViewIdMap[productId] = this
            }
        }

        // The connection starts asynchronously; loadItems below does not block here but waits
        // inside its own coroutine.
        billingClient.startConnection(billingClientStateListener)

        loadFundings()
        loadBenefactors()
        loadItems()
    }

    override fun onDestroyView() {
        // Ends the connection together with the view that started it in onViewCreated.
        billingClient.endConnection()

        super.onDestroyView()
    }

    private val billingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Timber.i("onBillingSetupFinished $billingResult")
            // Completes on every setup result, not just OK, so loadItems goes on and relies on the
            // query's response code to report a failed setup.
            serviceConnectionJob.complete()
        }

        override fun onBillingServiceDisconnected() {
            Timber.w("onBillingServiceDisconnected")
        }
    }

    /**
     * Disables every donation view with a loading message first, then queries all products as
     * INAPP once the connection is ready. Success binds prices, and any failure shows the default
     * error on every view.
     */
    private fun loadItems() {
        Timber.i("loadItems")
        bindProductMessage(getString(R.string.ui_donate_loading))

        execute(
            block = {
                waitForServiceConnection()

                val params = QueryProductDetailsParams.newBuilder().setProductList(
                    viewIdProductMap.values.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                ).build()

                val (result, skuDetailsList) = billingClient.queryProductDetailsAsync(params)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Turning a non-OK response into an exception routes it to onError, with the
                    // code and debug message in the text.
                    throw IllegalStateException("${result.responseCode} : ${result.debugMessage}")
                }

                return@execute skuDetailsList
            },
            onSuccess = ::bindProductDetails,
            onError = { error ->
                Timber.e(error, "loadItems ${error.message}")
                bindProductMessage(getString(R.string.ui_error_default))
            }
        )
    }

    /**
     * Caches every returned product, then binds each known view. A view whose product is absent
     * from the list receives null and is shown as not available.
     */
    private fun bindProductDetails(productDetailsList: List<ProductDetails>) {
        productDetailsList.forEach {
            productDetailMap[it.productId] = it
        }

        productViewIdMap.forEach {
            val skuDetails = productDetailsList.firstOrNull { productDetails -> productDetails.productId == it.key }
            bindProductDetails(skuDetails, it.value)
        }
    }

    private fun bindProductDetails(
        productDetails: ProductDetails?,
        view: DonationView,
    ) {
        Timber.d("bindProductDetails $productDetails")
        // Posting defers the update to the view's UI thread. price is null when the product has no
        // one-time offer, which also leaves the view disabled.
        view.post {
            val price = productDetails?.oneTimePurchaseOfferDetails
            if (productDetails != null && price != null) {
                view.setSubtitle(price.formattedPrice)
                view.isEnabled = true
            } else {
                view.setSubtitle(getString(R.string.ui_notAvailable))
                view.isEnabled = false
            }
        }
    }

    /**
     * Disabling the views keeps them from being tapped while no product details are cached for the
     * click listener.
     */
    private fun bindProductMessage(message: String) {
        Timber.d("bindSkuMessage $message")
        productViewIdMap.forEach {
            val view = it.value
            view.post {
                view.setSubtitle(message)
                view.isEnabled = false
            }
        }
    }

    private fun loadFundings() {
        Timber.d("loadFundings")
        fundingView?.setLoading(true)

        execute(
            block = {
                fundingsCloudGateway.get()
            },
            onSuccess = {
                Timber.v("Fundings : $it")
                fundingView?.setFundings(it)
                fundingView?.setLoading(false)
            },
            onError = {
                Timber.e("loadFundings ${it.message}")
            }
        )
    }

    /**
     * Shows the list and hides the error view before the request, so a retry from the error view
     * resets the screen before the new result arrives.
     */
    private fun loadBenefactors() {
        Timber.d("loadBenefactors")

        benefactorRecyclerView?.isVisible = true
        benefactorErrorView?.isGone = true

        execute(
            block = {
                donateCloudGateway.get()
            },
            onSuccess = {
                donationAdapter.setDonations(it.reversed())
                benefactorRecyclerView?.scrollToPosition(donationAdapter.itemCount - 1)
                it.indices.forEach { index -> donationAdapter.notifyItemChanged(index) }

                benefactorErrorView?.isGone = true
            },
            onError = {
                Timber.e("loadBenefactors ${it.message}")
                benefactorRecyclerView?.isGone = true
                benefactorErrorView?.isVisible = true
            }
        )
    }

    /**
     * Resolves the product from the tapped view's id and returns silently for an id not in
     * viewIdProductMap. The details come from productDetailMap.
     */
    private val onDonateClickListener = View.OnClickListener { view ->
        val productId = viewIdProductMap[view.id] ?: return@OnClickListener

        val list = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                productDetailMap[productId]!!,
            ).build()
        )
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build()

        val result = billingClient.launchBillingFlow(requireActivity(), flowParams)

        // A failed launch is only logged and sent to Crashlytics; the screen does not change.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            val exception = Exception("Can't start billing flow : $result.")
            Timber.e(exception, "onDonateClickListener ${exception.message}")
            CrashlyticsUtils.logException(exception)
        }
    }

    /**
     * Only OK results are handled. Other response codes fall through the when untouched, and a
     * null purchases list does nothing.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { result, purchases ->
        Timber.i("onPurchasesUpdatedListener")

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Consumes each purchase in lifecycleScope so the one-time product can be bought again. Any
     * throwable, including the one raised for an unexpected response code, is logged and reported.
     */
    private fun handlePurchase(purchase: Purchase) {
        lifecycleScope.launch {
            try {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The suspend consumePurchase returns the billing result together with the
                // consumed purchase token.
                val (result, token) = billingClient.consumePurchase(consumeParams)
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> onPurchaseConsumed(purchase)
                    BillingClient.BillingResponseCode.USER_CANCELED -> Timber.d("User canceled.")
                    else -> throw Exception("Can't consume purchase : $result ($token).")
                }
            } catch (e: Throwable) {
                Timber.e(e, "handlePurchase ${e.message}")
                CrashlyticsUtils.logException(e)
            }

        }
    }

    private fun onPurchaseConsumed(purchase: Purchase) {
        Timber.d("onPurchaseConsumed $purchase")

        // Only the purchase's first product is used. The price may be null if that product's
        // details were never cached.
        val productId = purchase.products.first()
        val price = productDetailMap[productId]?.oneTimePurchaseOfferDetails?.formattedPrice
        BenefactorDialogFragment.create(
            purchase = purchase,
            price = price
        ).apply {
            // Targeting this fragment with REQUEST_BENEFACTOR makes the dialog's result arrive in
            // onActivityResult.
            setTargetFragment(this@DonationsFragment, REQUEST_BENEFACTOR)
        }.show(requireActivity().supportFragmentManager, "BenefactorDialogFragment")
        FirebaseEvents.logDonation(purchase)
    }

    private fun onNewDonation(donation: Donation) {
        donationAdapter.addDonation(donation)
        // Scrolls to the newly appended last position, and loadFundings then refreshes the totals
        // to include the new donation.
        benefactorRecyclerView?.smoothScrollToPosition(donationAdapter.itemCount - 1)
        loadFundings()
        requestAppReview()
    }

    /**
     * Requests review info asynchronously. The flow launches only if the fragment still has an
     * activity when the task completes, and a failed request is only logged.
     */
    private fun requestAppReview() {
        Timber.d("requestAppReview")
        val manager: ReviewManager = ReviewManagerFactory.create(requireContext())
        val request: Task<ReviewInfo> = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                activity?.let { manager.launchReviewFlow(it, reviewInfo) }
            } else {
                Timber.w(task.exception, "requestAppReview error")
            }
        }
    }

    // Timeout ensures to not wait for a connection if the client can't connect to Google Play service
    private suspend fun waitForServiceConnection() {
        // TimeUnit converts 5 seconds to 5000 ms. withTimeoutOrNull yields null when the join does
        // not finish in time, and the elvis operator turns that into a TimeoutException for
        // execute's onError.
        val timeoutMillis = TimeUnit.SECONDS.toMillis(5)
        withTimeoutOrNull(timeoutMillis) { serviceConnectionJob.join() }
            ?: throw TimeoutException("Can't connect to billing service")
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the benefactor dialog's result.
         */
        private const val REQUEST_BENEFACTOR = 1
    }
}
