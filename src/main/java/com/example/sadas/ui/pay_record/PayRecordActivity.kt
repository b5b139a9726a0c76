package com.example.sadas.ui.pay_record

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.entity.PayRecordInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick

class PayRecordActivity : BaseVmActivity<PayRecordViewModel>() {
    companion object {
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, PayRecordActivity::class.java))
            }
        }
    }

    private val adapter = object : SimpleBaseQuickAdapter<PayRecordInfo, BaseViewHolder>(R.layout.item_pay_record, ArrayList()) {
        override fun convert(holder: BaseViewHolder, item: PayRecordInfo) {
            holder.setText(R.id.tvPayGoodsName, item.resourceName)
                .setText(R.id.tvPayTimeText, item.updateTime)
                .setText(R.id.tvPayAmount, getString(R.string.how_much_money_text, item.amount))
        }
    }.apply {
        setOnLoadMoreListener {
            mViewModel.fetchPayRecordMorePageData()
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        findViewById<RecyclerView>(R.id.rvPayRecordList).adapter = adapter
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
    }

    override fun initObserver() {
        mViewModel.loadMoreStatus.observe(this) { adapter.setLoadMoreStatus(it) }
        mViewModel.payRecordFirstPageData.observe(this) { adapter.setList(it) }
        mViewModel.payRecordMorePageData.observe(this) { adapter.addData(it) }
    }

    override fun initData() {
        mViewModel.fetchPayRecordFirstPageData()
    }

    override fun providePageStateContainer(): View = findViewById<RecyclerView>(R.id.rvPayRecordList)

    override fun pageStateErrorRetryAction() {
        mViewModel.fetchPayRecordFirstPageData()
    }

    override fun layoutRes(): Int = R.layout.activity_pay_record

    override fun viewModelClass(): Class<PayRecordViewModel> = PayRecordViewModel::class.java
}
