/*
 * Turns a list index into that item's key using the key function.
 */
package com.dorvizo.moodmusic.ui

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
