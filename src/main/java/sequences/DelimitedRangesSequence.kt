package sequences

/**
 * The input MatchIterator walks, as in kotlin.text (where it is not public): the text, where to
 * start, the most pieces (0 = no limit) and the search giving the index and length of the next
 * delimiter at or after an index, or null when there is none.
 */
class DelimitedRangesSequence(val text: CharSequence, val startIndex: Int, val limit: Int, val matcher: CharSequence.(Int) -> Pair<Int, Int>?)
