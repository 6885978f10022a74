/*
 * Process-wide revision flow starting at zero, which observers of library changes can collect.
 */
package com.dorvizo.moodmusic.data

import kotlinx.coroutines.flow.MutableStateFlow

object LibraryChanges {
    val revision = MutableStateFlow(0L)
}
