/*
 * A button that implements Checkable: it holds a checked flag, sets white or black text to match,
 * and adds state_checked to its drawable state so state-list drawables can react. A click runs
 * performClick, then toggle, setChecked and applyChecked, which updates the color and drawable
 * state and notifies the registered listener. The flag is kept across view state save and restore
 * by wrapping the superclass state in SavedState.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

class CheckableButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs), Checkable {

    /**
     * Starts unchecked, and the text color is only set by the first real change.
     */
    private var checked = false
    private val checkedStateSet = intArrayOf(android.R.attr.state_checked)
    private var checkedChangeListener: OnCheckedChangeListener? = null

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: CheckableButton)
    }

    init {
        isClickable = true
    }


    /**
     * Unlike setChecked, this lets the caller pick the listener to notify, or null for none. It
     * does nothing when the state is unchanged. For example, applyChecked(true, l) on an unchecked
     * button sets white text and notifies l once, and a second identical call does nothing.
     */
    fun applyChecked(checked: Boolean, listener: OnCheckedChangeListener?) {
        if (this.checked != checked) {
            this.checked = checked
            setTextColor(
                if (checked) {
                    ContextCompat.getColor(context, android.R.color.white)
                } else {
                    ContextCompat.getColor(context, android.R.color.black)
                }
            )
            // The flag is assigned first because this refresh calls onCreateDrawableState, which
            // reads isChecked.
            refreshDrawableState()
            listener?.onCheckedChanged(this)
            invalidate()
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so mergeDrawableStates has room for state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // State not produced by this class goes straight to the superclass.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        // The restore goes through setChecked, so the color changes and the listener fires if the
        // restored value differs.
        isChecked = state.checked
        requestLayout()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // The flag is saved only when the superclass returns a state to wrap.
        val savedState = superState?.let {
            SavedState(it).apply {
                checked = isChecked
            }
        }
        return savedState
    }

    override fun performClick(): Boolean {
        // Toggling before super.performClick lets click listeners see the new checked state.
        toggle()
        return super.performClick()
    }

    override fun setChecked(checked: Boolean) {
        applyChecked(checked, checkedChangeListener)
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.checkedChangeListener = onCheckedChangeListener
    }

    override fun toggle() {
        isChecked = !checked
    }

    /**
     * The checked flag is written after the superclass state, and the parcel constructor must read
     * it back in that same order.
     */
    private class SavedState : View.BaseSavedState {

        var checked: Boolean = false

        override fun describeContents(): Int {
            return 0
        }

        constructor(source: Parcelable) : super(source)

        private constructor(parcel: Parcel) : super(parcel) {
            checked = parcel.readValue(SavedState::class.java.classLoader) as Boolean
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeValue(checked)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState = SavedState(parcel)
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }
}
