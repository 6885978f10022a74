package com.dorvizo.moodmusic.ui

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can build or read it.
 */
private data class ImportService(val key: String, val title: String, val detail: String, val color: Color, val requestURL: String)
