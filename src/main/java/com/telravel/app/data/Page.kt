/*
 * Generic page of results: items plus a total count.
 */
package com.telravel.app.data

data class Page<T>(
    val list: List<T>,
    val total: Int,
)
