/*
 * Runs a five-card draw betting game between the player and a computer-controlled table, one frame
 * at a time through runTick, and draws it in paintScreen. Each stage is a resumable step machine
 * with its own counter (loopStep, mainState, substep, bettingStep, settleStep and others): a
 * method does what it can, calls setWait and returns, and runTick holds all further work until
 * waitElapsed reaches waitLimit, while the static busy flag holds steps that wait on card
 * animations. Key input goes through handleKey, which mostly records requests (sequencePending,
 * actionPending, betPlaced) that loopStep 3 to 5 then play in a fixed order before enterPhase and
 * runPhase advance the round. Money moves between balance, table.chips and totalBet, and
 * settleRound pays the winner, turns loans into lasting debts and ends the game when either side's
 * debt count reaches 5.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flags {
    /**
     * Shared by showMessage for wrapping and by paintMessages for drawing, so the wrap width and
     * the line height agree.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
                             Font.STYLE_BOLD,
                             Font.SIZE_SMALL);
    /**
     * Static and mutable: paintScreen swaps textColor and textShadowColor for the end screen and
     * restores them right after.
     */
    public static int textColor = 16777215;
    public static int textShadowColor = 3093560;
    /**
     * Line step for paintMessages; each wrapped line moves the drawing position by this amount.
     */
    public static final int fontHeight = font.getHeight();
    /**
     * Bit handleKey tests in state 0: with buttons[0] at status 1 it starts a fold request, with
     * buttons[2] at status 1 the redraw.
     */
    private static final int SEL = 0x10;
    /**
     * Bit that, in handleKey states 0 and -7, sets screenState 7, after which runTick releases
     * images and returns false.
     */
    private static final int FIRE = 0x20;
    /**
     * 0 makes the next loopStep 2 pass call startGame, 1 is the running state, 7 makes runTick
     * release images and return false.
     */
    public int screenState = 0;
    /**
     * Gives access to slotBank for saving and is handed to each CardView and to the Table.
     */
    private MainCanvas app = null;
    /**
     * Loaded by loadAssets and set to null by releaseImages; only backgroundImage, chipBarImage
     * and footerImage are checked for null before drawing.
     */
    private Image cardBackImage = null;
    private Image lowSheetImage = null;
    private Image highSheetImage = null;
    private Image holdMarkImage = null;
    private Image arrowImage = null;
    private Image highlightImage = null;
    private Image backgroundImage = null;
    private Image chipBarImage = null;
    private Image chipImage = null;
    private Image footerImage = null;
    /**
     * Row 0 is the chip row while betting or the card row while holding; row 1 is the button row.
     * cursorCol indexes chips 0 to 3, cards 0 to 4 or buttons 0 and 1.
     */
    private int cursorRow = 0;
    private int cursorCol = 0;
    /**
     * BET_SIDE_LEFT lets the cursor reach the chip row; any other value keeps it on the button
     * row, so the player can only match or fold.
     */
    protected int betSide = 0;
    /**
     * Request to match selectedBet; set by handleKey and played by playDealing at loopStep 3.
     */
    public boolean actionPending = false;
    /**
     * Request to give up the round; played by playMessages at loopStep 4, which settles it as a
     * table win.
     */
    public boolean sequencePending = false;
    /**
     * Raise request, with betAmount 10, 25, 50 or 100 picked on the chip row; playBet at loopStep
     * 5 plays it and clears both.
     */
    public boolean betPlaced = false;
    public int betAmount = 0;
    public boolean endDisplayed = false;
    public boolean gameFinished = false;
    /**
     * Three texts drawn across the top by paintScreen: table chips, totalBet and balance,
     * refreshed only in updateStatus.
     */
    private String[] statusLines = new String[3];
    /**
     * Wrapped lines of the current message; null leaves the message area empty.
     */
    private String[] messageLines;
    /**
     * Bottom of the last line when messageReversed, top of the first line otherwise.
     */
    private int messageY = 0;
    private boolean messageReversed = true;
    /**
     * buttons[0] and buttons[1] form the betting button row and buttons[2] is the hold view's
     * single button; handleKey routes SEL by their status values.
     */
    private ImageLayer[] buttons = null;
    /**
     * Values of betSide; its start value 0 is neither, and setDefaultCursor and handleKey then
     * treat it like BET_SIDE_RIGHT.
     */
    private static final int BET_SIDE_LEFT = 1;
    private static final int BET_SIDE_RIGHT = 2;
    /**
     * Labels drawn over the four chips; their order matches the betAmount values handleKey picks
     * for cursorCol 0 to 3.
     */
    private static TextRenderer[] betChips = new TextRenderer[]{ new TextRenderer("10", 2), new TextRenderer("25", 2),
                                                                 new TextRenderer("50", 2), new TextRenderer("100", 2) };
    /**
     * Five views reused for both hands: the player's cards while dealing and holding, the table's
     * at the showdown in evaluateHands.
     */
    private CardView[] cardSlots = new CardView[5];
    /**
     * Limits the settings message of phase 0 to the first round of this object.
     */
    boolean firstFrame = true;
    /**
     * Source of every card, cleared, filled and shuffled at the start of each round.
     */
    Deck deck;
    Deck playerHand;
    /**
     * Next position read from deck; phase 0, dealCards, playRedraw and drawReplacementCards each
     * advance it by one per card they take.
     */
    short dealIndex;
    /**
     * Which cursor mode is on; handleKey and paintScreen test holdSelecting before betSelecting.
     */
    boolean betSelecting;
    boolean holdSelecting;
    /**
     * Sum both sides have staked this round; settleRound pays it to the winner and clears it at
     * step 10.
     */
    int totalBet;
    /**
     * Player's money, 500 after startGame; placeBet lends 500 when it falls short of a bet.
     */
    int balance;
    /**
     * Amount the side about to act must match: set to the raise by playBet or playBettingRound,
     * and back to 0 after a match.
     */
    int selectedBet;
    /**
     * Loans of 500 the table took this round in placeTableBet; settleRound repays them from the
     * pot on a table win, otherwise adds them to table.level.
     */
    int loanCount;
    /**
     * Player's outstanding loans across rounds; settleRound adds unrepaid overdrafts, repays them
     * while balance is above 500, and ends the game at 5.
     */
    int creditLines;
    /**
     * Player's loans of 500 taken this round in placeBet.
     */
    int overdraftCount;
    /**
     * Balance and chips captured at the start of each round, before the ante; persistProgress and
     * exportProgress store these, not the live values.
     */
    int savedBalance;
    int savedChips;
    /**
     * Lies outside the states 0 to 13 that handleKey reaches by its += steps.
     */
    private static final int BET_RESET = 200;
    int checkCode;
    public Table table = null;
    /**
     * Round phase run by runPhase: 0 deal, 1 to 4 first betting, 5 hold, 6 table draw, 7 to 10
     * second betting, 11 showdown.
     */
    int phase;
    /**
     * True while the table acts in the current betting phase; false makes runPhase prompt the
     * player.
     */
    boolean roundActive;
    /**
     * Set once the game cannot go on; stops persistProgress from storing more and turns the end of
     * handleKey states 1, 2 and 4 into an exit.
     */
    boolean dealDone;
    /**
     * Whether the table opens each betting round; settleRound flips it at its last step.
     */
    boolean tableOpens;
    /**
     * Copy of table.level taken at settlement; at 5 or more paintScreen stops drawing the play
     * screen.
     */
    int seatCount;
    public TextRenderer statusText;
    /**
     * Each of these counters belongs to one step method and holds the step it resumes from on its
     * next call.
     */
    int messageStep;
    int actionStep;
    int swapStep;
    /**
     * Slot playRedraw is working on, 0 to 5, with 5 meaning the pass is over.
     */
    short slotIndex;
    int raiseStep;
    int discardStep;
    int payStep;
    int bettingStep;
    /**
     * What the table pays this turn: the pending selectedBet plus its own raise.
     */
    int wagerAmount;
    /**
     * shouldBet of the current playBettingRound; false rules out any raise.
     */
    boolean wantBet;
    int settleStep;
    boolean flipAll;
    /**
     * Slot that settleRound steps 7 and 8 are stopping.
     */
    short cardIndex;
    boolean hasBorrowed;
    /**
     * Results settleRound compares: the larger one wins the pot, and equal results pay neither
     * side.
     */
    short playerResult;
    short dealerResult;
    boolean gameEnded;
    int drawStep;
    boolean revealHand;
    /**
     * Slot evaluateHands steps 1 to 5 work on.
     */
    short loopIndex;
    /**
     * Ranks from evaluateHand, raised by 1 on the winning side during the tie-break before
     * settleRound compares them.
     */
    short playerRank;
    short dealerRank;
    /**
     * Number of entries evaluateHand filled in playerCards; the tie-break compares that many.
     */
    int playerKicker;
    int dealerKicker;
    /**
     * Five entries each, filled by evaluateHand with the values that make up the rank.
     */
    short[] playerCards;
    short[] dealerCards;
    int substep;
    /**
     * Phase enterPhase switches to on the next pass; it runs on every pass, so an unchanged value
     * restarts the current phase at substep 0.
     */
    int nextPhase;
    short cardPos;
    /**
     * Copy of MainCanvas.quickCards handed to the card animations of phase 0.
     */
    boolean showCards;
    /**
     * Rolled each round in phase 0; true deals that side a prepared hand through dealCards.
     */
    boolean playerLucky;
    boolean dealerLucky;
    /**
     * Read here and never written in this class; while it is set, every step method stays on its
     * step and retries on a later tick.
     */
    public static boolean busy = false;
    /**
     * paintScreen draws the table picture and the messages only while this is set, then clears it;
     * showMessage sets it.
     */
    public boolean repaintNeeded = true;
    /**
     * handleKey's state; -7 after the game ends, where only FIRE leaves.
     */
    int mainState;
    /**
     * Card slot 1 to 5 picked in the hold view and passed to discardCard.
     */
    int holdChoice;
    /**
     * With waitLimit and waitElapsed, the pause armed by setWait and counted down in runTick.
     */
    boolean waitingTimer;
    /**
     * Milliseconds of delta to count before the wait ends; -1 and 0 last a single tick.
     */
    int waitLimit;
    int waitElapsed;
    /**
     * runTick's stage, -1 to 7; each pass runs them in order.
     */
    int loopStep;
    /**
     * Key bits kept from loopStep 0 until handleKey has consumed them.
     */
    int inputKey;
    /**
     * When set, loopStep 0 waits for a key before any game logic runs; cleared as soon as a key
     * arrives.
     */
    boolean needsRedraw;

    /**
     * Stores appRef, creates the decks and status text and loads assets; the table and the money
     * are set later by startGame when runTick first meets screenState 0.
     */
    public Flags(final MainCanvas appRef)
    {
        // Nothing is scheduled on this timer, so its thread is ended at once.
        new Timer().cancel();
        playerCards = new short[5];
        dealerCards = new short[5];
        messageStep = 0;
        actionStep = 0;
        swapStep = 0;
        slotIndex = 0;
        raiseStep = 0;
        discardStep = 0;
        payStep = 0;
        bettingStep = 0;
        wagerAmount = 0;
        settleStep = 0;
        flipAll = false;
        cardIndex = 0;
        hasBorrowed = false;
        playerResult = 0;
        dealerResult = 0;
        gameEnded = false;
        drawStep = 0;
        revealHand = false;
        loopIndex = 0;
        substep = 0;
        nextPhase = 0;
        cardPos = 0;
        showCards = false;
        playerLucky = false;
        dealerLucky = false;
        repaintNeeded = true;
        mainState = 0;
        holdChoice = 0;
        waitingTimer = false;
        waitLimit = 0;
        waitElapsed = 0;
        loopStep = 0;
        inputKey = 0;
        needsRedraw = false;

        this.app = appRef;
        this.seatCount = 0;
        this.screenState = 0;
        this.deck = new Deck();
        this.playerHand = new Deck();
        this.statusText = new TextRenderer();
        // Runs after app is stored, since the CardView objects built there receive it.
        this.loadAssets();
    }

    /**
     * Loads the images, builds five CardView objects over the two card sheets and the card back,
     * builds the three buttons and resets the step counters.
     */
    private void loadAssets()
    {
        this.resetCounters();
        this.backgroundImage = MainCanvas.loadBankImage(0, 497, 2);
        this.chipBarImage = MainCanvas.loadBankImage(497, 346, 2);
        this.chipImage = MainCanvas.loadBankImage(843, 264, 2);
        this.footerImage = MainCanvas.loadBankImage(4106, 266, 2);
        this.statusLines[0] = "";
        this.statusLines[1] = "";
        this.statusLines[2] = "";
        this.messageY = 11;
        this.cardBackImage = MainCanvas.loadBankImage(6210, 516, 1);
        MainCanvas.loadBankImage(1107, 2999, 2);
        this.lowSheetImage = MainCanvas.loadBankImage(0, 3079, 1);
        this.highSheetImage = MainCanvas.loadBankImage(3079, 3131, 1);
        this.holdMarkImage = MainCanvas.loadBankImage(5084, 205, 2);
        this.arrowImage = MainCanvas.loadBankImage(5489, 205, 2);
        this.highlightImage = MainCanvas.loadBankImage(5289, 200, 2);
        // setSlot gives each view its index 0 to 4, the same index cursorCol and holdChoice - 1
        // use.
        for (int slot_i = 0; slot_i < 5; slot_i++)
        {
            this.cardSlots[slot_i] = new CardView(this.lowSheetImage, this.highSheetImage, this.cardBackImage, this.app);
            this.cardSlots[slot_i].setSlot(slot_i);
        }
        this.buttons = new ImageLayer[3];
        this.betSide = 0;
        this.buttons[0] = new ImageLayer(4855, 229, 2, 44, 117, 3, 2);
        this.buttons[1] = new ImageLayer(4631, 224, 2, 132, 117, 3, 2);
        this.buttons[2] = new ImageLayer(4372, 259, 2, 44, 117, 3, 1);
    }

    /**
     * Puts each listed step method back at its first step; in this class it is called from
     * loadAssets.
     */
    public final void resetCounters()
    {
        this.messageStep = 0;
        this.actionStep = 0;
        this.swapStep = 0;
        this.raiseStep = 0;
        this.discardStep = 0;
        this.payStep = 0;
        this.bettingStep = 0;
        this.settleStep = 0;
        this.drawStep = 0;
        this.mainState = 0;
        this.loopStep = 0;
        this.substep = 0;
    }

    /**
     * Creates the table and the starting money, 500 on each side, on the first loopStep 2 pass.
     */
    private void startGame()
    {
        this.roundActive = false;
        this.tableOpens = true;
        this.table = new Table(this.app);
        this.dealDone = false;
        this.nextPhase = 0;
        this.totalBet = 0;
        this.balance = 500;
        this.table.chips = 500;
        this.table.level = 0;
        this.creditLines = 0;
        // The three calls share buttons[0]; setDrawButton(false) runs last, so it leaves
        // buttons[0] at status 2 and visible.
        this.setHoldButtons(false);
        this.setBetButton(false);
        this.setDrawButton(false);
        // Copies tableOpens, creditLines, savedBalance, savedChips, level and streak from
        // MainCanvas; clearing startFresh makes the restore happen once.
        if (MainCanvas.startFresh)
        {
            this.restoreProgress();
            MainCanvas.startFresh = false;
        }
    }

    /**
     * true selects BET_SIDE_LEFT, opening the chip row; false selects BET_SIDE_RIGHT.
     */
    private void setBetSide(boolean side)
    {
        if (side)
        {
            this.betSide = BET_SIDE_LEFT;
            return;
        }
        this.betSide = BET_SIDE_RIGHT;
    }

    /**
     * Status 1 marks the button handleKey treats as active in state 0: buttons[2] in the hold
     * view, buttons[0] otherwise.
     */
    private void setHoldButtons(boolean isHold)
    {
        if (isHold)
        {
            this.buttons[0].status = 2;
            this.buttons[0].visible = false;
            this.buttons[2].status = 1;
            this.buttons[2].visible = true;
            return;
        }
        // The status given to buttons[0] here is replaced by a later setDrawButton call, as in
        // startGame and playRedraw.
        this.buttons[2].status = 2;
        this.buttons[2].visible = false;
        this.buttons[0].status = 1;
        this.buttons[0].visible = false;
    }

    /**
     * Status 1 on buttons[1] lets FIRE in handleKey state 3 reach state 4, which sets
     * actionPending.
     */
    private void setBetButton(boolean show)
    {
        if (show)
        {
            this.buttons[1].status = 1;
            this.buttons[1].visible = false;
            return;
        }
        this.buttons[1].status = 2;
        this.buttons[1].visible = true;
    }

    /**
     * Status 1 on buttons[0] routes SEL in handleKey state 0 to state 1.
     */
    private void setDrawButton(boolean show)
    {
        if (show)
        {
            this.buttons[0].status = 1;
            this.buttons[0].visible = false;
            return;
        }
        this.buttons[0].status = 2;
        this.buttons[0].visible = true;
    }

    /**
     * Plays a fold: shows strings[52], waits 2000 ms, then settles with the player's result 0
     * against the table's 1, so the pot goes to the table.
     */
    private void playMessages()
    {
        switch (this.messageStep)
        {
            case 0:
                if (!this.sequencePending)
                {
                    return;
                }
                ++this.messageStep;

            case 1:
                // Phases 0 and 5 refuse the fold; messageStep returns to 0 but sequencePending
                // stays set, so the request is tried again on later passes.
                if ((0 == this.phase) || (5 == this.phase))
                {
                    this.messageStep = 0;
                    return;
                }
                ++this.messageStep;

            case 2:
                this.showMessage(StringLoader.strings[52], 111, true);
                this.setWait(2000);
                this.messageStep++;
                if (this.waitingTimer)
                {
                    return;
                }

            case 3:
                // settleRound is stepped itself, so this step repeats until it returns with no
                // wait and busy clear.
                this.settleRound((short) 0, (short) 1);
                if (this.waitingTimer || busy)
                {
                    return;
                }
                ++this.messageStep;

            case 4:
                // Clearing the request only now keeps loopStep 4 from starting a second fold while
                // settlement runs.
                this.sequencePending = false;
                this.messageStep = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Plays the player's match of selectedBet in a betting phase: message strings[51], placeBet,
     * then the choice of nextPhase.
     */
    private void playDealing()
    {
        if (this.actionPending)
        {
            switch (this.phase)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Phases 0, 5, 6 and 11 do nothing here, and actionPending stays set.
                    switch (this.actionStep)
                    {
                        case 0:
                            this.showMessage(StringLoader.strings[51], 111, true);
                            this.setWait(1000);
                            actionStep++;
                            if (this.waitingTimer)
                            {
                                return;
                            }

                        case 1:
                            // placeBet resumes at payStep 1 after its own loan message, so
                            // repeating the call after the wait does not charge again.
                            this.placeBet(this.selectedBet);
                            if (this.waitingTimer || busy)
                            {
                                return;
                            }
                            ++this.actionStep;

                        case 2:
                            this.selectedBet = 0;
                            // A match ends the betting round from phases 2 and 3 (to hold, 5) and
                            // 8 and 9 (to the showdown, 11). Phases 1, 4, 7 and 10 go to phase + 1
                            // with roundActive true, as does phase 2; for example a match in phase
                            // 1 leads to phase 2 with the table to act.
                            if (this.phase == 3)
                            {
                                this.nextPhase = 5;
                            }
                            else if (this.phase == 2)
                            {
                                this.nextPhase = 5;
                                this.roundActive = true;
                            }
                            else if (this.phase == 8)
                            {
                                this.nextPhase = 11;
                            }
                            else if (this.phase == 9)
                            {
                                this.nextPhase = 11;
                            }
                            else
                            {
                                this.nextPhase = (this.phase + 1);
                                this.roundActive = true;
                            }

                            this.actionPending = false;
                            actionStep++;

                        case 3:
                            this.actionStep = 0;
                            return;

                        default:
                            return;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Replaces each marked card of the player's hand with the next deck card, one slot per pass,
     * and flips each replaced slot; then it restores the betting buttons and moves to phase + 1.
     */
    private void playRedraw()
    {
        ShortState dealtCard;
        ShortState originalCard;

        switch (this.swapStep)
        {
            case 0:
                switch (this.phase)
                {
                    // Only phase 5 starts the redraw; elsewhere swapStep stays 0 and nothing
                    // changes.
                    case 5:
                        this.slotIndex = 0;
                        swapStep++;
                        this.setWait(-1);
                        return;

                    default:
                        return;
                }

            case 1:
                // Unmarked slots are skipped one per call, with setWait(-1) as a one-tick yield.
                if (this.slotIndex < 5)
                {
                    dealtCard = playerHand.cardAt(slotIndex);
                    if (!dealtCard.isMarked())
                    {
                        slotIndex++;
                        setWait(-1);
                        return;
                    }

                    originalCard = deck.copyCardAt(dealIndex);
                    dealIndex++;

                    // The hand keeps its ShortState objects; only their fields are overwritten
                    // from the deck copy, and clearing it removes the mark.
                    dealtCard.setValue(originalCard.getValue());
                    dealtCard.setSuit(originalCard.getSuit());
                    dealtCard.setMarked(false);

                    SoundManager.play(3);

                    // The wait armed here and the flip below keep swapStep at 2 until the wait is
                    // over and busy is clear.
                    this.setWait(5);

                    cardSlots[slotIndex].setCard(dealtCard.getSuit(), dealtCard.getValue());

                    swapStep++;

                    break;
                }

                // +2 passes over step 2 to the finishing step 3.
                swapStep += 2;
                setWait(-1);
                return;

            case 2:
                break;

            case 3:
                // Phase 5 leads to phase 6, where the table draws.
                this.nextPhase = (this.phase + 1);

                this.setHoldButtons(false);
                this.setBetButton(true);
                this.setDrawButton(true);
                this.setBetSide(true);

                this.swapStep = 0;
                return;
            default:
                return;
        }

        // Reached from a replaced slot in step 1 and on each step 2 call; once wait and animation
        // are over, swapStep drops back to 1 for the next slot.
        cardSlots[slotIndex].animateFlip(MainCanvas.quickCards);

        if (!waitingTimer && !busy)
        {
            slotIndex++;
            swapStep--;
            setWait(-1);
        }
    }

    /**
     * Plays a raise: in phases 1, 2, 3, 7, 8 and 9 the player pays selectedBet plus stake, and
     * stake becomes what the table must match.
     */
    private void playBet(boolean placed, int stake)
    {
        String message;

        switch (this.raiseStep)
        {
            case 0:
                if (placed) {
                    raiseStep++;
                } else {
                    return;
                }

            case 1:
                // Other phases, including 4 and 10, drop the request back to step 0.
                switch (phase) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                        raiseStep++;
                        setWait(0);
                        return;
                    default:
                        raiseStep = 0;
                        return;
                }

            case 2:
                message = formatMessage(StringLoader.strings[50], stake);
                showMessage(message, 111, true);
                setWait(1000);
                raiseStep++;
                return;

            case 3:
                // Example: the table raised 25, so selectedBet is 25; the player raises 50,
                // placeBet charges 75 and selectedBet becomes 50 for the table.
                placeBet(stake + selectedBet);
                if (waitingTimer || busy) {
                    return;
                }
                raiseStep++;

            case 4:
                selectedBet = stake;

                nextPhase = (phase + 1);
                // roundActive true gives the next phase to the table, and setBetSide(false) keeps
                // the player on the button row until the next prompt.
                roundActive = true;

                setBetSide(false);

                betPlaced = false;
                betAmount = 0;

                raiseStep = 0;

                return;

            default:
                return;
        }
    }

    /**
     * Toggles the replacement mark on one card of the player's hand during the hold phase and
     * plays its flip; slot is 1-based, so holdChoice 1 is index 0.
     */
    private void discardCard(int slot)
    {
        ShortState card;

        switch (discardStep)
        {
            case 0:
                // Outside phase 5 the choice is ignored and discardStep stays 0.
                switch (phase)
                {
                    case 5:
                        discardStep++;
                        setWait(-1);
                        return;
                    default:
                        return;
                }

            case 1:
                SoundManager.play(3);
                setWait(5);
                card = playerHand.cardAt((short) (slot - 1));
                card.toggleMark();
                discardStep++;
                break;
            case 2:
                break;
            default:
                return;
        }

        // Step 2 re-enters the flip on each call; discardStep returns to 0 only once both the wait
        // and the animation are over.
        cardSlots[slot - 1].animateFlip(MainCanvas.quickCards);

        if (!waitingTimer && !busy) {
            discardStep = 0;
        }
    }

    /**
     * Writes the progress keys for MainCanvas.bankSlot to slotBank, once per round at the end of
     * dealing while table.level is below 5.
     */
    private void persistProgress()
    {
        // The L key only rises: it is rebuilt only when the stored limit is below the current
        // level.
        if (this.app.slotBank.getLimit(MainCanvas.bankSlot) < this.table.level)
        {
            this.app.slotBank.buildLKey(MainCanvas.bankSlot, this.table.level);
        }

        // After dealDone nothing else is stored; the money written is the round-start savedChips
        // and savedBalance, captured before the ante.
        if (!this.dealDone)
        {
            this.app.slotBank.buildSKey(MainCanvas.bankSlot, this.tableOpens ? 1 : 0);
            this.app.slotBank.buildGKey(MainCanvas.bankSlot, this.savedChips);
            this.app.slotBank.buildPKey(MainCanvas.bankSlot, this.savedBalance);
            this.app.slotBank.buildCKey(MainCanvas.bankSlot, this.table.level);
            this.app.slotBank.buildMKey(MainCanvas.bankSlot, this.creditLines);
            this.app.slotBank.buildHKey(MainCanvas.bankSlot, this.table.streak);
        }
    }

    /**
     * Busy-waits for ms milliseconds on the clock, blocking the calling thread, unlike setWait,
     * which lets runTick return every frame.
     */
    private static void pause(int ms)
    {
        long start = System.currentTimeMillis();
        for (long elapsed = 0L; elapsed < ms; elapsed = System.currentTimeMillis() - start)
            ;
    }

    /**
     * Arms the wait runTick honours: while waitElapsed is below code, runTick adds each frame's
     * delta and returns early. -1 or 0 is never above waitElapsed 0, so the next tick just clears
     * the flag. Example: 1000 with delta 50 counts for 20 ticks and work resumes on the 21st.
     * waitElapsed is not touched here; runTick zeroes it when a wait ends.
     */
    private void setWait(int code)
    {
        this.waitLimit = code;
        this.waitingTimer = true;
    }

    /**
     * A negative chips count or balance is shown as 0.
     */
    private void updateStatus()
    {
        // Order matches the x positions 28, 88 and 145 paintScreen draws them at.
        this.statusLines[0] = "" + (this.table.chips >= 0 ? this.table.chips : 0);
        this.statusLines[1] = "" + this.totalBet;
        this.statusLines[2] = "" + (this.balance >= 0 ? this.balance : 0);
    }

    /**
     * Wraps text to 166 pixels in font and sets where and in which direction paintMessages lays it
     * out; centerY 0 selects 111, the value every caller here passes anyway.
     */
    private void showMessage(String text, int centerY, boolean reversed)
    {
        this.messageLines = MainCanvas.wrapText(text, 166, font);
        if (centerY == 0)
        {
            this.messageY = 111;
        }
        else
        {
            this.messageY = centerY;
        }
        this.messageReversed = reversed;
        this.repaintNeeded = true;
        // The instance flag gates message drawing in paintScreen; MainCanvas.repaintNeeded is set
        // as well.
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Moves bet from balance into totalBet in two steps. A short balance first gets a 500 loan,
     * counted in overdraftCount and shown as strings[53] for 2000 ms; the call then returns at
     * payStep 1, and the next call only resets payStep, so callers repeat it until no wait is
     * left. Example: balance 30, bet 50 gives 530, then 480.
     */
    private void placeBet(int bet)
    {
        switch (this.payStep)
        {
            case 0:
                if (this.balance < bet)
                {
                    this.overdraftCount++;
                    this.balance += 500;
                    this.showMessage(StringLoader.strings[53], 111, true);
                    this.setWait(2000);
                }
                this.balance -= bet;
                this.totalBet += bet;
                this.updateStatus();
                this.payStep++;
                if (this.waitingTimer)
                {
                    return;
                }
                break;
            case 1:
                break;
            default:
                return;
        }
        this.payStep = 0;
    }

    /**
     * Same as placeBet for the table: short chips take one loan of 500, counted in loanCount.
     */
    private void placeTableBet(int bet)
    {
        // Not stepped like placeBet: the charge is complete in this call and the message wait only
        // delays the caller's next step. Example: chips 40, bet 60 gives 540, then 480.
        if (this.table.chips < bet)
        {
            this.showMessage(StringLoader.strings[54], 111, true);
            this.setWait(2000);
            this.loanCount++;
            this.table.chips = this.table.chips + 500;
        }
        this.table.chips = this.table.chips - bet;
        this.totalBet += bet;
        this.updateStatus();
    }

    // The one generator of the game, which Table's remarks draw on too.
    static final Random random = new Random(System.currentTimeMillis());

    /**
     * Returns 0 to n - 1, so n must be positive. One generator, seeded from the clock once, serves
     * every call.
     */
    private static int randomBelow(int n)
    {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * Plays the table's turn in a betting phase: it scores its hand, shifts the score by its
     * settings and by chance, then folds, matches or raises, and pays through placeTableBet.
     * shouldBet false, used in phases 3, 4, 9 and 10, rules out a raise.
     */
    private void playBettingRound(boolean shouldBet)
    {
        short[] temp = new short[5];

        switch (this.bettingStep)
        {
            case 0:
            {
                this.wantBet = shouldBet;
                // The table's settings; brave is compared with -1, 0 and 1, bluff with 1, and
                // smart sets how often chance steps in.
                int value = this.table.getBluff();
                int aiStrategy = this.table.getBrave();
                int diffLevel = this.table.getSmart();
                IntValue count = new IntValue(0);
                // The rank from evaluateHand is the starting score; temp and count are not read
                // afterwards.
                int currentEval = HandEvaluator.evaluateHand(this.table.deck, temp, count);
                // Example: smart 4 gives 1 in 6, smart 8 or more 1 in 2. A hit on a rank 0 hand
                // sets -4, which folds unless later shifts lift it.
                int bluffChance = 10 - diffLevel;
                if (bluffChance < 2) {
                    bluffChance = 2;
                }
                boolean bluff = randomBelow(bluffChance) == 0;
                if ((bluff) && (currentEval == 0)) {
                    currentEval = -4;
                }
                // A larger pending bet from the player lowers the score for brave -1 or 0; at 100
                // even brave 1 loses one point.
                switch (this.selectedBet) {
                    case 10:
                        if (aiStrategy == -1) {
                            --currentEval;
                        }
                        break;
                    case 25:
                        if (aiStrategy == -1) {
                            --currentEval;
                        }
                        break;
                    case 50:
                        if (aiStrategy == -1) {
                            currentEval -= 2;
                        }
                        if (aiStrategy == 0) {
                            --currentEval;
                        }
                        break;
                    case 100:
                        if (aiStrategy == -1) {
                            currentEval -= 3;
                        }
                        if (aiStrategy == 0) {
                            currentEval -= 2;
                        }
                        if (aiStrategy == 1) {
                            --currentEval;
                        }
                        break;
                    default:
                        break;
                }
                // brave 1 drifts up and -1 down: half the time by at least 1, and one time in
                // eight by 2.
                switch (aiStrategy) {
                    case -1:
                        if (randomBelow(2) == 1)
                        {
                            --currentEval;
                            if (randomBelow(4) == 1) {
                                --currentEval;
                            }
                        }
                        break;
                    case 1:
                        if (randomBelow(2) == 1)
                        {
                            ++currentEval;
                            if (randomBelow(4) == 1) {
                                ++currentEval;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // With bluff 1, half the time a negative score becomes 0 and any other gains 2,
                // then 0 to 5 more is added.
                switch (value) {
                    case 1:
                        if (randomBelow(2) != 1) {
                            break;
                        }
                        if (currentEval < 0) {
                            currentEval = 0;
                        } else {
                            currentEval += 2;
                        }
                        currentEval += randomBelow(6);
                        break;
                    default:
                        break;
                }

                // Outside a fold the table pays at least the pending selectedBet, and a raise adds
                // to it.
                this.wagerAmount = this.selectedBet;

                // For smart below 10, one roll in smart + 2 adds a shift of -4 to 4.
                if (diffLevel < 10) {
                    if (randomBelow(diffLevel + 2) == 0) {
                        currentEval += randomBelow(9) - 4;
                    }
                }
                // Score to raise: -3 to -1 none, 0 to 2 raise 10, 3 and 4 raise 25, 5 and 6 raise
                // 50, 7 and up raise 100. Example: rank 2, pending 25, brave 0, bluff 0, smart 10
                // keeps score 2, so wagerAmount is 35 and selectedBet 10 for the player to match.
                switch (currentEval)
                {
                    case -3:
                    case -2:
                    case -1:
                        if (this.wantBet)
                        {
                            this.wagerAmount += 0;
                            this.selectedBet = 0;
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                        // At diffLevel 5 or more, a table with negative aiStrategy skips the raise
                        // when the chips cannot cover the wager plus the raise.
                        if ((this.wantBet) && ((diffLevel < 5) || (aiStrategy >= 0) || (this.table.chips >= this.wagerAmount + 10)))
                        {
                            this.wagerAmount += 10;
                            this.selectedBet = 10;
                        }
                        break;
                    case 3:
                    case 4:
                        if ((this.wantBet) && ((diffLevel < 5) || (aiStrategy >= 0) || (this.table.chips >= this.wagerAmount + 25)))
                        {
                            this.wagerAmount += 25;
                            this.selectedBet = 25;
                        }
                        break;
                    case 5:
                    case 6:
                        // In this band only brave 1 skips the chip check, where the two lower
                        // bands also let brave 0 through.
                        if ((this.wantBet) && ((diffLevel < 5) || (aiStrategy == 1) || (this.table.chips >= this.wagerAmount + 50)))
                        {
                            this.wagerAmount += 50;
                            this.selectedBet = 50;
                        }
                        break;
                    default:
                        // Covers 7 and up; scores of -4 or less land here too, stop at currentEval
                        // < 7 and fold below.
                        if ((currentEval < 7) || (!this.wantBet) || ((diffLevel >= 5) && (aiStrategy != 1) && (this.table.chips < this.wagerAmount + 100))) {
                            break;
                        }
                        this.wagerAmount += 100;
                        this.selectedBet = 100;
                        break;
                }

                // Without wantBet no raise amount survives, so the player has nothing new to
                // match.
                if (!this.wantBet) {
                    this.selectedBet = 0;
                }

                // The opponent folds on a very weak evaluation
                if (-4 >= currentEval)
                {
                    this.showMessage(StringLoader.strings[55], 111, true);
                    this.table.frame = 2;
                    this.table.loadNextImage();
                    this.roundActive = false;
                    this.setWait(1000);
                    // Step 101 settles the fold as a player win through settleRound(1, 0) and then
                    // ends the turn through step 3.
                    this.bettingStep = 101;
                    return;
                }

                this.bettingStep += 1;
                this.setWait(-1);
                return;
            }

            case 1:
                // After a raise, phases 1, 2, 7 and 8 advance by one so the player answers. After
                // a match, phases 1 and 7 advance by one, 2 and 3 go to hold (5), and 8 and 9 to
                // the showdown (11).
                if (this.selectedBet != 0) {
                    this.showMessage(formatMessage(StringLoader.strings[56], this.selectedBet), 111, true);
                    switch (this.phase)
                    {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                            this.nextPhase = (this.phase + 1);
                            break;
                        default:
                            break;
                    }
                } else {
                    this.showMessage(StringLoader.strings[57], 111, true);
                    switch (this.phase)
                    {
                        case 1:
                        case 7:
                            this.nextPhase = (this.phase + 1);
                            break;
                        case 2:
                        case 3:
                            this.nextPhase = 5;
                            break;
                        case 8:
                        case 9:
                            this.nextPhase = 11;
                            break;
                        default:
                            break;
                    }
                }

                this.setWait(1000);
                this.bettingStep += 1;
                return;

            case 2:
                // The chips pay the pending bet and any raise together. roundActive false hands
                // the next phase to the player.
                this.placeTableBet(this.wagerAmount);
                this.roundActive = false;
                this.bettingStep += 1;
                if (this.waitingTimer || busy) {
                    return;
                }
                break;

            case 3:
                break;

            case 101:
                this.settleRound((short) 1, (short) 0);
                if (!this.waitingTimer && !busy)
                {
                    this.bettingStep = 3;

                    this.setWait(-1);
                    return;
                }
                return;
            default:
                return;
        }
        this.bettingStep = 0;
    }

    /**
     * Replaces the first "%d" in pattern with value; a pattern without it gives an empty string,
     * not the pattern. Example: "x %d y" with 25 gives "x 25 y".
     */
    private static String formatMessage(String pattern, int value)
    {
        int idx = pattern.indexOf("%d", 0);
        if (idx == -1) {
            return "";
        }
        String ret = pattern.substring(0, idx);
        ret += value;
        ret += pattern.substring(idx + 2);
        return ret;
    }

    /**
     * Plays the table's draw in phase 6: it decides how many of its cards to change, advances
     * dealIndex by one for each, shows the count for 2000 ms and sets nextPhase to 7.
     */
    private void drawReplacementCards()
    {
        short nextCard = 0;
        short[] temp = new short[5];
        IntValue count = new IntValue(0);

        // temp receives the values evaluateHand reports for the rank; the cases below read
        // temp[0], temp[1] and temp[4].
        short currentEval = HandEvaluator.evaluateHand(this.table.deck, temp, count);
        // For getSmart below 10, one roll in getSmart + 2 replaces the rank-based choice
        // with a coin flip per card.
        int cheatChance = 1;
        if (this.table.getSmart() < 10) {
            cheatChance = randomBelow(this.table.getSmart() + 2);
        }
        if (cheatChance == 0)
        {
            for (short i = 0; i < 5; i++) {
                if (randomBelow(2) == 1)
                {
                    this.deck.copyCardAt(this.dealIndex);
                    this.dealIndex++;
                    nextCard++;
                }
            }
        } else {
            // With getBrave 1, a rank 1 hand is sometimes given up (1 in 6), and so is a
            // rank 2 hand (1 in 8); all five cards are then counted.
            if (this.table.getBrave() == 1) {
                if (currentEval == 1)
                {
                    if (randomBelow(6) == 0) {
                        currentEval = -1;
                    }
                } else if ((currentEval == 2) && (randomBelow(8) == 0)) {
                    currentEval = -1;
                }
            }
            // Values are compared with getValue only, so every card of a kept value stays. Ranks
            // above 3 count nothing.
            switch (currentEval) {
                // A given-up hand counts all five cards.
                case -1:
                    for (short i = 0; i < 5; i++)
                    {
                        this.deck.copyCardAt(this.dealIndex);
                        this.dealIndex++;
                        nextCard++;
                    }
                    break;
                // Rank 0 counts each card not of value temp[4], and ranks 1 and 3 each card not of
                // value temp[0]. Example: rank 1 with temp[0] 9 and values 9, 9, 3, 5, 12 counts
                // three.
                case 0:
                    for (short i = 0; i < 5; i++)
                    {
                        ShortState card = this.table.deck.cardAt(i);
                        if (card.getValue() != temp[4]) {
                            this.deck.copyCardAt(this.dealIndex);
                            this.dealIndex++;
                            nextCard++;
                        }
                    }
                    break;
                case 1:
                    for (short i = 0; i < 5; i++)
                    {
                        ShortState card = this.table.deck.cardAt(i);
                        if (card.getValue() != temp[0]) {
                            this.deck.copyCardAt(this.dealIndex);
                            this.dealIndex++;
                            nextCard++;
                        }
                    }
                    break;
                case 2:
                    for (short i = 0; i < 5; i++)
                    {
                        ShortState card = this.table.deck.cardAt(i);
                        if ((card.getValue() != temp[1]) && (card.getValue() != temp[0])) {
                            this.deck.copyCardAt(this.dealIndex);
                            this.dealIndex++;
                            nextCard++;
                        }
                    }
                    break;
                case 3:
                    for (short i = 0; i < 5; i++)
                    {
                        ShortState card = this.table.deck.cardAt(i);
                        if (card.getValue() != temp[0]) {
                            this.deck.copyCardAt(this.dealIndex);
                            this.dealIndex++;
                            nextCard++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        String msg;
        // A count of 1 uses strings[59]; 0 and counts of 2 or more use strings[58] with the count.
        if (nextCard == 1) {
            msg = StringLoader.strings[59];
        } else {
            msg = formatMessage(StringLoader.strings[58], nextCard);
        }
        this.showMessage(msg, 111, true);
        this.setWait(2000);

        this.nextPhase = (this.phase + 1);
    }

    /**
     * Settles a round in steps: pays totalBet to the higher result, turns this round's unrepaid
     * loans into lasting debts, repays debts from surpluses over 500, updates the streak, stops
     * the card views, checks the two game-ending limits and flips tableOpens. Callers repeat the
     * call until it returns with no wait and busy clear.
     */
    private void settleRound(short playerResult, short dealerResult)
    {
        switch (this.settleStep)
        {
            case 0:
                this.playerResult = playerResult;
                this.dealerResult = dealerResult;
                if (this.playerResult == this.dealerResult) {
                    this.playerResult = this.dealerResult;
                }
                // Example: the player wins a pot of 740 after one overdraft; 500 is taken back,
                // balance gains 240 and overdraftCount is 0, so step 2 records no debt. On equal
                // results neither branch pays.
                if (this.playerResult > this.dealerResult) {
                    while (this.overdraftCount > 0)
                    {
                        this.totalBet -= 500;
                        if (this.overdraftCount > 0) {
                            overdraftCount--;
                        }
                    }

                    this.balance += this.totalBet;
                }
                // Same rule for the table: each loan taken this round is repaid by 500 out of the
                // pot before the rest goes to the chips. Only unrepaid loans reach step 1.
                if (this.dealerResult > this.playerResult) {
                    while (this.loanCount > 0)
                    {
                        this.totalBet -= 500;
                        loanCount--;
                    }
                    this.table.chips = this.table.chips + this.totalBet;
                }
                this.betSelecting = false;
                this.settleStep += 1;
                if (this.playerResult > this.dealerResult)
                {
                    this.showMessage(StringLoader.strings[65], 111, true);
                    this.setWait(1000);
                    return;
                }
                this.showMessage(StringLoader.strings[66], 111, true);
                this.setWait(1000);
                return;

            case 1:
                // Example: the table borrowed once and lost, so level rises by 1 and hasBorrowed
                // is set.
                if (this.loanCount > 0)
                {
                    this.showMessage(StringLoader.strings[67], 111, true);
                    this.setWait(2000);
                    this.table.level = this.table.level + this.loanCount;
                    this.hasBorrowed = true;
                    this.loanCount = 0;
                    SoundManager.play(2);
                }
                this.settleStep += 1;
                if (this.waitingTimer)
                {
                    return;
                }

            case 2:
                // The player's rule is the same: overdrafts left after a lost round add to
                // creditLines.
                if (this.overdraftCount > 0) {
                    this.showMessage(StringLoader.strings[68], 111, true);
                    this.setWait(2000);
                    this.creditLines += this.overdraftCount;
                    this.overdraftCount = 0;
                    SoundManager.play(1);
                }
                this.settleStep += 1;
                if (this.waitingTimer) {
                    return;
                }

            case 3:
                // Pays table loans back 500 at a time while the chips stay above 500. Example:
                // chips 1300 at level 2 end at chips 300, level 0. Each repayment re-arms the
                // same 2000 wait, so only one pause follows however many are repaid.
                while ((this.table.level > 0) && (this.table.chips > 500))
                {
                    this.table.chips = this.table.chips - 500;
                    this.table.level = this.table.level - 1;
                    this.showMessage(StringLoader.strings[69], 111, true);
                    this.setWait(2000);
                    SoundManager.play(1);
                }
                this.settleStep += 1;
                if (this.waitingTimer) {
                    return;
                }

            case 4:
                // Example: balance 900 with creditLines 2 ends at balance 400 and creditLines 1,
                // since each repayment needs balance above 500.
                while ((this.creditLines > 0) && (this.balance > 500))
                {
                    this.balance -= 500;
                    this.creditLines -= 1;
                    this.showMessage(StringLoader.strings[70], 111, true);
                    this.setWait(2000);
                    SoundManager.play(2);
                }
                this.settleStep += 1;
                if (this.waitingTimer) {
                    return;
                }

            // table.streak counts a run of rounds: positive runs count rounds the table won, negative
            // runs count the rest, and a change of side restarts at 1 or -1. Ties count on the
            // negative side.
            case 5:
                if (this.dealerResult > this.playerResult) {
                    if (this.table.streak > 0)
                    {
                        this.table.setStreak(this.table.streak + 1);
                    }
                    else
                    {
                        this.table.setStreak(1);
                    }
                }
                else if (this.table.streak < 0) {
                    this.table.setStreak(this.table.streak - 1);
                } else {
                    this.table.setStreak(-1);
                }
                this.settleStep += 1;
                // The remark is skipped only when hasBorrowed, which nothing here clears once set,
                // and table.isWon() both hold; the card step then follows at once.
                if (!this.hasBorrowed || !this.table.isWon())
                {
                    this.showMessage(this.table.randomLabel(), 111, true);
                    this.setWait(2000);
                    return;
                }

            case 6:
                this.flipAll = MainCanvas.quickCards;
                this.cardIndex = 0;
                this.settleStep += 1;

            case 7:
                // After the fifth slot, +2 passes over step 8 to the 2000 ms pause of step 9.
                if (this.cardIndex >= 5) {
                    this.settleStep += 2;
                    this.setWait(-1);
                    return;
                }
                this.settleStep += 1;
                break;

            case 8:
                break;

            case 9:
                this.setWait(2000);
                this.settleStep += 1;
                return;

            case 10:
                this.totalBet = 0;
                this.nextPhase = 0;
                // A level of 5 or more ends the game through step 11 and also takes the play
                // screen out of paintScreen.
                this.seatCount = this.table.level;
                if (this.seatCount >= 5)
                {
                    // level is held at 5 and the fixed savedBalance 3100 is written to slotBank as
                    // the P key.
                    this.table.level = 5;
                    this.savedBalance = 3100;
                    this.app.slotBank.buildPKey(MainCanvas.bankSlot, this.savedBalance);
                    this.endDisplayed = true;
                    this.table.loadNextImage();
                    this.showMessage(StringLoader.strings[64], 111, true);
                    this.setWait(2000);
                    MainCanvas.setLabels(null, StringLoader.strings[1]);
                    this.settleStep += 1;
                    return;
                }
                this.settleStep += 2;
                this.setWait(-1);
                return;

            case 11:
                // settleStep does not move past 11, so every later call repeats finishGame.
                finishGame();
                MainCanvas.repaintNeeded = true;
                this.messageLines = null;
                return;

            case 12:
                // Debts of 5 end the game on the plain end screen (gameFinished) with mainState
                // -7, where FIRE exits; +2 still reaches step 14.
                if (this.creditLines >= 5)
                {
                    this.creditLines = 5;
                    this.savedBalance = 3100;
                    this.app.slotBank.buildPKey(MainCanvas.bankSlot, this.savedBalance);
                    this.gameFinished = true;
                    this.dealDone = true;
                    this.showMessage(StringLoader.strings[62], 111, true);
                    this.gameEnded = true;
                    this.needsRedraw = true;
                    this.mainState = -7;
                    MainCanvas.setLabels(null, StringLoader.strings[1]);
                    this.loopStep = 0;
                    // 12 + 2 lands on step 14, so tableOpens still alternates.
                    this.settleStep += 2;
                    return;
                }
                this.settleStep += 2;
                this.setWait(-1);
                return;

            case 13:
                this.settleStep += 1;

            case 14:
                // Alternating tableOpens switches which side opens the betting in the next round
                // (see step 14 of phase 0 in runPhase).
                if (this.tableOpens)
                    this.tableOpens = false;
                else {
                    this.tableOpens = true;
                }
                this.settleStep = 0;
                return;

            default:
                return;
        }

        // Steps 7 and 8 turn the cards one by one
        this.cardSlots[this.cardIndex].stop();
        if (busy)
            return;
        // Once busy clears, the step goes back to 7 for the next slot; while busy, step 8 repeats
        // the stop call.
        this.settleStep -= 1;
        this.cardIndex++;
        this.setWait(-1);
    }

    /**
     * Showdown of phase 11: names the player's rank, stops the player's card views, opens the
     * table's cards, names the table's rank, breaks ties and settles. The name index is 80 - rank,
     * so rank 0 uses strings[80] and rank 8 strings[72].
     */
    private void evaluateHands()
    {
        IntValue rowCount = new IntValue(0);

        switch (this.drawStep) {
            case 0:
            {
                // rowCount is shared, so playerKicker must be copied before the table's call
                // overwrites it.
                this.playerRank = HandEvaluator.evaluateHand(this.playerHand, this.playerCards, rowCount);
                this.playerKicker = rowCount.value;

                this.dealerRank = HandEvaluator.evaluateHand(this.table.deck, this.dealerCards, rowCount);
                this.dealerKicker = rowCount.value;

                // Only a non-empty list is sorted; sortShorts may change the count, which is read
                // back.
                if (this.playerKicker != 0) {
                    rowCount.value = this.playerKicker;
                    HandEvaluator.sortShorts(this.playerCards, rowCount);
                    this.playerKicker = rowCount.value;
                }
                if (this.dealerKicker != 0)
                {
                    rowCount.value = this.dealerKicker;
                    HandEvaluator.sortShorts(this.dealerCards, rowCount);
                    this.dealerKicker = rowCount.value;
                }

                String msg = StringLoader.strings[71];
                switch (this.playerRank) {
                    case 0:
                        msg += StringLoader.strings[80];
                        break;
                    case 1:
                        msg += StringLoader.strings[79];
                        break;
                    case 2:
                        msg += StringLoader.strings[78];
                        break;
                    case 3:
                        msg += StringLoader.strings[77];
                        break;
                    case 4:
                        msg += StringLoader.strings[76];
                        break;
                    case 5:
                        msg += StringLoader.strings[75];
                        break;
                    case 6:
                        msg += StringLoader.strings[74];
                        break;
                    case 7:
                        msg += StringLoader.strings[73];
                        break;
                    case 8:
                        msg += StringLoader.strings[72];
                        break;
                    default:
                        break;
                }

                this.showMessage(msg, 111, true);
                this.revealHand = MainCanvas.quickCards;
                this.setWait(1000);
                this.loopIndex = 0;
                this.drawStep += 1;
                return;
            }

            // Steps 1 and 2 alternate: one player card has its mark toggled, then its slot is
            // stopped, for slots 0 to 4.
            case 1:
                if (this.loopIndex < 5) {
                    ShortState card = this.playerHand.cardAt(this.loopIndex);
                    card.toggleMark();
                    this.drawStep += 1;
                    this.setWait(-1);
                    return;
                }
                this.setWait(-1);
                this.drawStep += 2;
                return;

            case 2:
                this.cardSlots[this.loopIndex].stop();
                if (busy)
                    return;
                this.loopIndex++;
                this.setWait(-1);
                this.drawStep -= 1;
                return;

            case 3:
                this.table.frame = 3;
                this.table.loadNextImage();
                this.revealHand = MainCanvas.quickCards;
                this.loopIndex = 0;
                this.drawStep += 1;

            case 4:
                if (this.loopIndex < 5)
                {
                    ShortState card = this.table.deck.cardAt(this.loopIndex);

                    // The table's cards lose the mark before their views open.
                    card.setMarked(false);

                    // The slot views are reused for the table's cards, so each gets the card's
                    // suit and value before animateOpen.
                    this.cardSlots[this.loopIndex].setCard(card.getSuit(), card.getValue());
                    this.drawStep += 1;
                    this.setWait(-1);
                    return;
                }
                this.drawStep += 2;
                this.setWait(-1);
                return;

            case 5:
                this.cardSlots[this.loopIndex].animateOpen(this.revealHand, false);
                if (busy)
                    return;
                this.loopIndex++;
                this.drawStep -= 1;
                this.setWait(-1);
                return;

            case 6:
            {
                String msg = StringLoader.strings[81];
                switch (this.dealerRank)
                {
                    case 0:
                        msg += StringLoader.strings[80];
                        break;
                    case 1:
                        msg += StringLoader.strings[79];
                        break;
                    case 2:
                        msg += StringLoader.strings[78];
                        break;
                    case 3:
                        msg += StringLoader.strings[77];
                        break;
                    case 4:
                        msg += StringLoader.strings[76];
                        break;
                    case 5:
                        msg += StringLoader.strings[75];
                        break;
                    case 6:
                        msg += StringLoader.strings[74];
                        break;
                    case 7:
                        msg += StringLoader.strings[73];
                        break;
                    case 8:
                        msg += StringLoader.strings[72];
                        break;
                    default:
                        break;
                }

                this.showMessage(msg, 111, true);
                this.setWait(1000);
                this.drawStep += 1;
                return;
            }

            case 7:
                // Any card present in both hands shows an error and blocks the thread for 5
                // seconds through pause; play then goes on.
                for (short i = 0; i < 5; i++) {
                    for (short j = 0; j < 5; j++) {
                        if ((this.playerHand.copyCardAt(i).getValue() == this.table.deck.copyCardAt(j).getValue()) &&
                                (this.playerHand.copyCardAt(i).getSuit() == this.table.deck.copyCardAt(j).getSuit()))
                        {
                            this.showMessage("ERROR:DOUBLE CARDS!!", 111, true);
                            pause(5000);
                        }
                    }
                }

                // Both hands are sorted before the full-hand comparison below reads them by index.
                this.playerHand.sortCards(false);
                this.table.deck.sortCards(false);

                // Equal ranks are decided by the ranking cards, then by the highest card
                if (this.dealerRank == this.playerRank) {
                    // The first differing entry raises that side's rank by 1 for settleRound to
                    // compare. Example: both rank 1 with count 1, playerCards[0] 11 against
                    // dealerCards[0] 7, so playerRank becomes 2 and the player wins.
                    for (short i = (short) (this.playerKicker - 1); i >= 0; i--)
                    {
                        if (this.playerCards[i] > this.dealerCards[i])
                        {
                            this.playerRank++;
                            break;
                        }
                        if (this.dealerCards[i] > this.playerCards[i])
                        {
                            this.dealerRank++;
                            break;
                        }
                    }

                    if (this.playerRank == this.dealerRank) {
                        for (short i = 0; i < 5; i++)
                        {
                            if (this.playerHand.copyCardAt(i).getValue() < this.table.deck.copyCardAt(i).getValue())
                            {
                                this.dealerRank++;
                                // Setting i to 5 ends the loop at the first differing value.
                                i = 5;
                            }
                            else if (this.playerHand.copyCardAt(i).getValue() > this.table.deck.copyCardAt(i).getValue())
                            {
                                this.playerRank++;
                                i = 5;
                            }
                        }
                    }
                }
                this.drawStep += 1;

            case 8:
                // Ranks still equal here make settleRound pay neither side.
                this.settleRound(this.playerRank, this.dealerRank);
                if (!busy && !this.waitingTimer)
                {
                    this.drawStep = 0;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Deals a prepared hand into targetDeck when a side's luck roll succeeds. Each of the four
     * patterns comes up for 4 of the 16 values: five requests for one value, two of one value and
     * three of another, five of one suit, or five consecutive values. Each card's mark is set
     * to marked.
     */
    private void dealCards(Deck targetDeck, boolean marked)
    {
        int pattern = randomBelow(16);

        switch (pattern) {
            case 0:
            case 1:
            case 2:
            case 3:
            {
                // Values run from 2 to 14; findCard receives the value with suit -1, or the suit
                // with value -1.
                int val = 2 + randomBelow(13);
                for (int i = 0; i < 5; i++) {
                    // Every request advances dealIndex by one, as a plain deal does.
                    ShortState card = this.deck.findCard(this.dealIndex, (short) val, (short) -1);
                    this.dealIndex++;
                    card.setMarked(marked);
                    targetDeck.addCard(card);
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // v1 and v2 can come out equal, which asks for five cards of one value.
                int v1 = 2 + randomBelow(13);
                int v2 = 2 + randomBelow(13);
                for (int i = 0; i < 2; i++) {
                    ShortState card = this.deck.findCard(this.dealIndex, (short) v1, (short) -1);
                    this.dealIndex++;
                    card.setMarked(marked);
                    targetDeck.addCard(card);
                }
                for (int i = 0; i < 3; i++) {
                    ShortState card = this.deck.findCard(this.dealIndex, (short) v2, (short) -1);
                    this.dealIndex++;
                    card.setMarked(marked);
                    targetDeck.addCard(card);
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            {
                int suit = randomBelow(4);
                for (int i = 0; i < 5; i++) {
                    ShortState card = this.deck.findCard(this.dealIndex, (short) -1, (short) suit);
                    this.dealIndex++;
                    card.setMarked(marked);
                    targetDeck.addCard(card);
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            {
                // Starts run from 2 to 10, so the fifth request is at most 14. Example: start 6
                // asks for 6, 7, 8, 9 and 10.
                int start = 2 + randomBelow(9);
                for (int i = 0; i < 5; i++) {
                    ShortState card = this.deck.findCard(this.dealIndex, (short) start, (short) -1);
                    this.dealIndex++;
                    start++;
                    card.setMarked(marked);
                    targetDeck.addCard(card);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called on every loopStep 5 pass after playBet, so the phase restarts at substep 0 even when
     * nextPhase is unchanged.
     */
    private void enterPhase()
    {
        this.phase = this.nextPhase;
        this.substep = 0;
    }

    // A phase whose step is out of range falls through to the next phase.
    private void runPhase()
    {
        switch (this.phase)
        {
            case 0:
                switch (this.substep)
                {
                    // -1 marks a finished phase; runTick sees it and moves to loopStep 7.
                    case -1:
                        return;
                    // Step 0 jumps to 4; no steps 1 to 3 exist in phase 0.
                    case 0:
                        this.substep = 4;
                    case 4:
                        this.playerLucky = false;
                        this.dealerLucky = false;
                        // The values persistProgress stores later are taken here, before the ante.
                        this.savedChips = this.table.chips;
                        this.savedBalance = this.balance;
                        this.overdraftCount = 0;
                        this.loanCount = 0;
                        this.table.frame = 0;
                        this.table.loadNextImage();
                        this.updateStatus();
                        // Both hands are emptied, a full deck is rebuilt and shuffled and
                        // dealIndex starts over every round.
                        this.playerHand.clear();
                        this.table.deck.clear();
                        this.deck.clear();
                        this.deck.fillDeck();
                        this.deck.shuffle();
                        this.dealIndex = 0;
                        // dealerLucky is 1 in max(2, 20 - level - getLuck()), so level 1 with
                        // 3 gives 1 in 16. playerLucky is 1 in max(2, 20 + level - getPlayerLuck()).
                        // Each unpaid table loan makes the player's luck rarer and the table's
                        // more frequent.
                        if (this.table.getLuck() > 0) {
                            int chance = 20 - this.table.level - this.table.getLuck();
                            if (chance < 2) {
                                chance = 2;
                            }
                            this.dealerLucky = (randomBelow(chance) == 0);
                        }
                        if (this.table.getPlayerLuck() > 0) {
                            int chance = 20 + this.table.level - this.table.getPlayerLuck();
                            if (chance < 2) {
                                chance = 2;
                            }
                            this.playerLucky = (randomBelow(chance) == 0);
                        }
                        this.substep += 1;
                        // With table.over set, the table's settings are shown once for 4000 ms.
                        if ((this.firstFrame) && (this.table.over)) {
                            String debug = "Cheatsettings active smart=" + this.table.getSmart() + " brave=" + this.table.getBrave() + " bluff=" + this.table.getBluff() + " luck=" + this.table.getLuck() + " playerluck=" + this.table.getPlayerLuck();
                            this.showMessage(debug, 111, true);
                            this.setWait(4000);
                            return;
                        }
                    case 5:
                        this.firstFrame = false;
                        if (!this.dealDone) {
                            this.showMessage(StringLoader.strings[47], 111, true);
                        }
                        this.substep += 1;
                        this.setWait(1000);
                        return;
                    case 6:
                        // Ante of 10 from each side; placeBet is repeated until its loan message,
                        // if any, is over.
                        this.placeBet(10);
                        if (this.waitingTimer || busy) {
                            return;
                        }
                        this.substep += 1;
                    case 7:
                        this.placeTableBet(10);
                        this.substep += 1;
                        if (this.waitingTimer || busy) {
                            return;
                        }
                    case 8:
                        this.selectedBet = 0;
                        this.playerHand.resize((short) 5);
                        if (this.playerLucky)
                        {
                            this.dealCards(this.playerHand, true);
                        }
                        else
                        {
                            for (short i = 0; i < 5; i++) {
                                ShortState card = this.deck.copyCardAt(this.dealIndex);
                                this.dealIndex++;
                                // Player cards are dealt with the mark set and cleared one by one
                                // in steps 12 and 13; the table's are dealt with it cleared.
                                card.setMarked(true);
                                this.playerHand.addCard(card);
                            }
                        }
                        this.playerHand.sortCards(false);
                        this.showCards = MainCanvas.quickCards;
                        this.cardPos = 0;
                        this.substep += 1;
                        SoundManager.play(4);
                    case 9:
                    {
                        ShortState card = this.playerHand.copyCardAt(this.cardPos);
                        short suit = card.getSuit();
                        short value = card.getValue();
                        // Step 9 loads a slot and step 10 opens it; subtracting 1 returns to step
                        // 9 for cardPos 1 to 4.
                        this.cardSlots[this.cardPos].setCard(suit, value);
                        this.substep += 1;
                    }
                    case 10:
                        this.cardSlots[this.cardPos].animateOpen(this.showCards, true);
                        if (busy)
                            return;
                        if (this.cardPos < 4) {
                            this.cardPos++;
                            this.substep -= 1;
                            return;
                        }
                        this.substep += 1;
                    case 11:
                        this.table.deck.resize((short) 5);
                        if (this.dealerLucky) {
                            this.dealCards(this.table.deck, false);
                        } else {
                            for (short i = 0; i < 5; i++) {
                                ShortState card = this.deck.copyCardAt(this.dealIndex);
                                this.dealIndex++;
                                card.setMarked(false);
                                this.table.deck.addCard(card);
                            }
                        }
                        this.table.deck.sortCards(false);
                        this.table.frame = 2;
                        this.table.loadNextImage();
                        this.updateStatus();
                        this.showCards = MainCanvas.quickCards;
                        this.cardPos = 0;
                        this.substep += 1;
                    case 12:
                        // Each of the player's cards has its mark cleared before its slot flips; a
                        // 5 ms wait is armed, but step 13 starts the flip in the same call.
                        this.playerHand.cardAt(this.cardPos).setMarked(false);
                        SoundManager.play(3);
                        this.setWait(5);
                        this.substep += 1;
                    case 13:
                        this.cardSlots[this.cardPos].animateFlip(this.showCards);
                        if (busy)
                            return;
                        if (this.cardPos < 4) {
                            this.cardPos++;
                            this.substep -= 1;
                            return;
                        }
                        this.substep += 1;
                    case 14:
                        this.table.frame = 1;
                        this.table.loadNextImage();
                        this.updateStatus();
                        // With roundActive false the player acts first in phase 1, otherwise the
                        // table; tableOpens decides which.
                        if (!this.tableOpens) {
                            this.roundActive = false;
                        }
                        else
                        {
                            this.roundActive = true;
                        }
                        this.nextPhase = 1;
                        this.betSelecting = false;
                        this.holdSelecting = false;
                        // Progress is stored here once per round; at level 5 or more dealDone is
                        // set instead.
                        if (this.table.level < 5) {
                            this.persistProgress();
                        }
                        else
                        {
                            this.dealDone = true;
                        }
                        if (this.checkCode == -234) {
                            this.checkCode = 3437;
                        }
                        this.substep = -1;
                        return;
                    default:
                        break;
                }

            case 1:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        // roundActive false prompts the player with the chip row open and ends the
                        // phase at -1 until a key request is played.
                        if (!this.roundActive)
                        {
                            this.setBetSide(true);
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            // The cursor is reset only when selection starts, not on repeated
                            // prompts.
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        // The table acts with raises allowed; its phase choice is left in
                        // nextPhase.
                        this.playBettingRound(true);
                        if (!this.waitingTimer && !busy)
                        {
                            this.betSelecting = false;
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 2:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        if (!this.roundActive)
                        {
                            this.setBetSide(true);
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(true);
                        if (!this.waitingTimer && !busy)
                        {
                            this.betSelecting = false;
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 3:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        if (!this.roundActive)
                        {
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            // In phase 3 the chip row is closed, so the player can only match or
                            // fold.
                            this.setBetSide(false);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(false);
                        if (!this.waitingTimer && !busy)
                        {
                            this.betSelecting = false;
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 4:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        // Phase 4 prompts with the chip row closed and leaves betSelecting as it
                        // was.
                        if (!this.roundActive)
                        {
                            this.needsRedraw = true;
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            this.setBetSide(false);
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(false);
                        if (!this.waitingTimer && !busy)
                        {
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 5:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        // The hold prompt makes buttons[2] the SEL target and starts the cursor on
                        // the card row.
                        this.needsRedraw = true;
                        this.showMessage(StringLoader.strings[49], 111, true);
                        this.setHoldButtons(true);
                        this.setBetButton(false);
                        this.setBetSide(false);
                        if ((MainCanvas.enabledFlag) && (!this.holdSelecting)) {
                            this.holdSelecting = true;
                            this.setDefaultCursor();
                        }
                        // Step 2 ends the phase on the next call, after the prompt has been set up
                        // once.
                        this.substep += 1;
                        return;
                    case 2:
                        this.substep = -1;
                        return;
                    default:
                        break;
                }

            case 6:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        // drawReplacementCards sets nextPhase 7 and a 2000 ms wait; step 2 holds
                        // until both wait and busy are over.
                        this.drawReplacementCards();
                        this.substep += 1;
                    case 2:
                        if (this.waitingTimer || busy) {
                            return;
                        }
                        this.betSelecting = false;
                        this.holdSelecting = false;
                        this.substep += 1;
                        this.substep = -1;
                        return;
                    case 3:
                        this.substep = -1;
                        return;
                    default:
                        break;
                }

            case 7:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        // The opener of the second betting round follows the same tableOpens as
                        // the first.
                        if (!this.tableOpens)
                        {
                            this.roundActive = false;
                        }
                        else
                        {
                            this.roundActive = true;
                        }
                        this.substep += 1;
                    case 2:
                        if (!this.roundActive)
                        {
                            this.setBetSide(true);
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 3:
                        this.playBettingRound(true);
                        if (!this.waitingTimer && !busy)
                        {
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 8:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        if (!this.roundActive)
                        {
                            this.setBetSide(true);
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(true);
                        if (!this.waitingTimer && !busy)
                        {
                            this.betSelecting = false;
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 9:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        if (!this.roundActive)
                        {
                            this.setBetButton(true);
                            this.setDrawButton(true);
                            this.setBetSide(false);
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            if ((MainCanvas.enabledFlag) && (!this.betSelecting)) {
                                this.betSelecting = true;
                                this.setDefaultCursor();
                            }
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(false);
                        if (!this.waitingTimer && !busy)
                        {
                            this.betSelecting = false;
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 10:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                    case 1:
                        if (!this.roundActive)
                        {
                            this.needsRedraw = true;
                            this.showMessage(StringLoader.strings[48], 111, true);
                            this.setBetSide(false);
                            this.substep = -1;
                            return;
                        }
                        this.substep += 1;
                    case 2:
                        this.playBettingRound(false);
                        if (!this.waitingTimer && !busy)
                        {
                            this.substep = -1;
                        }
                        return;
                    default:
                        break;
                }

            case 11:
                switch (this.substep)
                {
                    case -1:
                        return;
                    case 0:
                        this.substep += 1;
                        break;
                    // evaluateHands keeps its own drawStep, so this phase only repeats it until it
                    // finishes.
                    case 1:
                        break;
                    default:
                        return;
                }
                this.evaluateHands();
                if (!this.waitingTimer && !busy)
                {
                    this.substep = -1;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Draws the lower panel: a white area from y 113, the background image, the four chips with
     * their labels, the footer and MainCanvas tiles. Anchor 20 is TOP|LEFT and 17 TOP|HCENTER in
     * the MIDP Graphics constants.
     */
    private void paintBackground(Graphics g)
    {
        int oldColor = g.getColor();
        g.setColor(16777215);
        g.fillRect(0, 113, 176, 204);
        g.setColor(oldColor);

        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, 20);
        }

        if (this.chipBarImage != null) {
            // Chip i sits at x 4 + 43i, and paintScreen's highlight at 3 + 43 * cursorCol lines up
            // with it. Example: cursorCol 2 highlights x 89 over the chip at x 90 labelled 50.
            for (int i = 0; i < 4; i++) {
                g.drawImage(this.chipImage, 4 + i * 43, 131, 20);
                int textX = 28 + i * 43 - 3;
                betChips[i].draw(g, textX, 135, 17);
            }
        }

        g.setClip(0, 0, 176, 204);

        if (this.footerImage != null) {
            g.drawImage(this.footerImage, 0, 113, 20);
        }

        MainCanvas.drawTiles(g, 1);
    }

    /**
     * Draws five card frames 33 pixels apart: vertical edges at x 7 + 33i and 38 + 33i from y 148
     * to 186, horizontal edges one pixel outside at y 147 and 187.
     */
    private static void paintGrid(Graphics g)
    {
        g.setClip(0, 0, 176, 204);

        int oldColor = g.getColor();
        g.setColor(5855577);

        for (int i = 0; i < 5; ++i) {
            int x = i * 33;
            int y = 148;
            int h = 38;

            g.drawLine(7 + x, y, 7 + x, y + h);
            g.drawLine(38 + x, y, 38 + x, y + h);

            g.drawLine(8 + x, y - 1, 37 + x, y - 1);
            g.drawLine(8 + x, y + h + 1, 37 + x, y + h + 1);
        }

        g.setColor(oldColor);
    }

    /**
     * Draws messageLines centred on x 88. Reversed mode goes from the last line upward with anchor
     * 33 (BOTTOM|HCENTER), so the message ends at messageY; otherwise it runs down from messageY
     * with anchor 17. Example: three lines with fontHeight h at messageY 111 have bottoms at 111 -
     * 2h, 111 - h and 111.
     */
    private void paintMessages(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        if (this.messageLines == null) {
            return;
        }
        int y = this.messageY;
        if (this.messageReversed) {
            for (int i = this.messageLines.length - 1; i >= 0; i--) {
                MainCanvas.drawOutlinedText(g, font, this.messageLines[i], 88, y, 33, textColor, textShadowColor);
                y -= fontHeight;
            }
        } else {
            for (int i = 0; i <= this.messageLines.length - 1; i++) {
                MainCanvas.drawOutlinedText(g, font, this.messageLines[i], 88, y, 17, textColor, textShadowColor);
                y += fontHeight;
            }
        }
    }

    /**
     * Picks one of three screens: the table picture with messages once endDisplayed, a plain
     * screen with messages once gameFinished, or the full play screen while seatCount is below 5.
     */
    protected final void paintScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 204);

        if (this.endDisplayed)
        {
            if (this.table != null)
            {
                this.table.draw(g);
                paintMessages(g);
                return;
            }
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
            return;
        }
        if (this.gameFinished)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
            int oc = textColor;
            int os = textShadowColor;
            // The shared static colors are changed for this one draw and put back right after.
            textShadowColor = 0;
            textColor = 12632256;
            paintMessages(g);
            textColor = oc;
            textShadowColor = os;
            return;
        }
        if (this.seatCount < 5)
        {
            // The table picture is redrawn only on frames where repaintNeeded is set.
            if ((this.table != null) && (this.repaintNeeded))
            {
                this.table.draw(g);
            }
            g.setColor(5798091);
            g.drawLine(0, 112, 176, 112);
            paintBackground(g);
            g.setColor(0);
            // One TextRenderer draws all three status values, its text replaced before each draw.
            this.statusText.setText(statusLines[0], 0);
            this.statusText.draw(g, 28, 11, 17);
            this.statusText.setText(statusLines[1], 0);
            this.statusText.draw(g, 88, 11, 17);
            this.statusText.setText(statusLines[2], 0);
            this.statusText.draw(g, 145, 11, 17);
            paintGrid(g);
            for (int i = 0; i < 5; ++i)
            {
                this.cardSlots[i].draw(g);
            }
            // buttons[2].visible decides the layout: the hold view shows buttons[2] alone,
            // otherwise buttons[0] and buttons[1] are drawn.
            if (this.buttons[2].visible)
            {
                this.buttons[2].draw(g);
            }
            else
            {
                this.buttons[0].draw(g);
                this.buttons[1].draw(g);
            }
            // In hold mode row 1 puts the arrow at buttons[2] and row 0 the mark on card
            // cursorCol; in bet mode row 1 puts the arrow at x 0 or 88 beside buttons[0] or
            // buttons[1], and row 0 the chip highlight.
            if (this.holdSelecting)
            {
                if (this.cursorRow > 0) {
                    g.drawImage(this.arrowImage, 0, this.buttons[2].posY - 5, 20);
                }
                else {
                    g.drawImage(this.holdMarkImage, this.cardSlots[this.cursorCol].getPosX() - 2, this.cardSlots[this.cursorCol].getPosY() - 2, 20);
                }
            }
            else if (this.betSelecting) {
                if (this.cursorRow > 0) {
                    int sideIdx = 0;
                    int offset = 0;
                    if (this.cursorCol > 0) {
                        sideIdx = 1;
                        offset = 88;
                    }

                    g.drawImage(this.arrowImage, offset, this.buttons[sideIdx].posY - 5, 20);
                } else {
                    g.drawImage(this.highlightImage, 3 + this.cursorCol * 43, 130, 20);
                }
            }
        }
        else
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
        }
        // Messages are drawn last, over everything, and clearing the flag makes later frames skip
        // the table and messages until something sets it again.
        if (this.repaintNeeded)
        {
            paintMessages(g);
            this.repaintNeeded = false;
        }
    }

    /**
     * Drops this object's references to the loaded images and asks for a collection with
     * System.gc().
     */
    private void releaseImages()
    {
        this.cardBackImage = null;
        this.lowSheetImage = null;
        this.highSheetImage = null;
        this.holdMarkImage = null;
        this.arrowImage = null;
        this.highlightImage = null;
        this.backgroundImage = null;
        this.chipBarImage = null;
        this.footerImage = null;

        System.gc();
    }

    /**
     * Ends play: releases images, sets dealDone, endDisplayed and gameEnded, and puts handleKey in
     * state -7, where FIRE leads runTick to return false.
     */
    private void finishGame()
    {
        this.releaseImages();
        this.dealDone = true;
        this.endDisplayed = true;
        this.needsRedraw = true;
        this.gameEnded = true;
        this.mainState = -7;
    }

    /**
     * Key handling as its own step machine, run at loopStep 1 with the key read in loopStep 0.
     * States 0 and 3 route the key, state 5 moves the cursor or records a request, and states 6 to
     * 13 and BET_RESET play stepped actions, staying put while those wait.
     */
    private void handleKey(int input)
    {
        switch (this.mainState)
        {
            case -7:
                // After the game ends, FIRE moves loopStep to 2, where screenState 7 stops
                // runTick; any other key waits for the next one.
                if ((input & FIRE) != 0)
                {
                    this.screenState = 7;
                    this.loopStep += 1;
                    return;
                }
                this.needsRedraw = true;
                this.loopStep = 0;
                return;

            case 0:
                // FIRE also quits from the ordinary state.
                if ((input & FIRE) != 0)
                {
                    this.screenState = 7;
                    this.mainState = 0;
                    this.loopStep += 1;
                    return;
                }

                // The statuses written by setHoldButtons, setBetButton and setDrawButton decide the
                // route. Status 1 on buttons[0] leads to state 1, which sets sequencePending.
                // Status 1 on buttons[2] leads to the redraw in BET_RESET.
                if ((input & SEL) != 0)
                {
                    if (this.buttons[0].status == 1)
                    {
                        this.mainState += 1;
                    }
                    else if (this.buttons[2].status == 1)
                    {
                        this.mainState = BET_RESET;
                    }
                    this.setWait(-1);
                    return;
                }
                // Other keys go to state 3 and, with no FIRE bit, on to state 5, the cursor and
                // select handler.
                this.mainState += 3;
                this.setWait(-1);
                return;

            case 1:
                // The SEL shortcut for buttons[0]: a fold request, then the cursor goes to the
                // first button.
                this.sequencePending = true;
                this.cursorRow = 1;
                this.cursorCol = 0;
                this.mainState += 1;
                break;

            case 2:
                break;

            case 3:
                if (((input & FIRE) != 0) && (this.buttons[1].status == 1))
                {
                    this.mainState += 1;
                    this.setWait(-1);
                    return;
                }
                this.mainState += 2;
                this.setWait(-1);
                return;

            case 4:
                // A match request; the cursor is left on the second button.
                this.actionPending = true;
                this.cursorRow = 1;
                this.cursorCol = 1;
                if (this.dealDone)
                {
                    this.screenState = 7;
                }
                this.mainState = 0;
                this.loopStep += 1;
                return;

            case 5:
                if (((input & 0x1080) != 0) && (this.dealDone))
                {
                    this.screenState = 7;
                }
                // left
                if ((input & 0x804) != 0)
                {
                    if (this.holdSelecting)
                    {
                        // In hold mode left and right wrap over cards 0 to 4, and only on row 0.
                        if (this.cursorRow == 0 && --this.cursorCol < 0)
                        {
                            this.cursorCol = 4;
                        }
                    }
                    else if (this.betSelecting)
                    {
                        switch (this.cursorRow)
                        {
                            case 0:
                                // Chips wrap over 0 to 3 only with BET_SIDE_LEFT; the button row
                                // always wraps over 0 and 1.
                                if (this.betSide == BET_SIDE_LEFT && --this.cursorCol < 0)
                                {
                                    this.cursorCol = 3;
                                }
                                break;
                            case 1:
                                if (--this.cursorCol < 0)
                                {
                                    this.cursorCol = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // After a cursor move, loopStep 0 with needsRedraw set waits for the next key.
                    this.needsRedraw = true;
                    MainCanvas.repaintNeeded = true;
                    this.loopStep = 0;
                    this.mainState = 0;
                    return;
                }
                // right
                if ((input & 0x2008) != 0)
                {
                    if (this.holdSelecting)
                    {
                        if (this.cursorRow == 0 && ++this.cursorCol > 4)
                        {
                            this.cursorCol = 0;
                        }
                    }
                    else if (this.betSelecting)
                    {
                        switch (this.cursorRow)
                        {
                            case 0:
                                if (this.betSide == BET_SIDE_LEFT && ++this.cursorCol > 3)
                                {
                                    this.cursorCol = 0;
                                }
                                break;
                            case 1:
                                if (++this.cursorCol > 1)
                                {
                                    this.cursorCol = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    this.needsRedraw = true;
                    MainCanvas.repaintNeeded = true;
                    this.loopStep = 0;
                    this.mainState = 0;
                    return;
                }
                // down
                if ((input & 0x201) != 0)
                {
                    if (this.holdSelecting)
                    {
                        // Down goes to the button row and resets the column to 0; on that row it
                        // changes nothing.
                        if (++this.cursorRow > 1)
                        {
                            this.cursorRow = 1;
                        }
                        else
                        {
                            this.cursorCol = 0;
                        }
                    }
                    else if (this.betSelecting)
                    {
                        if (++this.cursorRow > 1)
                        {
                            this.cursorRow = 1;
                        }
                        else
                        {
                            this.cursorCol = 0;
                        }
                    }
                    this.needsRedraw = true;
                    MainCanvas.repaintNeeded = true;
                    this.loopStep = 0;
                    this.mainState = 0;
                    return;
                }
                // up
                if ((input & 0x8002) != 0)
                {
                    if (this.holdSelecting)
                    {
                        if (--this.cursorRow < 0)
                        {
                            this.cursorRow = 0;
                        }
                        else
                        {
                            this.cursorCol = 0;
                        }
                    }
                    else if (this.betSelecting)
                    {
                        // Up from the button row reaches the chip row only with BET_SIDE_LEFT;
                        // otherwise the row is set back to 1.
                        if (--this.cursorRow < 0)
                        {
                            this.cursorRow = 0;
                        }
                        else if (this.betSide == BET_SIDE_LEFT)
                        {
                            this.cursorCol = 0;
                        }
                        else
                        {
                            this.cursorRow = 1;
                        }
                    }
                    this.needsRedraw = true;
                    MainCanvas.repaintNeeded = true;
                    this.loopStep = 0;
                    this.mainState = 0;
                    return;
                }
                // select
                if ((input & 0x1090) != 0)
                {
                    if (this.holdSelecting)
                    {
                        // On the button row in hold mode, select runs playRedraw through state 13;
                        // on the card row, state 12 runs discardCard for slot cursorCol + 1.
                        if (this.cursorRow > 0)
                        {
                            this.mainState += 8;
                            this.setWait(-1);
                            return;
                        }
                        switch (this.cursorCol) {
                            case 0:
                                this.holdChoice = 1;
                                this.mainState += 7;
                                this.setWait(-1);
                                return;
                            case 1:
                                this.holdChoice = 2;
                                this.mainState += 7;
                                this.setWait(-1);
                                return;
                            case 2:
                                this.holdChoice = 3;
                                this.mainState += 7;
                                this.setWait(-1);
                                return;
                            case 3:
                                this.holdChoice = 4;
                                this.mainState += 7;
                                this.setWait(-1);
                                return;
                            case 4:
                                this.holdChoice = 5;
                                this.mainState += 7;
                                this.setWait(-1);
                                return;
                            default:
                                break;
                        }
                    }
                    else if (this.betSelecting)
                    {
                        // Button row: column 0 requests the fold and column 1 the match. Chip row:
                        // columns 0 to 3 request a raise of 10, 25, 50 or 100, played by playBet
                        // at loopStep 5.
                        if (this.cursorRow > 0)
                        {
                            switch (this.cursorCol) {
                                case 0:
                                    this.sequencePending = true;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                case 1:
                                    this.actionPending = true;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            switch (this.cursorCol)
                            {
                                case 0:
                                    this.betPlaced = true;
                                    this.betAmount = 10;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                case 1:
                                    this.betPlaced = true;
                                    this.betAmount = 25;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                case 2:
                                    this.betPlaced = true;
                                    this.betAmount = 50;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                case 3:
                                    this.betPlaced = true;
                                    this.betAmount = 100;
                                    this.loopStep += 1;
                                    this.mainState = 0;
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Any other key, or a select with no mode on, waits for the next key.
                this.loopStep = 0;
                this.mainState = 0;
                this.needsRedraw = true;
                return;

            // States 6 to 13 repeat their step method each tick until it leaves no wait and busy
            // is clear, then move loopStep on.
            case 6:
                this.playMessages();
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 7:
                this.playDealing();
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 8:
                this.playBet(true, 10);
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 9:
                this.playBet(true, 25);
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 10:
                this.playBet(true, 50);
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 11:
                this.playBet(true, 100);
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 12:
                this.discardCard(this.holdChoice);
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            case 13:
                this.playRedraw();
                if ((this.waitingTimer) || (busy))
                    return;
                this.mainState = 0;
                this.loopStep += 1;
                return;
            // After the hold view's SEL redraw, state 2 finishes the key cycle with the cursor on
            // the button row.
            case BET_RESET:
                this.playRedraw();
                if ((this.waitingTimer) || (busy))
                    return;
                this.cursorRow = 1;
                this.cursorCol = 0;
                this.mainState = 2;
                this.setWait(-1);
                return;
            default:
                return;
        }

        // Steps 1 and 2 end here
        if (this.dealDone)
        {
            // With dealDone set, finishing a request here also leaves the game.
            this.screenState = 7;
        }
        this.mainState = 0;
        this.loopStep += 1;
    }

    /**
     * Runs one frame: CardView.speed takes delta, an armed wait is counted down, and loopStep
     * picks one stage. A pass goes -1 (drop the key), 0 (wait for a key if needsRedraw), 1
     * handleKey, 2 start or exit, 3 playDealing, 4 playMessages, 5 playBet and enterPhase, 6
     * runPhase, 7 end check. Returns false at screenState 7 and for an unknown loopStep.
     */
    final boolean runTick(int input, int delta)
    {
        CardView.speed = delta;

        if (this.waitingTimer)
        {
            // The tick that ends a wait goes on to run its stage in the same call.
            if (this.waitElapsed < this.waitLimit)
            {
                this.waitElapsed += delta;
                return true;
            }
            this.waitingTimer = false;

            this.waitElapsed = 0;
        }

        switch (this.loopStep)
        {
            case -1:
                this.loopStep = 0;
                this.inputKey = 0;
                return true;
            // Without needsRedraw no key is awaited and +2 skips handleKey, so the stages run
            // straight on.
            case 0:
                if (this.needsRedraw)
                {
                    if (input != 0)
                    {
                        this.needsRedraw = false;
                        this.inputKey = input;
                        this.loopStep += 1;
                        return true;
                    }
                    return true;
                }
                this.loopStep += 2;
                return true;
            case 1:
                // handleKey moves loopStep itself; it stays at 1 while a step method is waiting.
                handleKey(this.inputKey);
                return true;
            case 2:
                try
                {
                    switch (this.screenState)
                    {
                        case 0:
                            // First pass only: startGame, then screenState 1, with loopStep still
                            // 2 for the next tick.
                            this.startGame();
                            this.screenState = 1;
                            return true;
                        case 1:
                            this.loopStep += 1;
                            break;
                        case 7:
                            // gameEnded means finishGame has already released this object's
                            // images; the table's images go too, and false ends the loop.
                            if (this.gameEnded)
                                this.releaseImages();
                            this.table.releaseImages();
                            return false;
                        default:
                            return true;
                    }
                    return true;
                }
                catch (RuntimeException e)
                {
                    // A RuntimeException in this stage is logged, and play resumes at loopStep 0.
                    System.out.println("ERR: HandleMainGameLoop");
                    System.gc();
                    this.loopStep = 0;
                    return true;
                }
            case 3:
                this.playDealing();
                if ((!this.waitingTimer) && (!busy))
                    this.loopStep += 1;
                return true;
            case 4:
                this.playMessages();
                if ((!this.waitingTimer) && (!busy))
                    this.loopStep += 1;
                return true;
            case 5:
                this.playBet(this.betPlaced, this.betAmount);
                if ((!this.waitingTimer) && (!busy))
                {
                    this.loopStep += 1;
                    // enterPhase follows playBet, so a raise's nextPhase takes effect in the same
                    // pass.
                    enterPhase();
                }
                return true;
            case 6:
                this.runPhase();
                if (this.substep == -1)
                {
                    this.loopStep += 1;
                }
                return true;
            case 7:
                // At level 5, MainCanvas.gameSaved is cleared and setLabels is called with
                // strings[1].
                if (this.table.level == 5)
                {
                    MainCanvas.gameSaved = false;
                    MainCanvas.setLabels(null, StringLoader.strings[1]);
                }
                this.loopStep = -1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Row 0 unless betting with a side other than BET_SIDE_LEFT, where only the button row can be
     * used; column 0 either way.
     */
    private void setDefaultCursor()
    {
        if (this.holdSelecting || !this.betSelecting || this.betSide == BET_SIDE_LEFT)
        {
            this.cursorRow = 0;
        }
        else
        {
            this.cursorRow = 1;
        }
        this.cursorCol = 0;
    }

    public final boolean isGameEnded()
    {
        return this.gameEnded;
    }

    public final boolean hasSavedState()
    {
        return MainCanvas.progressStored;
    }

    /**
     * Copies the values exportProgress stored back in; the stored money goes to savedBalance and
     * savedChips.
     */
    private void restoreProgress()
    {
        this.tableOpens = MainCanvas.storedTableOpens;
        this.creditLines = MainCanvas.storedCreditLines;
        this.savedBalance = MainCanvas.storedBalance;
        this.savedChips = MainCanvas.storedChips;
        this.table.level = MainCanvas.storedLevel;
        this.table.setStreak(MainCanvas.storedStreak);
    }

    /**
     * The progressStored set here is what hasSavedState reports.
     */
    public final void exportProgress()
    {
        MainCanvas.storedTableOpens = this.tableOpens;
        MainCanvas.storedCreditLines = this.creditLines;
        // These are the round-start values, the same ones persistProgress writes.
        MainCanvas.storedBalance = this.savedBalance;
        MainCanvas.storedChips = this.savedChips;
        MainCanvas.storedLevel = this.table.level;
        MainCanvas.storedStreak = this.table.streak;
        MainCanvas.progressStored = true;
    }
}
