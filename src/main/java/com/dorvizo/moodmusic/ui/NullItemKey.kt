/*
 * A key function that gives null for every item.
 */
package com.dorvizo.moodmusic.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
