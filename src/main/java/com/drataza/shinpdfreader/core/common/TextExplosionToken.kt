package com.drataza.shinpdfreader.core.common

/**
 * 爆炸文字（词语拆分）支持的最小文本单元。
 * index 是分词顺序，用于选词后按原始顺序拼接。
 */
data class TextExplosionToken(
    val index: Int,
    val text: String,
)
