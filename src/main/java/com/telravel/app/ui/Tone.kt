package com.telravel.app.ui

// Semantic tone.
internal enum class Tone { Good, Warn, Bad }
