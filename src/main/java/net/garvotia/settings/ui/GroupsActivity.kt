/*
 * Hosts GroupsFragment inside the shared activity_base layout, with an up arrow that finishes the
 * activity. The fragment is placed only when none with its tag exists, so after recreation the
 * restored instance is kept rather than a second one stacked. createWithAdd builds the launch
 * intent with EXTRA_WITH_ADD set to true.
 */
package net.garvotia.settings.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity

class GroupsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)
        // Throws if the theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragment =
            supportFragmentManager.findFragmentByTag("GroupsFragment")
        if (fragment == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragmentContentFrame,
                    GroupsFragment(),
                    "GroupsFragment"
                )
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After finishing, the call still reaches super and its result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_WITH_ADD = "GroupsActivity.EXTRA_WITH_ADD"

        fun createWithAdd(context: Context): Intent {
            return Intent(context, GroupsActivity::class.java).apply {
                putExtra(EXTRA_WITH_ADD, true)
            }
        }
    }
}
