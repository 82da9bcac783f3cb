/*
 * Holds a user's membership tier, point standing and the perks that tier grants.
 */
package com.telravel.app.data

data class MembershipLevel(
    val level: Int,
    val levelName: String,
    val levelDesc: String,
    val badgeColor: String,
    val currentPoints: Int,
    val totalPoints: Int,
    val discountRate: Double,
    val matchBoost: Double,
    val dailyLikeBonus: Int,
    val minPoints: Int,
)
