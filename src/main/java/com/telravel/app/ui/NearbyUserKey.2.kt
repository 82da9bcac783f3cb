/*
 * Prefixes userId with f to form a key, so userId 42 gives f42.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyUser

internal fun NearbyUser.nearbyFarKey(): String = "f$userId"
