/*
 * Builds a modal progress dialog in code rather than from a layout: a horizontal LinearLayout with
 * a spinning ProgressBar beside the sending text, set into an AlertDialog with no buttons. Since
 * there is no button and isCancelable is false, the dialog stays up until the host dismisses the
 * fragment.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelvitia.garmin.sendpoi.R

/**
 * Shown while a POI is sent. It is dismissed by its host once the send ends; back and outside
 * touches do not close it.
 */
class WaitDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = LinearLayout(requireActivity())
        content.gravity = Gravity.CENTER_VERTICAL
        // These paddings are raw pixels, so they are the same 48 pixels at every screen density.
        content.setPadding(48, 48, 48, 48)
        content.addView(ProgressBar(requireActivity()))
        content.addView(TextView(requireActivity()).apply {
            setText(R.string.sending)
            setPadding(48, 0, 0, 0)
        })

        // Back and outside touches do not close it.
        isCancelable = false
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setView(content)
        return builder.create()
    }

    companion object {
        fun newInstance(): WaitDialogFragment {
            return WaitDialogFragment()
        }
    }
}
