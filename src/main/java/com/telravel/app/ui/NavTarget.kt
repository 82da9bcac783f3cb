/*
 * Enumerates two navigation targets: a post and a gathering.
 */
package com.telravel.app.ui

internal enum class NavTarget { Post, Gathering }
