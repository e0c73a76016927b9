/*
 * Base activity that puts a subclass-supplied content view inside a shared bottom-sheet layout,
 * optionally sets a title, and closes the screen when the area outside the sheet is tapped.
 */
package net.garvotia.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.garvotia.R

abstract class BottomSheetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_sheet)

        val wigetFrame = findViewById<ViewGroup>(android.R.id.widget_frame)
        val titleView = findViewById<TextView>(android.R.id.title)

        wigetFrame.addView(onCreateContentView(layoutInflater, wigetFrame))

        getTitleResId()?.let {
            titleView.setText(it)
        }

        findViewById<View>(R.id.touch_outside).setOnClickListener { finish() }
    }

    open fun getTitleResId(): Int? = null

    /**
     * The returned view is added to container by onCreate, so it must not already have a parent.
     * Inflate it with attachToRoot set to false.
     */
    abstract fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup,
    ): View
}
