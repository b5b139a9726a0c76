/*
 * Turns a click inside a template into report fields for BaseReportData; unlike its sibling report
 * classes, its properties are public.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class TemplateReportData(
    val templateName: String,
    val clickContentId: String,
    val clickContentInTemplatePosition: String,
) : BaseReportData() {

    /**
     * The template name is sent as instanceName and the click position as position.
     */
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf(
            "targetId" to clickContentId,
            "instanceName" to templateName,
            "position" to clickContentInTemplatePosition,
        )
    }
}
