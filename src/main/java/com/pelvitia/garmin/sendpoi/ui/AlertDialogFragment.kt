/*
 * Shows a non-cancelable alert dialog built from strings and a target id that the companion
 * factories store in the fragment arguments. The lazy properties read those arguments when
 * onCreateDialog first uses them, so an instance must come from newInstance or
 * newInstanceWithTitle. Pressing a button sends the target id and a result code (1 for positive, 2
 * for negative) through notifyListener, either to the target fragment or to the hosting activity.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class AlertDialogFragment : DialogFragment() {

    interface AlertListener {
        fun onAlertResult(target: Int, which: Int)
    }

    /**
     * Required arguments are read with !!, so a missing bundle, message or positive label throws
     * on first access, while title and negative label may be null.
     */
    private val target by lazy { arguments!!.getInt("TARGET") }

    private val title by lazy { arguments!!.getString("KEY_STRING_TITLE") }

    private val description by lazy { arguments!!.getString("KEY_STRING_DESC")!! }

    private val positiveLabel by lazy { arguments!!.getString("BUTTON_POSITIVE")!! }

    private val negativeLabel by lazy { arguments!!.getString("BUTTON_NEGATIVE") }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        // Back presses and outside touches will not close the dialog, so it closes only through
        // one of its buttons.
        isCancelable = false
        // A title row is added only when a title was passed, and newInstance never passes one.
        title?.let { builder.setTitle(it) }
        builder.setMessage(description)
        builder.setPositiveButton(positiveLabel) { _, _ ->
            notifyListener(
                target,
                1
            )
        }
        // Without a negative label the dialog has a single button, so result code 2 can never be
        // reported.
        negativeLabel?.let {
            builder.setNegativeButton(it) { _, _ ->
                notifyListener(
                    target,
                    2
                )
            }
        }
        return builder.create()
    }

    /**
     * When neither a target fragment nor a listening activity exists, the result is dropped
     * without error.
     */
    private fun notifyListener(
        target: Int,
        result: Int
    ) {
        // The target fragment is used when set, otherwise the hosting activity if it listens
        val listener: Any = targetFragment
            ?: activity?.takeIf { it is AlertListener }
            ?: return
        (listener as AlertListener).onAlertResult(target, result)
    }

    companion object {

        /**
         * Produces a message-only dialog with one button by passing null for the title and the
         * negative label.
         */
        fun newInstance(
            target: Int,
            message: String,
            textButtonPositive: String
        ): AlertDialogFragment {
            return newInstanceWithTitle(
                target,
                null,
                message,
                textButtonPositive,
                null
            )
        }

        fun newInstanceWithTitle(
            target: Int,
            title: String?,
            message: String,
            textButtonPositive: String,
            textButtonNegative: String?
        ): AlertDialogFragment {
            val fragment =
                AlertDialogFragment()

            // Keys must match those read by the lazy properties; null strings are stored as-is and
            // read back as null.
            val b = Bundle()
            b.putInt("TARGET", target)
            b.putString("KEY_STRING_TITLE", title)
            b.putString("KEY_STRING_DESC", message)
            b.putString("BUTTON_POSITIVE", textButtonPositive)
            b.putString("BUTTON_NEGATIVE", textButtonNegative)
            fragment.arguments = b
            return fragment
        }
    }
}
