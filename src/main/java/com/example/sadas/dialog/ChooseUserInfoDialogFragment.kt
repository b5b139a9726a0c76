/*
 * Shows a one-time dialog where the user picks a gender and one of five age brackets, then uploads
 * the choice and hands control to the next item in a display order. checkDisplay reads a stored
 * flag: if it is set, it calls operator.next() at once; otherwise it shows the dialog on the main
 * activity's fragment manager. initData sets that flag, so a later checkDisplay skips the dialog.
 * The selection lives only in each view's isSelected state. Every way of closing, whether save,
 * close or Back, ends in operator.next().
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.display_order.IDisplayOrder
import com.example.sadas.display_order.IDisplayOrderOperator
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.CHOOSE_USER_INFO_DISPLAY_KEY
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import kotlinx.android.synthetic.main.dialog_choose_user_info.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChooseUserInfoDialogFragment :
    BaseVmDialogFragment<BaseViewModel>(), IDisplayOrder {

    /**
     * Set through setDisplayOrderOperator; while it is null, each operator?.next() call does
     * nothing.
     */
    private var operator: IDisplayOrderOperator? = null

    override fun layoutRes(): Int = R.layout.dialog_choose_user_info

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        // Outside touches do not close it; the save and close buttons and Back still do.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun initData() {
        // The flag is stored when data initializes, not on save, so closing without saving still
        // counts as shown.
        putSpValue(CHOOSE_USER_INFO_DISPLAY_KEY, true)
    }

    override fun initListener() {
        listOf(ivMalePic, llMaleContainer).forEach { mView ->
            mView.singleClick {
                // Tapping the gender that is already selected returns early and skips the update.
                if (llMaleContainer.isSelected) return@singleClick
                llMaleContainer.isSelected = true
                llFemaleContainer.isSelected = false
                updateSaveBtnEnable()
            }
        }

        listOf(ivFemalePic, llFemaleContainer).forEach { mView ->
            mView.singleClick {
                if (llFemaleContainer.isSelected) return@singleClick
                llFemaleContainer.isSelected = true
                llMaleContainer.isSelected = false
                updateSaveBtnEnable()
            }
        }

        // Tapping an age view clears the others in updateAgeUI, so only one age view stays
        // selected.
        listOf(
            tvBelow18, tvBetween18And30, tvBetween31And40, tvBetween41And50, tvAbove50
        ).forEach { mView ->
            mView.singleClick {
                updateAgeUI(mView)
                updateSaveBtnEnable()
            }
        }

        tvSave.singleClick {
            // The empty string is used only when no age view is selected.
            val age = getSelectedAgeText() ?: ""
            // Male sends 1; female, or no gender at all, sends 0.
            val gender = if (llMaleContainer.isSelected) 1 else 0
            // The upload runs on its own coroutine, and dismiss happens at once without waiting
            // for it.
            fetchUploadChooseUserInfo(age, gender)
            dismiss()
        }

        ivClose.singleClick {
            dismiss()
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "ChooseUserInfoDialogFragment")
    }

    override fun checkDisplay() {
        val mShowed = getSpValue(CHOOSE_USER_INFO_DISPLAY_KEY, false)
        if (mShowed) {
            operator?.next()
        } else {
            val mFragmentManager =
                SadaActivityManager.mainActivity?.supportFragmentManager
                    ?: return
            show(mFragmentManager)
        }
    }

    override fun setDisplayOrderOperator(operator: IDisplayOrderOperator) {
        this.operator = operator
    }

    override fun dismiss() {
        super.dismiss()
        // Every dismiss, from save or from close, moves the order on.
        operator?.next()
    }

    /**
     * Back also closes it, without dismiss(), so the order moves on here too.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        operator?.next()
    }

    private fun updateAgeUI(beClickAgeView: View) {
        // A selected age cannot be cleared by tapping it again.
        if (beClickAgeView.isSelected) return
        listOf(
            tvBelow18, tvBetween18And30, tvBetween31And40, tvBetween41And50,
            tvAbove50
        ).forEach {
            it.isSelected = false
        }
        beClickAgeView.isSelected = true
    }

    private fun updateSaveBtnEnable() {
        // For example, with "18-30" selected but no gender chosen, save stays disabled.
        tvSave.isEnabled = !getSelectedAgeText().isNullOrEmpty() &&
                (llMaleContainer.isSelected || llFemaleContainer.isSelected)
    }

    private fun getSelectedAgeText(): String? {
        return listOf(
            tvBelow18, tvBetween18And30, tvBetween31And40, tvBetween41And50,
            tvAbove50
        ).firstOrNull {
            // Returns the text of the first selected age view, or null when none is selected.
            it.isSelected
        }?.text?.toString()
    }

    private fun fetchUploadChooseUserInfo(age: String, gender: Int) {
        GlobalScope.launch {
            // runCatching swallows any failure and discards the result, so the user never sees an
            // upload error.
            runCatching { RetrofitClient.API_SERVICE.uploadChooseUserInfo(age, gender) }
        }
    }

    companion object {
        fun newInstance() = ChooseUserInfoDialogFragment()
    }
}
