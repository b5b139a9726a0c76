/*
 * Three-button bottom sheet. Each WeChat row runs its own caller-supplied listener and then
 * dismisses. Cancel only dismisses.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_share.*

/**
 * Bottom sheet that picks where to share: a WeChat friend or the WeChat moments. The caller does
 * the sharing in the matching listener; the sheet closes after either choice.
 */
class ShareDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): ShareDialogFragment = ShareDialogFragment()
    }

    private var onClickShareToFriend: (() -> Unit)? = null

    private var onClickShareToFriendCircle: (() -> Unit)? = null

    fun setOnClickShareToFriend(listener: () -> Unit) {
        onClickShareToFriend = listener
    }

    fun setOnClickShareToFriendCircle(listener: () -> Unit) {
        onClickShareToFriendCircle = listener
    }

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.dialog_share

    override fun initListener() {
        llShareToWechatFriend.singleClick {
            // The listener runs before the sheet closes. When unset, the tap just closes the
            // sheet.
            onClickShareToFriend?.invoke()
            dismiss()
        }
        llShareToWechatFriendCircle.singleClick {
            onClickShareToFriendCircle?.invoke()
            dismiss()
        }
        // Cancel calls neither share listener.
        tvCancel.singleClick {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, when the dialog window exists: full width, wrapped height, bottom
        // gravity, slide animation.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.UpInOutDownAnimation)
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "ShareDialogFragment")
    }
}
