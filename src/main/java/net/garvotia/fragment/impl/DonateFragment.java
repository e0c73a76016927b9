/*
 * Lets the user donate through Google Play in-app billing with IabHelper. onCreate decodes the
 * public key and creates the helper. onViewCreated wires six donation buttons and starts setup; on
 * success, queryItems asks for SKU details, and the query listener shows each price or disables
 * the button. A click maps the view id to a SKU and launches the purchase. A successful purchase
 * is consumed so it can be bought again, then reported to a cloud gateway, logged, and thanked
 * with a toast. onDestroy sets mHelper to null, and each later callback checks for that and stops.
 */
package net.garvotia.fragment.impl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.crashlytics.android.Crashlytics;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.BuildConfig;
import net.garvotia.R;
import net.garvotia.data.gateway.cloud.DonateCloudGateway;
import net.garvotia.exception.PurchaseError;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.StringXORer;
import net.garvotia.view.ContactView;

import okhttp3.ResponseBody;

public class DonateFragment extends Fragment {
    final static String TAG = LogUtil.makeLogTag(DonateFragment.class);

    // Google Play helper object
    private IabHelper mHelper;

    private ContactView mDebugView;
    private ContactView mCandyView;
    private ContactView mCoffeeView;
    private ContactView mBeerView;
    private ContactView mMojitoView;
    private ContactView mMealView;
    private ContactView mSatmmView;

    /**
     * Maps button view ids to SKUs. Ids that are not in the map return null, and their clicks are
     * ignored. The same SKU strings are repeated in queryItems and in the query listener, so all
     * three must match.
     */
    private final SparseArray<String> mIdSkuMaps = new SparseArray<>();

