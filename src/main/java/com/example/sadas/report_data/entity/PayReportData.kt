/*
 * Carries the ids of a pay request and turns them into report fields for BaseReportData through
 * customDataMap.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class PayReportData(
    private val fromWhereRequestPay: String,
    private val fromSourceIdRequestPay: String,
    private val payProductId: String,
    private val sadaOrderId: String
) : BaseReportData() {

    /**
     * The product id is sent under nameId and the source id under source, so keys differ from
     * property names.
     */
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf(
            "where" to fromWhereRequestPay,
            "source" to fromSourceIdRequestPay,
            "nameId" to payProductId,
            "sadaOrderId" to sadaOrderId
        )
    }
}
