/*
 * Plays one match in the emulator with the phone's keys. The tests run in name order and share its
 * state, each starting where the previous one stopped. Between checks, playUntil calls every bet
 * and draws without changing cards until the wanted moment comes. The tests read Flags fields to
 * tell when a payment, draw or showdown step has finished, and read the shown message to tell
 * which step is on screen.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One match played with the phone's keys, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    /**
     * Value and suit as text, so that cards can be compared and collected in sets.
     */
    static String card(ShortState c) {
        return c.getValue() + "/" + c.getSuit();
    }

    @Test
    public void t1_selectAtTheSoundQuestionTurnsSoundOn() throws Exception {
        toMenu(SELECT);
        assertTrue(SoundManager.isEnabled());
    }

    @Test
    public void t2_newGameTakesTheAntesAndDealsFiveCardsEach() throws Exception {
        choose(0);
        // The antes are in once the pot reaches 20, 10 from each side, which leaves both sides at
        // 490.
        await("the antes", () -> match() != null && match().phase == 0 && match().totalBet == 20);
        Flags f = match();
        assertEquals(490, f.balance);
        assertEquals(490, f.table.chips);
        await("the bet prompt", () -> betTurn());
        assertEquals(StringLoader.strings[48], message());
        Set<String> cards = new HashSet<>();
        for (short i = 0; i < 5; i++) {
            cards.add(card(f.playerHand.cardAt(i)));
            cards.add(card(f.table.deck.cardAt(i)));
        }
        // Ten distinct value/suit pairs show that no card went to both hands.
        assertEquals(10, cards.size());
    }

    @Test
    public void t3_aChipRaisePaysStakeAndPendingCallMatchesFoldLosesThePot() throws Exception {
        Flags f = match();
        // Waits for a bet turn where betSide is 1 and selectedBet holds an amount still owed.
        playUntil("a raise to answer, chips open", () -> betTurn() && f.betSide == 1 && f.selectedBet > 0);
        int balance = f.balance, pending = f.selectedBet;
        // Down, right and select raise by the chip shown in the message, 25. The balance must then
        // fall by that stake plus the amount owed, for example 25 + 10 = 35 when 10 was pending.
        move(DOWN);
        move(RIGHT);
        press(SELECT);
        await("the raise", () -> "You raise 25".equals(message()));
        await("the payment", () -> f.balance == balance - 25 - pending);

        playUntil("a raise to call", () -> betTurn() && f.selectedBet > 0);
        int before = f.balance, owed = f.selectedBet;
        call();
        await("the call", () -> StringLoader.strings[51].equals(message()));
        await("the payment", () -> f.balance == before - owed);

        playUntil("a bet prompt", () -> betTurn());
        int chips = f.table.chips, pot = f.totalBet;
        // At a bet prompt the right soft key folds, showing message 52. The whole pot goes to the
        // table's chips and totalBet returns to 0.
        press(SOFT_RIGHT);
        await("the fold", () -> StringLoader.strings[52].equals(message()));
        await("the pot to the table", () -> f.totalBet == 0);
        assertEquals(chips + pot, f.table.chips);
    }

    @Test
    public void t4_drawReplacesAMarkedCardAndKeepsTheOthers() throws Exception {
        playUntil("the hold view", () -> holdTurn());
        Flags f = match();
        String[] before = new String[5];
        for (short i = 0; i < 5; i++) {
            before[i] = card(f.playerHand.cardAt(i));
        }
        // The card at dealIndex is the one the draw will hand out.
        ShortState next = f.deck.cardAt(f.dealIndex);
        // mark a card whose value differs from the one that replaces it
        short marked = 0;
        // A marked card with the same value as its replacement would make the draw check below
        // unreliable, so the cursor moves right past such cards.
        while (f.playerHand.cardAt(marked).getValue() == next.getValue()) {
            marked++;
            move(RIGHT);
        }
        short m = marked;
        press(SELECT);
        await("the mark", () -> holdTurn() && f.playerHand.cardAt(m).isMarked());
        draw();
        await("the draw", () -> f.phase != 5);
        // The marked slot holds exactly the expected card and its mark is cleared, while every
        // other slot is checked unchanged.
        assertEquals(card(next), card(f.playerHand.cardAt(m)));
        assertFalse(f.playerHand.cardAt(m).isMarked());
        for (short i = 0; i < 5; i++) {
            if (i != m) {
                assertEquals(before[i], card(f.playerHand.cardAt(i)));
            }
        }
    }

    static void hand(Deck d, int... cards) {
        for (short i = 0; i < 5; i++) {
            d.cardAt(i).setValue((short) (cards[i] / 10));
            d.cardAt(i).setSuit((short) (cards[i] % 10));
        }
    }

    @Test
    public void t5_theShowdownNamesBothHandsAndTheHigherTakesThePot() throws Exception {
        Flags f = match();
        // The hands are overwritten after the draw. If phase comes back to 0 before the showdown,
        // that round ended another way and the loop tries the next round.
        do {
            playUntil("a bet after the draw", () -> betTurn() && f.phase >= 7);
            // Ace down to ten, all of suit 0, against 9-7-5-3-2 in mixed suits, so the player must
            // win.
            hand(f.playerHand, 140, 130, 120, 110, 100);
            hand(f.table.deck, 91, 72, 53, 31, 22);
            playUntil("the showdown", () -> f.phase == 0 || f.phase == 11 && f.drawStep == 1 && f.waitingTimer);
        } while (f.phase == 0);
        assertEquals(StringLoader.strings[71] + StringLoader.strings[72], message());
        await("the table's hand named", () -> f.drawStep == 7 && f.waitingTimer);
        assertEquals(StringLoader.strings[81] + StringLoader.strings[80], message());
        // These values are read before the payment: afterwards the balance must have gained the
        // whole pot and the table's chips must not have moved.
        int balance = f.balance, chips = f.table.chips, pot = f.totalBet;
        await("the pot paid", () -> f.settleStep > 0);
        assertEquals(balance + pot, f.balance);
        assertEquals(chips, f.table.chips);
        await("the next deal", () -> StringLoader.strings[47].equals(message()));
        assertEquals(0, f.totalBet);
    }

    @Test
    public void t5a_anAnteOnABorrowedBalanceLeavesTheNextRaiseCharged() throws Exception {
        Flags f = match();
        // A zero balance makes the next ante need a loan, announced with message 53.
        f.balance = 0;
        await("the loan for the ante", () -> StringLoader.strings[53].equals(message()));
        await("the bet prompt", () -> betTurn());
        int balance = f.balance, pending = f.selectedBet;
        move(DOWN);
        press(SELECT);
        await("the raise", () -> message().startsWith("You raise "));
        // The stake is parsed from after the ten characters of "You raise ", so the payment check
        // holds whichever chip the cursor picked.
        int stake = Integer.parseInt(message().substring(10));
        await("the payment", () -> f.balance == balance - stake - pending);
    }

    @Test
    public void t6_leaveAndContinueResumeTheSameMatch() throws Exception {
        playUntil("a bet prompt", () -> betTurn());
        Flags f = match();
        int balance = f.balance, pot = f.totalBet;
        String first = card(f.playerHand.cardAt((short) 0));
        // Leaving mid-match makes Continue (item 1) the selected menu item, and right followed by
        // left comes back to it.
        press(SOFT_LEFT);
        awaitMenu();
        assertEquals(1, game.selectedItem);
        assertEquals("CONTINUE", game.menuPanel.toString());
        press(RIGHT);
        press(LEFT);
        assertEquals("Continue is offered", 1, game.selectedItem);
        press(SELECT);
        await("the match again", () -> betTurn() || holdTurn());
        // Continue brings back the very same Flags, with its balance, pot and first card
        // unchanged.
        assertSame(f, match());
        assertEquals(balance, f.balance);
        assertEquals(pot, f.totalBet);
        assertEquals(first, card(f.playerHand.cardAt((short) 0)));
    }

    @Test
    public void t7_pauseHoldsTheMatchAndResumeGoesOn() throws Exception {
        // the host's calls when the emulator window is minimised and restored
        MIDletAccess window = MIDletBridge.getMIDletAccess(GMidlet.instance);
        // Three pause and resume cycles show that pausing works more than once.
        for (int cycle = 0; cycle < 3; cycle++) {
            playUntil("a bet prompt", () -> betTurn());
            Flags f = match();
            call();
            // actionStep 1 with waitingTimer set is the wait after the call's message, before the
            // call is paid.
            await("the call's message", () -> f.actionStep == 1 && f.waitingTimer);
            window.pauseApp();
            assertTrue(game.paused);
            int elapsed = f.waitElapsed;
            Thread.sleep(1000);
            // While paused, waitElapsed stays the same for a whole second and the step does not
            // advance. After startApp the wait runs out and the call is paid.
            assertEquals(elapsed, f.waitElapsed);
            assertEquals(1, f.actionStep);
            window.startApp();
            await("the call paid", () -> f.actionStep == 0);
            assertFalse(game.paused);
        }
    }

    @Test
    public void t8_newGameOverARunningMatchAsksFirst() throws Exception {
        playUntil("a bet prompt", () -> betTurn());
        Flags old = match();
        press(SOFT_LEFT);
        awaitMenu();
        choose(0);
        // State 13 with text lines is the question shown when a new game is chosen over a running
        // match. The left soft key declines and keeps the old Flags, while select starts a fresh
        // match that takes its antes.
        await("the question", () -> state() == 13 && MainCanvas.textLines != null);
        assertEquals(StringLoader.strings[39], String.join(" ", MainCanvas.textLines));
        press(SOFT_LEFT);
        awaitMenu();
        assertSame(old, match());
        choose(0);
        await("the question", () -> state() == 13 && MainCanvas.textLines != null);
        press(SELECT);
        await("a new match", () -> match() != old && match() != null && match().totalBet == 20);
        assertEquals(490, match().balance);
    }
}
