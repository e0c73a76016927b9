/*
 * Shows a sequence of status messages while the view is visible. Setting visibility to VISIBLE
 * restarts a timer that posts the next string from the longProgressStrings array to the text view,
 * first after 3 seconds and then every 4 seconds. Any other visibility, or detaching from the
 * window, cancels the timer. Once the array runs out, the last message stays shown.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import net.garvotia.R
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class LongProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var timer = Timer()
    private var currentStringIndex = 0
    private val stringArray: Array<String>
    private val textView: TextView

    init {
        inflate(context, R.layout.view_long_progress, this)
        orientation = VERTICAL

        textView = findViewById<View>(android.R.id.text1) as TextView

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LongProgressView, 0, 0)
        val resources = typedArray.resources
        stringArray = resources.getStringArray(typedArray.getResourceId(R.styleable.LongProgressView_longProgressStrings, 0))
        typedArray.recycle()
    }

    private fun start() {
        currentStringIndex = 0
        textView.text = ""

        val task: TimerTask = object : TimerTask() {
            override fun run() {
                bindNewText()
            }
        }

        // A new Timer is made on each start because a cancelled Timer cannot schedule further
        // tasks.
        timer = Timer()
        val scheduleDelay = TimeUnit.SECONDS.toMillis(3)
        val schedulePeriod = TimeUnit.SECONDS.toMillis(4)
        timer.scheduleAtFixedRate(task, scheduleDelay, schedulePeriod)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            reset()
        } else {
            stop()
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private fun reset() {
        stop()
        start()
    }

    private fun stop() {
        timer.cancel()
        timer.purge()
    }

    private fun bindNewText() {
        // Timer tasks run on a background thread, so the text change and the index increment are
        // posted to the UI thread. With three strings, the ticks at 3 s, 7 s and 11 s show items
        // 0, 1 and 2, and every later tick shows item 2 again.
        textView.post {
            textView.text = if (currentStringIndex >= 0 && currentStringIndex <= stringArray.lastIndex) {
                stringArray[currentStringIndex]
            } else {
                stringArray.last()
            }
            currentStringIndex++
        }
    }
}
