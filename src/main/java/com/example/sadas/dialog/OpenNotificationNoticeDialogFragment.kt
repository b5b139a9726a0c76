/*
 * Asks the user to turn notifications on, as one step in a display order driven by an
 * IDisplayOrderOperator. checkDisplay either passes straight to the next step when notifications
 * are already enabled or shows the dialog on the main activity's support fragment manager. Closing
 * the dialog, whether through either button (both call dismiss) or through cancel, calls
 * operator.next() so the order moves on. setDisplayOrderOperator must be called before
 * checkDisplay for any of these hand-offs to reach the operator.
 */
package com.example.sadas.dialog

import android.content.DialogInterface
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.display_order.IDisplayOrder
import com.example.sadas.display_order.IDisplayOrderOperator
import com.example.sadas.ext.areNotificationsEnabled
import com.example.sadas.ext.getDrawableCompat
import com.example.sadas.ext.openNotificationSettingPage
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

class OpenNotificationNoticeDialogFragment :BaseVmDialogFragment<BaseViewModel>(),
    IDisplayOrder{

    /**
     * Stays null until setDisplayOrderOperator is called; while null, every operator?.next() here
     * does nothing and the order is not advanced by this dialog.
     */
    private var operator: IDisplayOrderOperator?=null

    companion object {

        fun newInstance(): OpenNotificationNoticeDialogFragment {
            return OpenNotificationNoticeDialogFragment()
        }
    }

    override fun layoutRes(): Int {
        return R.layout.dialog_open_notification_notice
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initView() {
        val ivTopBg=requireView().findViewById<ImageView>(R.id.ivTopBg);
        val mDrawable= context.getDrawableCompat(R.drawable.bg_open_notification)
        val imageOptions= ImageOptions()
        // Only the top two corners are rounded, by 15dp converted to pixels, so the image fits the
        // top edge of the dialog.
        imageOptions.topLeftRadius=15f.dpToPx();
        imageOptions.topRightRadius=15f.dpToPx()
        ivTopBg.loadImage(mDrawable,imageOptions)
    }

    override fun initListener() {
       val tvRefuse=requireView().findViewById<SadaTextView>(R.id.tvRefuse);
        tvRefuse.singleClick {
            dismiss()
        }

        val tvGotoOpen=requireView().findViewById<SadaTextView>(R.id.tvGotoOpen);
        // Opens the system settings and then goes through the overridden dismiss, so the order
        // advances even though the user has not yet enabled anything.
        tvGotoOpen.singleClick {
            context?.openNotificationSettingPage()
            dismiss()
        }
    }

    fun show(manager: FragmentManager){
        super.show(manager,"OpenNotificationNoticeDialogFragment")
    }

    override fun checkDisplay() {
        // With no main activity the method returns without showing the dialog or calling next, so
        // the order waits here.
        val activity= SadaActivityManager.mainActivity?:return
        if(activity.areNotificationsEnabled()){
            operator?.next()
        }else{
            val fragmentManager= activity.supportFragmentManager
            show(fragmentManager)
        }
    }

    override fun setDisplayOrderOperator(operator: IDisplayOrderOperator) {
        this.operator=operator
    }

    /**
     * The parent dismiss runs first, then the next item in the order gets control.
     */
    override fun dismiss() {
        super.dismiss()
        operator?.next()
    }

    /**
     * Back or a touch outside closes it without dismiss(), so the order moves on here too.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        operator?.next()
    }
}
