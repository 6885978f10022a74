package com.dorvizo.moodmusic.ui

// One step of the guided tour: the control it points at, the card's title and detail,
// and the English wording of that title and detail.
data class TourStep(val target: String, val title: String, val detail: String,
                    val englishTitle: String, val englishDetail: String)
