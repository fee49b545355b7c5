/*
 * Shows a non-cancelable list dialog of Connect IQ device friendly names taken from a parcelable
 * list stored in the arguments by newInstance. Tapping a row sends the matching IQDevice to the
 * target fragment or to a hosting activity that implements ChooseDeviceListener.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.log.Logger
import com.garmin.android.connectiq.IQDevice
import com.pelvitia.garmin.sendpoi.R

class ChooseDeviceDialogFragment : DialogFragment() {

    interface ChooseDeviceListener {
        fun onDeviceChosen(device: IQDevice)
    }

    /**
     * One list serves both for the row labels and for the click lookup, which keeps the indices
     * aligned; missing arguments or a missing key throw.
     */
    private val devices by lazy {
        arguments!!.getParcelableArrayList<IQDevice>("KEY_ARRAY")!!
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Names follow the device order, so tapping the second row gives which = 1 and selects
        // devices[1].
        val deviceNames = ArrayList<CharSequence>()
        for (device in devices) {
            deviceNames.add(device.friendlyName)
        }
        val builder = AlertDialog.Builder(requireActivity())
        isCancelable = false
        builder.setTitle(R.string.choose_device)
        // The return@setItems exits only the click lambda, so with no listener the choice is not
        // reported.
        builder.setItems(deviceNames.toTypedArray()) { _, which ->
            Logger.Companion.logError(requireContext(), devices[which].friendlyName)
            // The target fragment is used when set, otherwise the hosting activity if it listens
            val listener: Any = targetFragment
                ?: activity?.takeIf { it is ChooseDeviceListener }
                ?: return@setItems
            (listener as ChooseDeviceListener).onDeviceChosen(devices[which])
        }
        return builder.create()
    }

    companion object {
        fun newInstance(
            devices: List<IQDevice>
        ): ChooseDeviceDialogFragment {
            val fragment =
                ChooseDeviceDialogFragment()

            val b = Bundle()
            // Copied into an ArrayList because Bundle stores parcelable lists only in that form.
            b.putParcelableArrayList("KEY_ARRAY", ArrayList(devices))
            fragment.arguments = b
            return fragment
        }
    }
}
