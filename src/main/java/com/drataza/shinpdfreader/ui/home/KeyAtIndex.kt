/*
 * Turns an item key function into an index key function: index i yields key(items[i]).
 */
package com.drataza.shinpdfreader.ui.home

class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
