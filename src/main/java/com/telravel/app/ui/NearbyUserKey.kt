/*
 * Keys a NearbyUser by its userId prefixed with n, e.g. userId 42 gives "n42".
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyUser

internal class NearbyUserKey : (NearbyUser) -> Any? {
    override fun invoke(u: NearbyUser): String {
        return "n${u.userId}"
    }
}

/** Keys a far user by its userId prefixed with f, so userId 42 gives f42. */
internal fun NearbyUser.nearbyFarKey(): String = "f$userId"
