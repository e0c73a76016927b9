/*
 * Shows CommunityFragment inside the shared base layout, with the action bar's up button enabled.
 */
package net.garvotia.community.ui

import android.os.Bundle

import net.garvotia.R
import net.garvotia.core.ui.BaseActivity

class CommunityActivity : BaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)

        // The !! throws if the theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragmentTag = "CommunityFragment"
        // After recreation, the restored fragment is found by its tag, so a second copy is not
        // added.
        if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, CommunityFragment(), fragmentTag)
                .commit()
        }
    }

}
