package com.telravel.app.ui

// Semantic tone.
private enum class Tone { Good, Warn, Bad }
