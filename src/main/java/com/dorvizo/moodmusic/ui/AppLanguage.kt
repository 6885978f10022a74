/*
 * Lists the two languages the app offers, each with its short code and display title.
 */
package com.dorvizo.moodmusic.ui

enum class AppLanguage(val code: String, val title: String) { TURKISH("tr", "Türkçe"), ENGLISH("en", "English") }
