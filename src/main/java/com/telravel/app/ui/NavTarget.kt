/*
 * Enumerates two navigation targets: a post and a gathering.
 */
package com.telravel.app.ui

/**
 * The two detail screens a notification can open, as chosen by navTarget from relatedType.
 */
internal enum class NavTarget { Post, Gathering }
