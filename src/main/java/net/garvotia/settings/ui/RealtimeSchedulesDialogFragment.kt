/*
 * Shows an informational dialog with the device's current time in a custom layout and a single OK
 * button that only closes it. The time is formatted with the user's 12 or 24 hour setting and read
 * once each time the dialog is created, so it does not tick while open.
 */
package net.garvotia.settings.ui

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date
import net.garvotia.R

class RealtimeSchedulesDialogFragment : AppCompatDialogFragment() {

    fun createView(): View {
        val inflater = LayoutInflater.from(requireContext())
        // Inflated with a null parent because the dialog supplies the container.
        return inflater.inflate(R.layout.dialog_schedule_realtime_settings, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view: View = createView()
        val itemTime = view.findViewById<TextView>(R.id.itemTime)
        setTime(itemTime)

        // Created but not shown; the DialogFragment shows it.
        val dialog: AlertDialog = MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.ui_scheduleRealtime_dialog_title)
            .setPositiveButton(android.R.string.ok, null)
            .setView(view)
            .create()

        return dialog
    }

    private fun setTime(view: TextView) {
        val formatter = DateFormat.getTimeFormat(view.context)
        val currentTime = formatter.format(Date())
        view.text = currentTime
    }

}
