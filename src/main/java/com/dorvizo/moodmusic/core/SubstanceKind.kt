/*
 * Lists the five substance kinds that a dose entry can record.
 */
package com.dorvizo.moodmusic.core

enum class SubstanceKind {
    COFFEE, ENERGY_DRINK, NICOTINE, ALCOHOL, WATER;
}
