/*
 * Bottom sheet with a feedback row and a cancel button. Tapping feedback runs the caller's
 * listener and then closes the sheet. Cancel only closes it. The window is made full width at the
 * bottom with a slide animation once the dialog starts.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_play_more_operate.*

/**
 * Bottom sheet of the play page's further actions; the feedback action is handed to the caller.
 */
class PlayMoreOperateDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): PlayMoreOperateDialogFragment = PlayMoreOperateDialogFragment()
    }

    private var onFeedbackClickListener: (() -> Unit)? = null

    fun setOnFeedbackClickListener(listener: () -> Unit) {
        onFeedbackClickListener = listener
    }

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.dialog_play_more_operate

    override fun initListener() {
        llFeedbackContainer.singleClick {
            // The listener runs before dismiss. If none was set, the tap just closes the sheet.
            onFeedbackClickListener?.invoke()
            dismiss()
        }
        tvCancel.singleClick {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Window layout is applied in onStart, when the dialog window exists.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.UpInOutDownAnimation)
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "PlayMoreOperateDialogFragment")
    }
}
