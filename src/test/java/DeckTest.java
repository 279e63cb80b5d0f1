/*
 * Checks Deck's fill, shuffle, search and sort with two helpers that write each card as the number
 * value*10+suit and read it back the same way. deck sizes a new Deck to its arguments and adds one
 * card per number, so 73 becomes value 7 and suit 3. at turns the card at an index back into that
 * number, so whole decks can be compared as plain int arrays.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class DeckTest {
    /**
     * Resizes before adding, then adds the cards in argument order, so deck(20, 51) holds value 2
     * suit 0 at index 0 and value 5 suit 1 at index 1.
     */
    static Deck deck(int... values) {
        Deck d = new Deck();
        d.resize((short) values.length);
        for (int v : values) {
            ShortState card = new ShortState();
            card.setValue((short) (v / 10));
            card.setSuit((short) (v % 10));
            d.addCard(card);
        }
        return d;
    }

    static int at(Deck d, int i) {
        ShortState c = d.cardAt((short) i);
        return c.getValue() * 10 + c.getSuit();
    }

    @Test
    public void aFullDeckHoldsEachCardOnceAndShuffleKeepsThem() {
        Deck d = new Deck();
        d.fillDeck();
        d.shuffle();
        Set<Integer> cards = new HashSet<>();
        for (int i = 0; i < 52; i++) {
            int c = at(d, i);
            // Values must lie in 2..14 and suits in 0..3, so 52 distinct numbers in the set prove
            // that no card repeats after the shuffle.
            assertTrue(c / 10 >= 2 && c / 10 <= 14 && c % 10 <= 3);
            cards.add(c);
        }
        assertEquals(52, cards.size());
        assertEquals(52, d.size());
    }

    @Test
    public void findCardBringsTheFirstMatchFromIndexOn() {
        Deck d = deck(20, 51, 52, 73, 53);
        // Searching from index 1 for suit 3 with value -1 finds 73 at index 3 and swaps it with
        // 51, so the match then sits at index 1.
        ShortState c = d.findCard((short) 1, (short) -1, (short) 3);
        assertEquals(73, c.getValue() * 10 + c.getSuit());
        assertEquals(73, at(d, 1));
        assertEquals(51, at(d, 3));
        d.findCard((short) 2, (short) 5, (short) -1);
        assertEquals(52, at(d, 2));
        // No card has value 9, so the result is a separate copy of the card at the start index,
        // 20.
        ShortState none = d.findCard((short) 0, (short) 9, (short) -1);
        assertEquals("no match copies the card at index", 20, none.getValue() * 10 + none.getSuit());
        assertNotSame(d.cardAt((short) 0), none);
    }

    @Test
    public void sortOrdersByValueBothWays() {
        Deck d = deck(50, 141, 22, 93, 60);
        // false sorts the highest value first and true the lowest first.
        d.sortCards(false);
        assertArrayEquals(new int[] {141, 93, 60, 50, 22}, new int[] {at(d, 0), at(d, 1), at(d, 2), at(d, 3), at(d, 4)});
        d.sortCards(true);
        assertArrayEquals(new int[] {22, 50, 60, 93, 141}, new int[] {at(d, 0), at(d, 1), at(d, 2), at(d, 3), at(d, 4)});
    }
}
