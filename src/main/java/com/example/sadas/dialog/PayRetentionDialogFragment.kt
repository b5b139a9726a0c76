/*
 * Shows a retention dialog with up to three poster images and a choice between continuing to pay
 * and leaving. newInstance stores an optional poster list and active VIP type in the arguments.
 * initData passes them to PayRetentionViewModel, and initObserver draws the LiveData list it
 * publishes into three fixed image views. Continue-pay runs onContinuePayClickListener before
 * dismissing, while the refuse and close buttons only dismiss.
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import androidx.core.view.isInvisible
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.getDrawableCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

class PayRetentionDialogFragment :BaseVmDialogFragment<PayRetentionViewModel>() {

    companion object {
        private const val POSTER_LIST_KEY="poster_list_key"
        private const val ACTIVE_VIP_TYPE_KEY="active_vip_type_key"

        //需要传递活动VIP类型，用以判断用具体的类型请求banner
        fun newInstance(posterList : ArrayList<String>?=null,activeVipType:String?=null): PayRetentionDialogFragment {
            return PayRetentionDialogFragment().apply {
                val bundle= Bundle()
                bundle.putStringArrayList(POSTER_LIST_KEY,posterList)
                bundle.putString(ACTIVE_VIP_TYPE_KEY,activeVipType)
                arguments=bundle
            }
        }
    }

    /**
     * Set by the caller; it is invoked only by the continue-pay button, and before dismiss.
     */
    var onContinuePayClickListener:(()->Unit)?=null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Cancelling is switched off on both the fragment and the dialog it builds, and outside
        // touches are ignored, so back presses and taps outside do nothing. Only the click
        // handlers in initListener close it.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(false);
            setCanceledOnTouchOutside(false)
        }
    }

    override fun layoutRes(): Int {
        return R.layout.dialog_pay_retention
    }

    override fun viewModelClass(): Class<PayRetentionViewModel> {
        return PayRetentionViewModel::class.java
    }

    override fun initView() {
        val ivBg=requireView().findViewById<ImageView>(R.id.ivBg);
        val mDrawable= context.getDrawableCompat(R.drawable.bg_pay_retention)
        val imageOptions= ImageOptions()
        imageOptions.topLeftRadius=15f.dpToPx();
        imageOptions.topRightRadius=15f.dpToPx()
        ivBg.loadImage(mDrawable,imageOptions)
    }

    override fun initData() {
        // When arguments are absent, both values are null, so the view model takes its network
        // path with the non-"soundBook" branch.
        mViewModel.fetchPayRetentionPosterList(
            arguments?.getStringArrayList(POSTER_LIST_KEY),
            arguments?.getString(ACTIVE_VIP_TYPE_KEY)
        )
    }

    override fun initListener() {
        val tvRefuse=requireView().findViewById<SadaTextView>(R.id.tvRefuse);
        tvRefuse.singleClick {
            dismiss()
        }

        val tvContinuePay=requireView().findViewById<SadaTextView>(R.id.tvContinuePay);
        tvContinuePay.singleClick {
            onContinuePayClickListener?.invoke()
            dismiss()
        }

        val ivClose=requireView().findViewById<ImageView>(R.id.ivClose);
        ivClose.singleClick {
            dismiss()
        }
    }

    override fun initObserver() {
        mViewModel.payRetentionPosterList.observe(this) { posterList ->
            val imageViewList= arrayOf(
                requireView().findViewById<ImageView>(R.id.ivMediaImage1),
                requireView().findViewById<ImageView>(R.id.ivMediaImage2),
                requireView().findViewById<ImageView>(R.id.ivMediaImage3)
            )

            // Slots are filled by index, and a missing entry reads as null. For example, a
            // two-poster list hides the third view, and an empty string also hides its slot.
            // isInvisible keeps the layout space, and loadImage is still called with the null or
            // empty value.
            repeat(imageViewList.size){ index->
                val poster=posterList.getOrNull(index)
                imageViewList[index].apply {
                    isInvisible=poster.isNullOrEmpty()
                    // 8dp is converted to pixels and truncated to Int for the corner radius.
                    loadImage(poster, ImageOptions().apply { cornersRadius=8f.dpToPx().toInt() })
                }
            }
        }
    }

    fun show(manager: FragmentManager){
        super.show(manager,"PayRetentionDialogFragment")
    }

}
