package com.telravel.app.data

/** 一句话解析出的局草稿：能认出的字段、缺的字段、替用户做的假设、下一个该问的问题。 */
data class IntakeDraft(
    val title: String,
    val category: String,
    val city: String,
    val location: String,
    val startTime: String,
    val maxParticipants: Int,
    val description: String,
    val missingFields: List<String>,
    val assumptions: List<String>,
    val nextQuestion: String,
    val ready: Boolean,
)
