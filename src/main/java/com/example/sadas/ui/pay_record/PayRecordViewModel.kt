/*
 * Feeds the paged list base with payment records: fetchPage loads one page by its index from the
 * server, and map turns each API record into a PayRecordInfo.
 */
package com.example.sadas.ui.pay_record

import com.example.sadas.api.domain.PayRecordApiData
import com.example.sadas.base.PagedListViewModel
import com.example.sadas.entity.PayRecordInfo
import com.example.sadas.utils.mapper

class PayRecordViewModel : PagedListViewModel<PayRecordApiData, PayRecordInfo>() {

    override suspend fun fetchPage(pageIndex: Int) = apiService.getUserPayRecordList(pageIndex).apiData()

    override fun map(record: PayRecordApiData) = record.mapper()
}
