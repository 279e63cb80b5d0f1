public final class HandEvaluator {
    /**
     * Returns the rank: 0 high card, 1 pair, 2 two pair, 3 three of a kind, 4 straight, 5 flush, 6
     * full house, 7 four of a kind, 8 straight flush. dest receives the deciding values and out
     * their count.
     */
    public static short evaluateHand(Deck deck, short[] dest, IntValue out) {
        ShortValue temp = new ShortValue((short) 0);
        boolean matched = false;
        out.value = 0;
        // Sorts high to low in place, which isStraight depends on; the deck keeps this order
        // afterwards.
        deck.sortCards(false);
        byte handRank;
        if (isStraight(deck, temp)) {
            handRank = 4;
            if (allSameSuit(deck, temp)) {
                handRank = 8;
            }

            // Straights and flushes report the first card's value, the highest after sorting.
            dest[out.value++] = temp.value;
            return (short) handRank;
        } else if (hasFourOfKind(deck, temp)) {
            dest[out.value++] = temp.value;
            return 7;
        } else if (hasThreeOfKind(deck, temp)) {
            dest[out.value++] = temp.value;
            handRank = 3;
            short[] pairBuf = new short[2];
            // A pair beside the triple makes a full house. findPairs counts exactly two, so the
            // triple is never taken for a pair.
            if (findPairs(deck, pairBuf, new IntValue(0))) {
                handRank = 6;
                dest[out.value++] = pairBuf[0];
            }

            return (short) handRank;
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

                return (short) handRank;
            } else {
                // With no match, the first five values are copied and then sorted ascending, so
                // the highest ends last. The deck needs at least five cards.
                for (short i = 0; i < 5; ++i) {
                    ShortState cardCopy = deck.copyCardAt(i);
                    dest[out.value++] = cardCopy.getCurrent();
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
            for (int j = (short) (i + 1); j < count.value; ++j) {
                if (values[i] > values[j]) {
                    short tmp;
                    tmp = values[i];
                    values[i] = values[j];
                    values[j] = tmp;
                }
            }
        }

    }

    private static boolean allSameSuit(Deck deck, ShortValue out) {
        boolean notEqual = true;
        int straight = 0;
        int count = 0;
        int notEqualInt = 0;
        ShortState decrement;
        short suit = (decrement = deck.cardAt((short) 0)).getStart();
        short value = decrement.getCurrent();

        for (short idx = 1; idx < (short) deck.size(); ++idx) {
            if (suit != (decrement = deck.cardAt(idx)).getStart()) {
                notEqual = false;
            }
        }

        // out gets the first card's value even when the suits differ.
        out.value = value;
        return notEqual;
    }

    // cards are sorted in descending order, so each value must be one below the previous
    private static boolean isStraight(Deck deck, ShortValue out) {
        boolean straight = true;
        int count = 0;
        ShortState decrement;
        short firstVal;
        out.value = firstVal = (decrement = deck.cardAt((short) 0)).getCurrent();
        // An ace is only 14, so 14, 5, 4, 3, 2 fails because 13 is expected after 14.
        short expectedNext = (short) (firstVal - 1);

        for (short idx = 1; idx < (short) deck.size(); ++idx) {
            if ((decrement = deck.cardAt(idx)).getCurrent() != expectedNext) {
                straight = false;
            }

            --expectedNext;
        }

        return straight;
    }

    private static boolean hasFourOfKind(Deck deck, ShortValue out) {
        boolean hasFour = false;
        short value = 0;

        // Only values 0..14 are counted. If several qualify, the last and highest is kept.
        for (short card = 0; card < 15; ++card) {
            short count = 0;

            for (short idx = 0; idx < (short) deck.size(); ++idx) {
                ShortState getStart;
                if ((getStart = deck.cardAt(idx)).getCurrent() == card) {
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

            for (short idx = 0; idx < (short) deck.size(); ++idx) {
                ShortState getCurrent;
                if ((getCurrent = deck.cardAt(idx)).getCurrent() == value) {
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

            for (short idx = 0; idx < (short) deck.size(); ++idx) {
                ShortState getCurrent;
                if ((getCurrent = deck.cardAt(idx)).getCurrent() == card) {
                    ++count;
                }
            }

            // Exactly two matches count. Five cards hold at most two pairs, which fits the
            // two-slot buffers.
            if (2 == count) {
                hasPair = true;
                pairs[value.value++] = card;
            }
        }

        return hasPair;
    }
}
