/*
 * Event payload with one field, the changed content id under targetId, which is dropped if empty.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class ChangeTypeReportData(
        private val changeTypeContentId: String
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("targetId" to changeTypeContentId)
    }
}
