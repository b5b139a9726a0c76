/*
 * Each row compares its option with PlayManager.timeOffMinute to mark the current choice. A tap
 * passes the minutes to onChooseTimeToOff, or calls the custom listener for -1, and then closes
 * the sheet. The stop-at-end switch reads and writes the STOP_WHEN_PLAY_END_KEY value, the two
 * play order rows set PlayManager's repeat mode, and the remaining time follows PlayManager's
 * LiveData while the view exists.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.utils.MillisecondCalculator
import com.example.sadas.utils.STOP_WHEN_PLAY_END_KEY
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.lzx.starrysky.control.RepeatMode
import kotlinx.android.synthetic.main.dialog_choose_time_off.*
import kotlinx.android.synthetic.main.item_choose_time_off.view.*

/**
 * Sleep timer sheet: preset minutes, off (-2) or a custom time (-1, handed to the caller), the
 * remaining time of a running timer, whether to finish the current episode first, and the play
 * order.
 */
class ChooseTimeOffDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        // The options in PlayManager.timeOffMinute's terms: -2 is off, -1 is a custom time.
        private val TIME_OFF_OPTIONS = listOf(-2, 15, 30, 60, 90, -1)

        fun newInstance(): ChooseTimeOffDialogFragment = ChooseTimeOffDialogFragment()
    }

    // Called for the -1 row in place of onChooseTimeToOff; if left null, that tap only closes the
    // sheet.
    private var onCustomTimeOffClickListener: (() -> Unit)? = null

    // Receives -2 or a preset minute count; if left null, a tap only closes the sheet.
    private var onChooseTimeToOff: ((Int) -> Unit)? = null

    // One instance is reused for every remaining-time update by resetting its millisecond value.
    private val millisecondCalculator = MillisecondCalculator(true)

    fun setOnCustomTimeOffClickListener(listener: () -> Unit) {
        onCustomTimeOffClickListener = listener
    }

    fun setOnChooseTimeToOff(listener: (Int) -> Unit) {
        onChooseTimeToOff = listener
    }

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.dialog_choose_time_off

    override fun initView() {
        rvTimingOption.adapter = object : BaseQuickAdapter<Int, BaseViewHolder>(
            R.layout.item_choose_time_off,
            TIME_OFF_OPTIONS.toMutableList()
        ) {
            override fun convert(holder: BaseViewHolder, item: Int) {
                holder.itemView.apply {
                    // Preset rows format how_much_minutes_text with the count, so option 30 fills
                    // in 30.
                    tvText.text = when (item) {
                        -2 -> getString(R.string.not_limit_text)
                        -1 -> getString(R.string.custom_text)
                        else -> String.format(getString(R.string.how_much_minutes_text), item)
                    }
                    // Decided when the row binds, so a timer change made while the sheet is open
                    // shows only after the rows bind again.
                    tvText.isSelected = item == PlayManager.timeOffMinute
                    ivChecked.visibility = if (tvText.isSelected) View.VISIBLE else View.INVISIBLE
                    // The whole row is the click target, and the sheet closes after either
                    // callback.
                    singleClick {
                        if (item == -1) {
                            onCustomTimeOffClickListener?.invoke()
                        } else {
                            onChooseTimeToOff?.invoke(item)
                        }
                        dismiss()
                    }
                }
            }
        }
        // On by default when nothing has been stored yet.
        sbStopWhenEndConfig.isChecked = getSpValue(STOP_WHEN_PLAY_END_KEY, true)
        updateRepeatModeUI()
    }

    override fun initListener() {
        sbStopWhenEndConfig.setOnCheckedChangeListener { _, isChecked ->
            putSpValue(STOP_WHEN_PLAY_END_KEY, isChecked)
        }
        llPlayBySequenceContainer.singleClick {
            PlayManager.setRepeatMode(RepeatMode.REPEAT_MODE_NONE, false)
            // The icons are reread from PlayManager.currentRepeatMode rather than set from the
            // tapped row, so they show the mode PlayManager actually holds.
            updateRepeatModeUI()
        }
        llPlaySingleLoopContainer.singleClick {
            PlayManager.setRepeatMode(RepeatMode.REPEAT_MODE_ONE, true)
            updateRepeatModeUI()
        }
        tvCancel.singleClick {
            dismiss()
        }
    }

    override fun initObserver() {
        // Only a running timer has a remaining time above 0; an ended (-1) or cancelled (0) one
        // shows nothing.
        PlayManager.getTimeOffRemainTime().observe(viewLifecycleOwner) { remainTime ->
            tvRemainTimeText.text = if (remainTime > 0) {
                millisecondCalculator.millisecond = remainTime
                "${millisecondCalculator.hourText}:${millisecondCalculator.minuteText}:${millisecondCalculator.secondText}"
            } else {
                ""
            }
        }
    }

    private fun updateRepeatModeUI() {
        ivPlaySingleLoop.isSelected = PlayManager.currentRepeatMode == RepeatMode.REPEAT_MODE_ONE
        // Exactly one icon is selected, and every mode other than single loop shows as sequence.
        ivPlayBySequence.isSelected = !ivPlaySingleLoop.isSelected
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Done in onStart, once the dialog window exists: the sheet is full width, anchored to
            // the bottom, and uses the UpInOutDownAnimation style.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.UpInOutDownAnimation)
        }
    }

    fun show(manager: FragmentManager) {
        // A fixed tag, so the fragment manager can find a shown sheet by it.
        super.show(manager, "ChooseTimeOffDialogFragment")
    }
}
