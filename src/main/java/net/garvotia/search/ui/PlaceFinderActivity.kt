/*
 * Hosts PlaceFinderFragment in a screen with an up button. create builds the launching Intent and
 * stores what PlaceFinderFragment.create returns under one extra; onCreate reads that extra back
 * as a Bundle and gives it to a new fragment as its arguments. getPlace hands result parsing to
 * the fragment, so callers read the returned Intent without knowing its extras.
 */
package net.garvotia.search.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity
import net.garvotia.search.data.model.Place

class PlaceFinderActivity : BaseActivity() {

    companion object {
        private const val PLACE_FINDER_FRAGMENT_TAG = "PlaceFinderFragment"
        private const val EXTRA_BUNDLE = "PlaceFinderActivity.BUNDLE"

        fun create(
                context: Context,
                showStops: Boolean,
                showPois: Boolean = false
        ): Intent {
            val intent = Intent(context, PlaceFinderActivity::class.java)
            intent.putExtra(EXTRA_BUNDLE, PlaceFinderFragment.create(showStops, showPois))

            return intent
        }

        fun getPlace(intent: Intent?): Place? {
            return PlaceFinderFragment.getPlace(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place_finder)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the fragment manager restores the tagged fragment itself, so this check
        // stops a second copy being added to the frame.
        if (supportFragmentManager.findFragmentByTag(PLACE_FINDER_FRAGMENT_TAG) == null) {
            val arguments = intent.getBundleExtra(EXTRA_BUNDLE)

            val fragment = PlaceFinderFragment()
            fragment.arguments = arguments

            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragmentContentFrame, fragment, PLACE_FINDER_FRAGMENT_TAG)
                    .commit()
        }
    }
}
