/*
 * Fragment that shows the delay traffic layout and adds no behaviour of its own.
 */
package net.garvotia.alerts.ui.post

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import net.garvotia.R

class DelayPostFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Passing false lets the fragment framework attach the returned view to the container.
        return inflater.inflate(R.layout.fragment_traffic_delay, container, false)
    }

}
