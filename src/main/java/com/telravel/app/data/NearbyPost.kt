/*
 * Pairs a post with a distance in kilometres for nearby listings.
 */
package com.telravel.app.data

data class NearbyPost(val post: Post, val distanceKm: Double)
