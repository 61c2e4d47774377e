/*
 * A key function that maps every item, of any type, to null.
 */
package com.drataza.shinpdfreader.ui.home

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
