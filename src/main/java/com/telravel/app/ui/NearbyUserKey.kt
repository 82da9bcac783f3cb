/*
 * Keys a NearbyUser by its userId prefixed with n, e.g. userId 42 gives "n42".
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyUser

private class NearbyUserKey : (NearbyUser) -> Any? {
    override fun invoke(u: NearbyUser): String {
        return "n${u.userId}"
    }
}
