package com.dorvizo.moodmusic.core

/** A single dose entry: what was taken, and how much. */
data class SubstanceDose(val substance: SubstanceKind, val quantity: Double)
