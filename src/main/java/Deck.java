/*
 * Holds a fixed-capacity array of ShortState cards: resize or fillDeck sets the capacity and
 * addCard fills it in order. count is both the capacity and the reported size and fill is the next
 * free slot, so size() reports the capacity even before every slot is filled. findCard, sortCards
 * and shuffle reorder the cards in place by swapping.
 */
import java.util.Random;

public final class Deck {
    private ShortState[] cards = null;
    private short count = 0;
    private short fill = 0;

    public final short size() {
        return count;
    }

    public final ShortState cardAt(short pos) {
        return cards[pos];
    }

    public final ShortState copyCardAt(short pos) {
        return new ShortState(cards[pos]);
    }
    
    /**
     * Moves the first card at or after index that matches value and suit (-1 matches any) into
     * index, and returns a new ShortState built from it. With no match, the card already at index
     * is returned.
     */
    public final ShortState findCard(short index, short value, short suit) {
        for(short i = index; i < count; i++){
            if((suit == -1 || cards[i].getSuit() == suit) && (value == -1 || cards[i].getValue() == value)){ 
                swapCards(i, index);
                break;
            }
        }
        
        return new ShortState(cards[index]);
    }    

    /**
     * Compares values only; cards of equal value are not ordered by suit.
     */
    public final void sortCards(boolean ascending) {
        for(short i = 0; i < count - 1; i++) {
            for(short j = (short) (i + 1); j < count; j++) {
                if(ascending) {
                    if(cards[i].getValue() > cards[j].getValue()) swapCards(i, j);
                } else {
                    if(cards[i].getValue() < cards[j].getValue()) swapCards(i, j);
                }
            }
        }
    }

    public final void clear() {
        cards = null; fill = 0; count = 0;
    }

    public final void addCard(ShortState card) {
        // Cards added once the array is full are dropped.
        if(fill < count) cards[fill++] = card;
    }

    public final void resize(short newSize) {
        if(cards != null) cards = null;
        cards = new ShortState[newSize];
        count = newSize;
        fill = 0;
    }

    public final void fillDeck() {
        // Four suits times values 2..14 fill all 52 slots.
        resize((short) 52);

        for(short suit = 0; suit < 4; suit++) {
            for(short value = 2; value < 15; value++) {
                ShortState card = new ShortState();

                card.setValue(value);
                card.setSuit(suit);
                addCard(card);
            }
        }
    }

    public final void shuffle() {
        Random rand = new Random(System.currentTimeMillis());

        short index;
        // Four passes; in each pass every position is swapped with a randomly chosen one.
        for(int randIndex = 0; randIndex < 4; randIndex++) {
            for(index = 0; index < count; index++) {
                short swapIndex;
                if((swapIndex = (short) (Math.abs(rand.nextInt()) % count)) != index) {
                    swapCards(swapIndex, index);
                }
            }
        }
    }

    private void swapCards(short src, short dst) {
        ShortState tmp = cards[src];
        cards[src] = cards[dst];
        cards[dst] = tmp;
    }
}
