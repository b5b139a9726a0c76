/*
 * Bottom sheet dialog for choosing a time span with two number pickers, hours 0 to 23 and minutes
 * 0 to 59. Confirm adds them up to a total in minutes and passes it to the listener set by
 * setOnChooseTimeToOff, unless the total is zero. Both buttons close the sheet.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_custom_time_off.*

/**
 * Picks a sleep timer of hours and minutes; the total in minutes goes to the caller.
 */
class CustomTimeOffDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): CustomTimeOffDialogFragment = CustomTimeOffDialogFragment()
    }

    private var onChooseTimeToOff: ((Int) -> Unit)? = null

    fun setOnChooseTimeToOff(listener: (Int) -> Unit) {
        onChooseTimeToOff = listener
    }

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.dialog_custom_time_off

    // Each read looks the picker up in the inflated view, so both getters work only once the view
    // exists, that is from initView on.
    private val hourPicker get() = requireView().findViewById<NumberPicker>(R.id.np_datetime_hour)

    private val minutePicker get() = requireView().findViewById<NumberPicker>(R.id.np_datetime_minute)

    override fun initView() {
        hourPicker.minValue = 0
        hourPicker.maxValue = 23
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
    }

    override fun initListener() {
        tvCancel.singleClick {
            dismiss()
        }
        tvConfirm.singleClick {
            // A time of 0 sets no timer.
            val minute = hourPicker.value * 60 + minutePicker.value
            // Example: 1 hour and 30 minutes gives 1 * 60 + 30 = 90. With both pickers at 0 the
            // total is 0, so the listener is skipped and the sheet only closes.
            if (minute > 0) {
                onChooseTimeToOff?.invoke(minute)
            }
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Width, bottom gravity and slide animation are set in onStart, when the dialog window
        // exists.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.UpInOutDownAnimation)
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "CustomTimeOffDialogFragment")
    }
}
