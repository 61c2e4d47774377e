/*
 * Splits text into ordered tokens in a single left-to-right scan. Each character's class picks a
 * reader that consumes a whole run (ASCII word, number or CJK run), while whitespace, listed
 * punctuation and any other character is skipped. CJK runs are cut again, preferring the longest
 * dictionary phrase and otherwise taking 2–3 character chunks. joinSelected reverses the process
 * by sorting on token index and inserting spaces only between ASCII alphanumeric neighbours.
 */
package com.drataza.shinpdfreader.core.common

/**
 * 轻量中文分词：用于“爆炸文字”选区。
 *
 * - 中文：内置短语词典优先，其余按 2~3 字回退切分
 * - 英文：按单词/连字符词切分
 * - 数字：连续数字/26.5%/2026-06-20 这种保持为一个 token
 */
object TextExplosionSegmenter {
    fun segment(text: String): List<TextExplosionToken> {
        val normalized = text.replace('\u00A0', ' ')
        val tokens = mutableListOf<String>()
        var i = 0
        while (i < normalized.length) {
            val ch = normalized[i]
            when {
                ch.isWhitespace() -> {
                    i++
                }

                // This check only applies at a token start: '.', ',', '-' and similar characters
                // inside a word or number are kept by the readers below. For example, ".5" yields
                // "5" and "v1.2" yields "v1.2".
                isSeparatorPunctuation(ch) -> {
                    i++
                }

                // Words must start with an ASCII letter but may continue with digits, ' - _ and
                // '.', so "e.g." stays one token and so does a trailing period, as in "end.".
                isAsciiWordStart(ch) -> {
                    val end = readAsciiWordEnd(normalized, i)
                    tokens += normalized.substring(i, end)
                    i = end
                }

                // isDigit accepts any Unicode digit, so full-width digits also start a number.
                // Separators are kept wherever they appear in the run, so "1,2," keeps its
                // trailing comma.
                ch.isDigit() -> {
                    val end = readNumberEnd(normalized, i)
                    tokens += normalized.substring(i, end)
                    i = end
                }

                // Only three BMP ideograph ranges count as CJK. Kana, Hangul and surrogate pairs
                // fall through to the else branch and are dropped.
                isCjk(ch) -> {
                    val end = readCjkRunEnd(normalized, i)
                    tokens += segmentCjkRun(normalized.substring(i, end))
                    i = end
                }

                else -> {
                    i++
                }
            }
        }
        // Indices are assigned after filtering, so they run contiguously from 0 in scan order.
        return tokens
            .filter { it.isNotBlank() }
            .mapIndexed { index, value -> TextExplosionToken(index = index, text = value) }
    }

    fun joinSelected(tokens: List<TextExplosionToken>): String {
        if (tokens.isEmpty()) return ""
        // Sorting restores source order regardless of the order the user selected tokens in;
        // duplicate entries are not removed.
        val sorted = tokens.sortedBy { it.index }
        val builder = StringBuilder()
        // Examples: "hello"+"world" becomes "hello world", but "PDF"+"文档" stays joined, and
        // "26.5%"+"abc" gets no space because the previous character is '%'.
        sorted.forEach { token ->
            if (builder.isNotEmpty() && needsSpaceBefore(builder.last(), token.text.first())) {
                builder.append(' ')
            }
            builder.append(token.text)
        }
        return builder.toString()
    }

    private fun segmentCjkRun(run: String): List<String> {
        val result = mutableListOf<String>()
        var index = 0
        while (index < run.length) {
            // Because the dictionary is sorted longest-first, the first match is the longest
            // phrase starting at this position. The dictionary is scanned linearly at every
            // position.
            val match = phraseDictionary.firstOrNull { phrase ->
                run.startsWith(phrase, startIndex = index)
            }
            if (match != null) {
                result += match
                index += match.length
            } else {
                val remaining = run.length - index
                // Examples: 4 remaining characters split as 2+2, 5 as 3+2, and 7 as 2, then 3,
                // then 2. The dictionary is retried after every chunk, so a phrase can still match
                // partway through the run.
                val size = when {
                    remaining <= 3 -> remaining
                    remaining == 5 -> 3
                    else -> 2
                }
                result += run.substring(index, index + size)
                index += size
            }
        }
        return result
    }

    private fun readAsciiWordEnd(text: String, start: Int): Int {
        var index = start
        while (index < text.length) {
            val char = text[index]
            val allowed = isAsciiLetter(char) ||
                char.isDigit() ||
                char == '\'' ||
                char == '-' ||
                char == '_' ||
                char == '.'
            if (!allowed) break
            index++
        }
        return index
    }

    private fun readNumberEnd(text: String, start: Int): Int {
        var index = start
        while (index < text.length) {
            val char = text[index]
            val allowed = char.isDigit() ||
                char == '.' ||
                char == ',' ||
                char == '%' ||
                char == '‰' ||
                char == '/' ||
                char == '-'
            if (!allowed) break
            index++
        }
        return index
    }

    private fun readCjkRunEnd(text: String, start: Int): Int {
        var index = start
        while (index < text.length && isCjk(text[index])) index++
        return index
    }

    /**
     * The second and third clauses matter only for non-ASCII digits, which isDigit accepts but
     * isAsciiLetterOrDigit's letter check does not.
     */
    private fun needsSpaceBefore(current: Char, next: Char): Boolean {
        return (isAsciiLetterOrDigit(current) && isAsciiLetterOrDigit(next)) ||
            (isAsciiLetterOrDigit(current) && next.isDigit()) ||
            (current.isDigit() && isAsciiLetterOrDigit(next))
    }

    private fun isAsciiWordStart(char: Char): Boolean = isAsciiLetter(char)

    private fun isAsciiLetterOrDigit(char: Char): Boolean = isAsciiLetter(char) || char.isDigit()

    private fun isAsciiLetter(char: Char): Boolean {
        return char in 'a'..'z' || char in 'A'..'Z'
    }

    private fun isSeparatorPunctuation(char: Char): Boolean {
        return char in setOf(
            ',', '.', ';', ':', '!', '?',
            '，', '。', '；', '：', '！', '？', '、',
            '“', '”', '"', '\'', '‘', '’', '《', '》', '<', '>',
            '（', '）', '(', ')', '[', ']', '【', '】', '{', '}',
            '—', '…', '|', '/', '\\', '+', '=', '*', '&', '^', '$', '#', '@', '~', '`',
        )
    }

    private fun isCjk(char: Char): Boolean {
        return char in '\u4E00'..'\u9FFF' ||
            char in '\u3400'..'\u4DBF' ||
            char in '\uF900'..'\uFAFF'
    }

    /**
     * setOf removes duplicate entries, and the descending-length sort lets segmentCjkRun take the
     * longest match. The sort is stable, so phrases of equal length keep their listed order.
     */
    private val phraseDictionary: List<String> = setOf(
        "小新工作室",
        "一目了然", "一如既往", "一针见血", "不可思议", "不言而喻",
        "与时俱进", "举一反三", "事半功倍", "以人为本", "全力以赴",
        "取长补短", "因地制宜", "实事求是", "循序渐进", "恰到好处",
        "持之以恒", "无可厚非", "有条不紊", "深入浅出", "独一无二",
        "精益求精", "脚踏实地", "触类旁通", "读万卷书", "行万里路",
        "温故知新", "厚积薄发", "水滴石穿", "熟能生巧",
        "图片转PDF", "可搜索PDF", "全文OCR", "本地优先", "文档管理",
        "阅读进度", "小新PDF浏览器", "Shin PDF Reader",
    ).sortedByDescending { it.length }
}
