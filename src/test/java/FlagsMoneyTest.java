/*
 * Tests a match's money, settlement and showdown rules on a fresh Flags built for the running
 * canvas, calling its private methods through reflection. Each multi-step method is called over
 * and over with waitingTimer cleared, as the game loop would call it once each wait is over, until
 * its step field is back at 0. Every loop has a cap, so a state machine that never finishes fails
 * an assertion instead of hanging. newMatch runs startGame before each test.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The money and showdown rules of a match, on a Flags of its own beside the running MIDlet. */
public class FlagsMoneyTest extends Emulator {
    Flags f;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Before
    public void newMatch() throws Exception {
        f = new Flags(game);
        call(f, "startGame", new Class<?>[0]);
    }

    void pay(String method, int bet) throws Exception {
        call(f, method, new Class<?>[] {int.class}, bet);
    }

    /** Runs settleRound through its steps, as the match does tick by tick once each wait is over. */
    void settle(int player, int table) throws Exception {
        // The i == 0 test forces the first call even though settleStep starts at 0, and reaching
        // step 11 ends the loop early.
        for (int i = 0; i == 0 || f.settleStep != 0; i++) {
            assertTrue("settleRound ends", i < 1000);
            f.waitingTimer = false;
            call(f, "settleRound", new Class<?>[] {short.class, short.class}, (short) player, (short) table);
            if (f.settleStep == 11) {
                return;
            }
        }
    }

    @Test
    public void aShortSideBorrows500Once() throws Exception {
        // A balance of 30 cannot cover 50, so one loan of 500 comes first: 30 + 500 - 50 = 480,
        // counted in overdraftCount.
        f.balance = 30;
        pay("placeBet", 50);
        assertEquals(480, f.balance);
        assertEquals(1, f.overdraftCount);
        // The table follows the same rule with its own counter, loanCount, and both bets go into
        // the pot: 50 + 50 = 100.
        f.table.chips = 30;
        pay("placeTableBet", 50);
        assertEquals(480, f.table.chips);
        assertEquals(1, f.loanCount);
        assertEquals(100, f.totalBet);
        pay("placeBet", 50);
        assertEquals("no loan while the balance covers the bet", 1, f.overdraftCount);
    }

    @Test
    public void theTablePaysItsCallOnceWhenItBorrowsFirst() throws Exception {
        // bettingStep 2 with a wager of 50 puts the table's call in progress, and with only 30
        // chips it has to borrow before it pays.
        f.table.chips = 30;
        f.wagerAmount = 50;
        f.bettingStep = 2;
        // the tick-by-tick calls of the table's turn, each after the wait is over
        for (int i = 0; i == 0 || f.bettingStep != 0; i++) {
            assertTrue("the table's payment ends", i < 10);
            f.waitingTimer = false;
            call(f, "playBettingRound", new Class<?>[] {boolean.class}, true);
        }
        // The call is paid once after the loan: 30 + 500 - 50 = 480, and the pot holds 50, not
        // 100.
        assertEquals(480, f.table.chips);
        assertEquals(50, f.totalBet);
    }

    @Test
    public void theTablesRollsDifferWithinOneMillisecond() throws Exception {
        Set<Object> rolls = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // randomBelow is static, so the Class itself is the call target. 100 quick rolls below
            // 1000 must give more than 50 distinct values.
            rolls.add(call(Flags.class, "randomBelow", new Class<?>[] {int.class}, 1000));
        }
        assertTrue(rolls.size() > 50);
    }

    @Test
    public void theWinnerRepaysItsLoansFromThePotAndTheLoserKeepsThem() throws Exception {
        f.balance = 480;
        f.overdraftCount = 1;
        f.table.chips = 1300;
        f.loanCount = 2;
        f.totalBet = 200;
        // Result 1 against 0 makes the player the winner. Its balance gains the 200 pot and loses
        // 500 for the overdraft: 480 + 200 - 500 = 180. The table's chips lose 500 for each of its
        // two loans: 1300 - 1000 = 300.
        settle(1, 0);
        assertEquals(480 + 200 - 500, f.balance);
        assertEquals("no credit line after a win", 0, f.creditLines);
        assertEquals("two unpaid loans repaid at 500 each while above 500", 300, f.table.chips);
        assertEquals(0, f.table.level);
        assertEquals(0, f.totalBet);
    }

    @Test
    public void lostOverdraftsBecomeCreditLinesAndTheFifthEndsTheMatch() throws Exception {
        f.table.chips = 400;
        f.creditLines = 3;
        f.overdraftCount = 1;
        f.totalBet = 100;
        // The table wins the 100 pot (400 becomes 500), and the player's unpaid overdraft adds a
        // fourth credit line. A second lost overdraft makes five, which finishes the match with
        // message 62.
        settle(0, 1);
        assertEquals(500, f.table.chips);
        assertEquals(4, f.creditLines);
        assertFalse(f.gameFinished);
        f.overdraftCount = 1;
        settle(0, 1);
        assertEquals(5, f.creditLines);
        assertTrue(f.gameFinished);
        assertTrue(f.isGameEnded());
        assertEquals(StringLoader.strings[62], message(f));
    }

    @Test
    public void aFoldGivesThePotToTheTableAndATieToNeither() throws Exception {
        f.balance = 400;
        f.table.chips = 400;
        f.totalBet = 60;
        // Result 0 against 1 sends the 60 pot to the table only. Result 2 against 2 is a tie,
        // which empties the pot but leaves both the 460 and the 400 unchanged.
        settle(0, 1);
        assertEquals(460, f.table.chips);
        assertEquals(400, f.balance);
        assertEquals(0, f.totalBet);
        f.totalBet = 60;
        settle(2, 2);
        assertEquals(460, f.table.chips);
        assertEquals(400, f.balance);
        assertEquals(0, f.totalBet);
    }

    /** Runs the showdown; 1 when the player takes the pot, -1 the table, 0 neither. */
    int showdown(int[] player, int[] table) throws Exception {
        // newMatch runs again so each showdown within one test starts from a freshly reset match.
        newMatch();
        f.playerHand = DeckTest.deck(player);
        f.table.deck = DeckTest.deck(table);
        MainCanvas.quickCards = true;
        for (int i = 0; i == 0 || f.drawStep != 0; i++) {
            assertTrue("evaluateHands ends", i < 1000);
            f.waitingTimer = false;
            call(f, "evaluateHands", new Class<?>[0]);
        }
        // Only the sign of playerResult - dealerResult counts.
        return Integer.signum(f.playerResult - f.dealerResult);
    }

    @Test
    public void equalRanksGoToTheHigherRankingCardsThenTheHighestCard() throws Exception {
        // Nines beat sevens despite the table's king, queen and ten. With nines on both sides, the
        // table's king beats the player's queen. Nines with 5, 3, 2 on both sides tie, whatever
        // the suits.
        assertEquals(1, showdown(new int[] {91, 90, 52, 33, 21}, new int[] {71, 70, 132, 123, 101}));
        assertEquals(-1, showdown(new int[] {91, 90, 122, 33, 21}, new int[] {92, 93, 132, 53, 41}));
        assertEquals(0, showdown(new int[] {91, 90, 52, 33, 21}, new int[] {92, 93, 51, 32, 23}));
    }
}