    public DonateFragment() {
        mIdSkuMaps.append(R.id.donate_candy, "donate.candy.1");
        mIdSkuMaps.append(R.id.donate_coffee, "donate.coffee.1");
        mIdSkuMaps.append(R.id.donate_beer, "donate.beer.1");
        mIdSkuMaps.append(R.id.donate_mojito, "donate.mojito.1");
        mIdSkuMaps.append(R.id.donate_meal, "donate.meal.1");
        mIdSkuMaps.append(R.id.donate_satmm, "donate.satmm.1");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnswerUtils.logContentView("DonateView");

        final StringXORer xorer = new StringXORer();
        // BuildConfig holds the key in encoded form, and the helper receives it only after
        // StringXORer has decoded it.
        final String base64EncodedPublicKey = xorer.decode(BuildConfig.GOOGLE_PLAY_API_KEY, "XOR_KEY_PLACEHOLDER");
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        // Debug logging disabled
        mHelper.enableDebugLogging(false, TAG);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // mHelper is null once onDestroy has run, so late results are ignored.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // The helper returns false for results that do not belong to its purchase request, and
            // those go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * We're being destroyed. It's important to dispose of the helper here!
     */
    @Override
    public void onDestroy() {
        if (mHelper != null) {
            // disposeWhenFinished lets a pending async operation finish before the helper is
            // released. Setting the field to null makes every listener below return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donate, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skips view binding if the helper was already released.
        if (mHelper == null) return;

        /* -- Initialisation des boutons */
        mDebugView = view.findViewById(R.id.donate_debug);
        // The debug view is hidden but still receives every message through bindSkuMessage.
        mDebugView.setVisibility(View.GONE);

        mCandyView = view.findViewById(R.id.donate_candy);
        mCandyView.setOnClickListener(mOnDonateClickListener);

        mCoffeeView = view.findViewById(R.id.donate_coffee);
        mCoffeeView.setOnClickListener(mOnDonateClickListener);

        mBeerView = view.findViewById(R.id.donate_beer);
        mBeerView.setOnClickListener(mOnDonateClickListener);

        mMojitoView = view.findViewById(R.id.donate_mojito);
        mMojitoView.setOnClickListener(mOnDonateClickListener);

        mMealView = view.findViewById(R.id.donate_meal);
        mMealView.setOnClickListener(mOnDonateClickListener);

        mSatmmView = view.findViewById(R.id.donate_satmm);
        mSatmmView.setOnClickListener(mOnDonateClickListener);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                if (!result.isSuccess()) {
                    Log.w(TAG, "Problem setting up In-app Billing: " + result);
                    // When setup fails, every button shows the failure message and stays disabled.
                    bindSkuMessage(result.getMessage(), mDebugView, mCandyView, mCoffeeView, mBeerView, mMojitoView, mMealView, mSatmmView);
                }
                else {
                    // The helper may have been released while setup was running asynchronously.
                    if (mHelper == null) return;
                    queryItems();
                }
            }
        });

    }

    /**
     * Interroge les articles sur le Market
     */
    public void queryItems() {
        if (mHelper == null) return;

        final List<String> skus = new ArrayList<>();
        skus.add("donate.candy.1");
        skus.add("donate.coffee.1");
        skus.add("donate.beer.1");
        skus.add("donate.mojito.1");
        skus.add("donate.meal.1");
        skus.add("donate.satmm.1");

        try {
            // true asks for item details as well, such as prices. null means no subscription SKUs
            // are queried.
            mHelper.queryInventoryAsync(true, skus, null, mQueryFinishedListener);
        } catch (final IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // All buttons are disabled with a loading text until the query listener rebinds them with
        // prices.
        bindSkuMessage(getString(R.string.ui_donate_loading), mDebugView, mCandyView, mCoffeeView, mBeerView, mMojitoView, mMealView, mSatmmView);
    }

    // Listener that's called when we finish querying the items
    private final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            if (result.isFailure()) {
                Log.w(TAG, "Can't get inventory : " + result.getMessage());
                // On failure every button shows the store's message and stays disabled.
                bindSkuMessage(result.getMessage(), mDebugView, mCandyView, mCoffeeView, mBeerView, mMojitoView, mMealView, mSatmmView);
                return;
            }

            if (mHelper == null) return;

            /* -- Mets à jour les boutons */
            bindSkuDetails(inventory.getSkuDetails("donate.candy.1"), mCandyView);
            // getSkuDetails returns null for a SKU the store did not return, and bindSkuDetails
            // shows such a button as not available.
            bindSkuDetails(inventory.getSkuDetails("donate.coffee.1"), mCoffeeView);
            bindSkuDetails(inventory.getSkuDetails("donate.beer.1"), mBeerView);
            bindSkuDetails(inventory.getSkuDetails("donate.mojito.1"), mMojitoView);
            bindSkuDetails(inventory.getSkuDetails("donate.meal.1"), mMealView);
            bindSkuDetails(inventory.getSkuDetails("donate.satmm.1"), mSatmmView);

        }
    };

    /**
     * Mets à jour le bouton avec le prix
     *
     * @param details
     *            Les informations de l'article
     * @param contact
     *            Le bouton à mettre à jour
     */
    private void bindSkuDetails(final SkuDetails details, final ContactView contact) {
        // post queues the update on the view's UI thread, so the thread the billing callback runs
        // on does not matter.
        contact.post(new Runnable() {

            @Override
            public void run() {
                // Only SKUs the store knows become clickable, showing their localized price.
                if (details != null) {
                    contact.setSubtitle(details.getPrice());
                    contact.setEnabled(true);
                }
                else {
                    contact.setSubtitle(getString(R.string.ui_notAvailable));
                    contact.setEnabled(false);
                }
            }
        });
    }

    /**
     * Mets à jour les boutons avec un message
     *
     * @param message
     *            Message à afficher
     * @param contacts
     *            Les vues à mettre à jour.
     */
    private void bindSkuMessage(final String message, final ContactView... contacts) {

        for (final ContactView contactView : contacts) {
            // Views are still null before onViewCreated assigns them, so they are skipped.
            if (contactView == null) {
                continue;
            }

            contactView.post(new Runnable() {

                @Override
                public void run() {
                    contactView.setSubtitle(message);
                    // Every view given a message is disabled, so a click cannot start a purchase
                    // while loading or after an error.
                    contactView.setEnabled(false);
                }
            });
        }
    }

    /**
     * Callback déclenché quand une demande de paiement est terminée.
     */
    private final IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            // Failed purchases are only logged and reported to Crashlytics; nothing is consumed
            // and no thanks toast is shown.
            if (result.isFailure()) {
                Crashlytics.logException(new PurchaseError(result.getMessage()));
                Log.w(TAG, "Purchase error : " + result.getMessage());
                return;
            }

            if (mHelper == null) return;

            try {
                // Consuming the purchase makes the same donation item purchasable again.
                mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
            } catch (final IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            }
        }
    };

    /**
     * Runs after consumption; only a successful consume leads to the server report, the analytics
     * event and the toast.
     */
    private final IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = (purchase, result) -> {
        if (result.isFailure()) {
            Crashlytics.logException(new PurchaseError(result.getMessage()));
            Log.w(TAG, "Consume error : " + result.getMessage());
            return;
        }

        final DonateCloudGateway donateGateway = new DonateCloudGateway();
        // The report runs on the io scheduler and its response is ignored, so a failure only
        // produces a log entry. It does not undo the donation or the thanks.
        donateGateway.donate(purchase)
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashlyticsUtils.logException(e);
                        Log.e(TAG, e.getMessage(), e);
                    }
                });

        // Logged right away without waiting for the gateway, because the report above is
        // asynchronous.
        AnswerUtils.logDonation(purchase);

        final FragmentActivity activity = getActivity();

        // The activity is null if the fragment was detached while billing was in progress.
        if (activity != null) {
            Toast.makeText(activity, R.string.ui_donate_thanks, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Callback déclenché quand l'utilisation appui sur un des boutons de dons.
     */
    private final View.OnClickListener mOnDonateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            if (mHelper == null) return;

            final String sku = mIdSkuMaps.get(view.getId());
            if (sku == null) return;

            try {
                // Clears the helper's in-progress flag so the purchase flow can start even if an
                // earlier async operation never reported completion.
                mHelper.flagEndAsync();
                // Request code 1 comes back through onActivityResult, which hands it to
                // handleActivityResult.
                mHelper.launchPurchaseFlow(getActivity(), sku, 1, mOnIabPurchaseFinishedListener);
            } catch (final IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            }
        }
    };
}
