/*
 * Checks NextPhraseUtils by feeding each pick back in as the current index.
 */
package com.lantano.android.mediaservice

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules by which the category picks its next phrase; the last valid index is 4. */
class NextPhraseUtilsTest {
    /**
     * Calls getNext the given number of times, each time from the previous pick, with 4 as the
     * last index.
     */
    private fun picks(utils: NextPhraseUtils, from: Int, times: Int): List<Int> {
        var current = from
        return (1..times).map { current = utils.getNext(current, 4); current }
    }

    @Test
    fun eachPhraseRepeatsItsCountThenMovesOnAndWraps() {
        // With a repeat count of 3, the starting 3 counts as its first play, so 3 comes twice
        // more, then 4 three times, then 0.
        assertEquals(listOf(3, 3, 4, 4, 4, 0, 0), picks(NextPhraseUtils(3, arrayListOf(), arrayListOf()), 3, 7))
    }

    @Test
    fun favouritesComeFirstEvenWhenBlackListed() {
        assertEquals(listOf(2, 2), picks(NextPhraseUtils(1, arrayListOf(2), arrayListOf(2)), 4, 2))
        assertEquals(listOf(3, 1, 3), picks(NextPhraseUtils(1, arrayListOf(1, 3), arrayListOf(3)), 1, 3))
    }

    @Test
    fun blackListedPhrasesAreSkippedAndTheWrapFindsTheFirstFreeOne() {
        // With 0, 1 and 3 blocked, 2 moves on to 4, and 4 wraps past the blocked ones back to 2.
        assertEquals(listOf(4, 2, 4), picks(NextPhraseUtils(1, arrayListOf(), arrayListOf(0, 1, 3)), 2, 3))
        assertEquals(listOf(3, 3), picks(NextPhraseUtils(1, arrayListOf(), arrayListOf(0, 1, 2, 4)), 3, 2))
    }
}
