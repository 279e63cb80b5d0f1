/**
 * Ranks a hand held in a Deck and lists its key values. evaluateHand first sorts the deck by
 * falling value, then tests the categories in a fixed order using the private helpers, each of
 * which reports a value through a ShortValue. The first match sets the returned rank, from 0 for
 * high card up to 8 for straight flush, and the values written to dest, with out.value holding how
 * many.
 */
public final class HandEvaluator {
    /**
     * dest needs at least five entries for the high-card case. Ranks: 8 straight flush, 7 four of
     * a kind, 6 full house, 5 flush, 4 straight, 3 three of a kind, 2 two pair, 1 pair, 0 high
     * card.
     */
    public static short evaluateHand(Deck deck, short[] dest, IntValue out) {
        ShortValue temp = new ShortValue((short) 0);
        out.value = 0;
        // The helpers rely on this order: isStraight expects falling values, and allSameSuit and
        // isStraight report card 0, the highest.
        deck.sortCards(false);
        byte handRank;
        if (isStraight(deck, temp)) {
            handRank = 4;
            if (allSameSuit(deck, temp)) {
                handRank = 8;
            }

            dest[out.value++] = temp.value;
            return handRank;
        } else if (hasFourOfKind(deck, temp)) {
            dest[out.value++] = temp.value;
            return 7;
        } else if (hasThreeOfKind(deck, temp)) {
            dest[out.value++] = temp.value;
            handRank = 3;
            short[] pairBuf = new short[2];
            // A pair beside the three of a kind makes a full house; dest then holds the three's
            // value followed by the pair's.
            if (findPairs(deck, pairBuf, new IntValue(0))) {
                handRank = 6;
                dest[out.value++] = pairBuf[0];
            }

            return handRank;
        } else if (allSameSuit(deck, temp)) {
            dest[out.value++] = temp.value;
            return 5;
        } else {
            short[] pairsBuf = new short[2];
            IntValue pairCount = new IntValue(0);
            if (findPairs(deck, pairsBuf, pairCount)) {
                handRank = 1;
                if (pairCount.value == 2) {
                    handRank = 2;
                }

                for (int i = 0; i < pairCount.value; ++i) {
                    dest[out.value++] = pairsBuf[i];
                }

                return handRank;
            } else {
                // With no combination, the top five values are copied and sorted ascending, so
                // 14,11,9,6,3 is written as 3,6,9,11,14.
                for (short i = 0; i < 5; ++i) {
                    ShortState cardCopy = deck.copyCardAt(i);
                    dest[out.value++] = cardCopy.getValue();
                }

                sortShorts(dest, out);
                return 0;
            }
        }
    }

    /**
     * Sorts the first count.value entries ascending in place.
     */
    public static void sortShorts(short[] values, IntValue count) {
        for (short i = 0; i < count.value - 1; ++i) {
            for (int j = i + 1; j < count.value; ++j) {
                if (values[i] > values[j]) {
                    short tmp = values[i];
                    values[i] = values[j];
                    values[j] = tmp;
                }
            }
        }

    }

    /**
     * Needs at least one card; out receives card 0's value even when the suits differ.
     */
    private static boolean allSameSuit(Deck deck, ShortValue out) {
        boolean sameSuit = true;
        ShortState first = deck.cardAt((short) 0);
        short suit = first.getSuit();
        short value = first.getValue();

        for (short idx = 1; idx < deck.size(); ++idx) {
            if (suit != deck.cardAt(idx).getSuit()) {
                sameSuit = false;
            }
        }

        out.value = value;
        return sameSuit;
    }

    // cards are sorted in descending order, so each value must be one below the previous
    private static boolean isStraight(Deck deck, ShortValue out) {
        boolean straight = true;
        short firstVal;
        out.value = firstVal = deck.cardAt((short) 0).getValue();
        // An ace counts only as 14: the values 14,5,4,3,2 fail at the second card, since 5 is not
        // 13.
        short expectedNext = (short) (firstVal - 1);

        for (short idx = 1; idx < deck.size(); ++idx) {
            if (deck.cardAt(idx).getValue() != expectedNext) {
                straight = false;
            }

            --expectedNext;
        }

        return straight;
    }

    private static boolean hasFourOfKind(Deck deck, ShortValue out) {
        boolean hasFour = false;
        short value = 0;

        // Counts each value 0..14 across the deck; a later match overwrites value, so the highest
        // four of a kind is reported.
        for (short card = 0; card < 15; ++card) {
            short count = 0;

            for (short idx = 0; idx < deck.size(); ++idx) {
                if (deck.cardAt(idx).getValue() == card) {
                    ++count;
                }
            }

            if (4 == count) {
                hasFour = true;
                value = card;
            }
        }

        out.value = value;
        return hasFour;
    }

    private static boolean hasThreeOfKind(Deck deck, ShortValue out) {
        boolean three = false;
        short threeVal = 0;
        
        for (short value = 0; value < 15; ++value) {
            short count = 0;

            for (short idx = 0; idx < deck.size(); ++idx) {
                if (deck.cardAt(idx).getValue() == value) {
                    ++count;
                }
            }

            if (3 == count) {
                three = true;
                threeVal = value;
            }
        }

        out.value = threeVal;
        return three;
    }

    private static boolean findPairs(Deck deck, short[] pairs, IntValue value) {
        boolean hasPair = false;
        value.value = 0;

        for (short card = 0; card < 15; ++card) {
            short count = 0;

            for (short idx = 0; idx < deck.size(); ++idx) {
                if (deck.cardAt(idx).getValue() == card) {
                    ++count;
                }
            }

            // Only exactly two copies count as a pair. Pairs are stored in rising value order, and
            // the pairs array must have room for every pair found.
            if (2 == count) {
                hasPair = true;
                pairs[value.value++] = card;
            }
        }

        return hasPair;
    }
}
