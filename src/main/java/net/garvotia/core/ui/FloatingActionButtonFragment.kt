/*
 * Contract for a fragment that is handed a FloatingActionButton to configure.
 */
package net.garvotia.core.ui

import com.google.android.material.floatingactionbutton.FloatingActionButton

interface FloatingActionButtonFragment {
	fun setFab(fab: FloatingActionButton)
}
