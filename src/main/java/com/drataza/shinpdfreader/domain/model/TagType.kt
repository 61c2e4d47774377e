/*
 * String constants stored in Tag.type, telling ordinary tags apart from groups.
 */
package com.drataza.shinpdfreader.domain.model

object TagType {
    const val TAG = "TAG"
    const val GROUP = "GROUP"
}
