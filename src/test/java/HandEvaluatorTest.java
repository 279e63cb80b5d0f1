/*
 * Checks the rank number evaluateHand returns and the deciding values it writes into dest, where
 * count gives how many are valid. The sample hands cover ranks from 0 (high card, all five values
 * ascending) to 8 (a straight flush, named by its top value).
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HandEvaluatorTest {
    /** Cards as value*10+suit, e.g. 143 is the ace of suit 3. */
    static void check(int rank, short[] values, int... cards) {
        Deck hand = DeckTest.deck(cards);
        short[] dest = new short[5];
        IntValue count = new IntValue(0);
        assertEquals(rank, HandEvaluator.evaluateHand(hand, dest, count));
        assertArrayEquals(values, java.util.Arrays.copyOf(dest, count.value));
    }

    static short[] v(int... values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    @Test
    public void eachRankWithItsDecidingValues() {
        check(8, v(9), 51, 91, 71, 61, 81);
        check(7, v(7), 70, 71, 20, 72, 73);
        check(6, v(5, 9), 50, 91, 51, 52, 92);
        check(5, v(13), 22, 52, 82, 112, 132);
        check(4, v(10), 60, 71, 82, 93, 100);
        check(3, v(4), 40, 41, 90, 42, 120);
        // Two pair gives both pair values, lower first, and the kicker 14 is left out.
        check(2, v(3, 8), 30, 81, 31, 82, 140);
        check(1, v(11), 110, 21, 111, 52, 73);
        check(0, v(2, 5, 7, 9, 13), 130, 21, 52, 73, 90);
    }

    @Test
    public void theAceCountsOnlyHigh() {
        // The ace counts only as 14: 5-4-3-2-A is just a high card, while 10 to ace is a straight
        // topped by 14.
        check(0, v(2, 3, 4, 5, 14), 140, 51, 42, 33, 20);
        check(4, v(14), 140, 131, 122, 113, 100);
    }
}
