package com.dorvizo.moodmusic.ui

import androidx.compose.ui.graphics.Color

/**
 * Internal, so only code in this module can build or read it.
 */
internal data class ImportService(val key: String, val title: String, val detail: String, val color: Color, val requestURL: String)
