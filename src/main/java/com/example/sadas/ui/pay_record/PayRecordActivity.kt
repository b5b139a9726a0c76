/*
 * Shows the user's payment records as a paged list. The paged base class drives loading through
 * PayRecordViewModel. This class names the list view, the row layout and the screen layout, and
 * fills each row from a PayRecordInfo.
 */
package com.example.sadas.ui.pay_record

import android.content.Context
import android.content.Intent
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.PagedListActivity
import com.example.sadas.entity.PayRecordInfo

class PayRecordActivity : PagedListActivity<PayRecordInfo, PayRecordViewModel>() {
    companion object {
        /**
         * A null context starts nothing.
         */
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, PayRecordActivity::class.java))
            }
        }
    }

    override val listId: Int = R.id.rvPayRecordList

    override val itemLayoutRes: Int = R.layout.item_pay_record

    override fun convert(holder: BaseViewHolder, item: PayRecordInfo) {
        // Each row shows the name, the update time and the amount formatted into the
        // how_much_money_text string.
        holder.setText(R.id.tvPayGoodsName, item.resourceName)
            .setText(R.id.tvPayTimeText, item.updateTime)
            .setText(R.id.tvPayAmount, getString(R.string.how_much_money_text, item.amount))
    }

    override fun layoutRes(): Int = R.layout.activity_pay_record

    override fun viewModelClass(): Class<PayRecordViewModel> = PayRecordViewModel::class.java
}
