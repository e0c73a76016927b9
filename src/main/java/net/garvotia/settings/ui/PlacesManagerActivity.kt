/*
 * Hosts PlacesManagerFragment in activity_base with the up arrow enabled. The tag lookup adds the
 * fragment only on first creation, because the fragment manager restores it after a configuration
 * change.
 */
package net.garvotia.settings.ui

import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity

class PlacesManagerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragment =
            supportFragmentManager.findFragmentByTag("PlacesManagerFragment")
        if (fragment == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragmentContentFrame,
                    PlacesManagerFragment(),
                    "PlacesManagerFragment"
                )
                .commit()
        }
    }

    companion object
}
