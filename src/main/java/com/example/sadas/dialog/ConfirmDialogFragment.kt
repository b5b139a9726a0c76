/*
 * Shows a confirmation dialog whose title, body text, two button labels, touch-outside behaviour
 * and click callbacks all come from one ConfirmDialogConfig handed in through newInstance. The
 * config is read in onCreateDialog for the cancel setting, in initView for the texts, and in
 * initListener for the callbacks. Each button runs its callback first and then closes the dialog.
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_confirm.*

class ConfirmDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        /**
         * Build instances through this factory and then call show(manager), since the config is
         * assigned only here.
         */
        fun newInstance(dialogConfig: ConfirmDialogConfig): ConfirmDialogFragment {
            val fragment = ConfirmDialogFragment()
            fragment.dialogConfig = dialogConfig
            return fragment
        }
    }

    // Set only by newInstance and not stored in arguments (its listeners cannot be saved), so an
    // instance the system recreates has an empty config and closes itself in onCreate.
    private var dialogConfig = ConfirmDialogConfig("", "", "", "", true)

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun layoutRes(): Int = R.layout.dialog_confirm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(dialogConfig.canceledOnTouchOutside)
        return dialog
    }

    override fun initView() {
        tvTitle.text = dialogConfig.title
        tvContent.text = dialogConfig.content
        // Only a supplied direction overrides the layout's text direction, and gravity is then
        // cleared so that direction alone decides alignment.
        if (dialogConfig.contentDirection != -10086) {//-10086是default
            tvContent.textDirection = dialogConfig.contentDirection
            tvContent.gravity = Gravity.NO_GRAVITY
        }
        tvNegative.text = dialogConfig.negativeText
        tvPositive.text = dialogConfig.positiveText
    }

    override fun initListener() {
        tvNegative.singleClick {
            // The callback runs before dismiss, so it still executes while the fragment is
            // attached.
            dialogConfig.onNegativeClickListener?.invoke()
            dismiss()
        }

        tvPositive.singleClick {
            dialogConfig.onPositiveClickListener?.invoke()
            dismiss()
        }
    }

    fun show(manager: FragmentManager) {
        // A fixed tag is used, so every confirm dialog shares one tag in the manager.
        super.show(manager, "ConfirmDialogFragment")
    }
}
