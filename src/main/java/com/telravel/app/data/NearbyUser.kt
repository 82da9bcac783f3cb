/*
 * Describes a nearby user with distance, city and an out-of-range flag.
 */
package com.telravel.app.data

data class NearbyUser(
    val userId: Long,
    val nickname: String,
    val avatar: String,
    val distanceKm: Double,
    val city: String,
    val outOfRange: Boolean,
    val updatedAt: String,
)
