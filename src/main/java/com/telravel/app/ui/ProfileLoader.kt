/*
 * Fetches the profile summary into Compose state: the membership level and the sizes of the
 * gathering and registration lists.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.MembershipLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the three values in parallel; a failed request yields null for the level and -1 for the counts.
internal suspend fun CoroutineScope.loadProfile(
    api: ApiClient,
    level: MutableState<MembershipLevel?>,
    mineCount: MutableState<Int>,
    joinedCount: MutableState<Int>,
) {
    // All three requests start before any await, so the total wait is about that of the slowest
    // one.
    val levelDeferred = async { runCatching { api.myLevel() }.getOrNull() }
    val mineDeferred = async { runCatching { api.myGatherings().size }.getOrNull() }
    val joinedDeferred = async { runCatching { api.myRegistrations().size }.getOrNull() }
    // Each state is written as soon as its own result arrives, so the level can update while the
    // counts are still pending.
    level.value = levelDeferred.await()
    // -1 keeps a failure distinct from a real empty list, which gives 0.
    mineCount.value = mineDeferred.await() ?: -1
    joinedCount.value = joinedDeferred.await() ?: -1
}
