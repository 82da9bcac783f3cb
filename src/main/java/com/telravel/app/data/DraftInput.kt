package com.telravel.app.data

/** 草稿的用户输入。 */
data class DraftInput(
    val title: String,
    val city: String,
    val category: String,
    val location: String,
    val description: String,
    val date: String,
    val time: String,
    val maxParticipants: Int
)
