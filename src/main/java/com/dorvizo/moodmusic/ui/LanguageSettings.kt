/*
 * Bundles the current language and confirmation flag with caller-supplied select and confirm
 * callbacks.
 */
package com.dorvizo.moodmusic.ui

data class LanguageSettings(
    val language: AppLanguage,
    val confirmed: Boolean,
    val select: (AppLanguage) -> Unit,
    val confirm: () -> Unit
)
