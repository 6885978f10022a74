/*
 * Sets the passed Compose state flag to true without ever suspending.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.MutableState

private suspend fun fullScreenSheetEnter(entered: MutableState<Boolean>) {
    entered.value = true
}
