/*
 * Yields the ranges of text that lie between successive matches from the sequence's matcher,
 * ending with the tail after the last match. Each range is computed lazily by computeNext and
 * cached until next consumes it. In state, -1 means not yet computed, 0 means exhausted and 1
 * means a range is ready.
 */
package text.search

import sequences.DelimitedRangesSequence

class MatchIterator(val input: DelimitedRangesSequence) : Iterator<IntRange> {
    var state = -1
    var matchesFound = 0
    var nextRange: IntRange? = null
    var searchIndex = 0
    var position = 0

    init {
        position = input.startIndex.coerceIn(0, input.text.length)
        searchIndex = position
    }

    fun computeNext() {
        if (searchIndex < 0) {
            state = 0
            nextRange = null
        } else {
            // With a positive limit, the limit-th range is the whole remaining tail, so at most
            // limit ranges come out. Example: text "a,b" with a comma matcher gives 0..0 and then
            // 2..2, while with limit 1 it gives 0..2.
            if (input.limit > 0 && ++matchesFound >= input.limit || searchIndex > input.text.length) {
                nextRange = IntRange(position, input.text.lastIndex)
                searchIndex = -1
            } else {
                val match = input.matcher(input.text, searchIndex)
                if (match == null) {
                    nextRange = IntRange(position, input.text.lastIndex)
                    searchIndex = -1
                } else {
                    val index = match.first
                    val length = match.second
                    nextRange = position until index
                    position = index + length
                    // an empty match moves the search on by one character
                    searchIndex = position + (if (length == 0) 1 else 0)
                }
            }
            state = 1
        }
    }

    override fun hasNext(): Boolean {
        if (state == -1) computeNext()

        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) computeNext()
        if (state == 0) throw NoSuchElementException()
        val r = nextRange as IntRange
        nextRange = null
        state = -1
        return r
    }
}
