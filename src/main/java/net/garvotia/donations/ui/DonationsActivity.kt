/*
 * Hosts DonationsFragment in a blank layout and records that the fundraising campaign has been
 * seen each time the activity is created.
 */
package net.garvotia.donations.ui

import android.os.Bundle

import net.garvotia.R
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.ui.BaseActivity

class DonationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blank)

        // After recreation the fragment manager restores the tagged fragment, so this check keeps
        // a second copy from being added.
        if (supportFragmentManager.findFragmentByTag("DonationsFragment") == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, DonationsFragment(), "DonationsFragment")
                .commit()
        }

        // Marque le fund raising comme vu
        StateHelper(this).setFundraisingCampaignShown(true)
    }

    companion object
}
