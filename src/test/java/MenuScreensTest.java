/*
 * Walks the menu and its screens in one MIDlet run, in name order: the sound answer, cycling the
 * items, the rules and about pages, the settings, and finally exit. Exit comes last because it
 * ends the MIDlet. After it, the test reopens the record store to check that the settings chosen
 * in earlier tests were written.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The menu and its screens, in one MIDlet run, in this order; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void t1_backAtTheSoundQuestionTurnsSoundOff() throws Exception {
        // Answering the sound question with the left soft key leaves sound off, and the menu opens
        // on New Game.
        toMenu(SOFT_LEFT);
        assertFalse(SoundManager.isEnabled());
        assertEquals("NEW GAME", game.menuPanel.toString());
    }

    @Test
    public void t2_menuCyclesTheItemsAndSkipsContinueWithoutASavedMatch() throws Exception {
        // With no saved match, item 1 (Continue) is skipped in both directions. Right wraps from 5
        // to 0, and each step shows the item's name in upper case.
        int[] right = {2, 3, 4, 5, 0};
        for (int item : right) {
            press(RIGHT);
            assertEquals(item, game.selectedItem);
            assertEquals(MainCanvas.menuItems[item].toUpperCase(), game.menuPanel.toString());
        }
        int[] left = {5, 4, 3, 2, 0};
        for (int item : left) {
            press(LEFT);
            assertEquals(item, game.selectedItem);
        }
    }

    @Test
    public void t3_rulesAndAboutAreWrappedScrolledAndShowTheVersion() throws Exception {
        choose(2);
        await("the rules", () -> state() == 5 && sub() == 1);
        String[] rules = MainCanvas.helpLines;
        // The rules must be longer than a page for scrolling to be tested, and every wrapped line
        // must be narrower than 150 pixels.
        assertTrue(rules.length > MainCanvas.linesPerPage);
        for (String line : rules) {
            assertTrue(line, MainCanvas.largeFont.stringWidth(line) < 150);
        }
        press(DOWN);
        // Down scrolls one page of linesPerPage lines, and up scrolls back to 0.
        assertEquals(MainCanvas.linesPerPage, MainCanvas.scrollOffset);
        press(UP);
        assertEquals(0, MainCanvas.scrollOffset);
        press(SOFT_LEFT);
        awaitMenu();

        choose(4);
        await("the about screen", () -> state() == 6 && sub() == 1);
        assertTrue(MainCanvas.noteLines[1].endsWith(GMidlet.version));
        assertTrue(MainCanvas.noteLines.length > MainCanvas.linesPerPage);
        press(DOWN);
        assertEquals(MainCanvas.linesPerPage, MainCanvas.scrollOffset);
        press(DOWN);
        // A second down keeps the same offset because there is no page past the end.
        assertEquals("no page past the end", MainCanvas.linesPerPage, MainCanvas.scrollOffset);
        press(SOFT_LEFT);
        awaitMenu();
        // Back returns to the menu with the item that was opened still selected.
        assertEquals(4, game.selectedItem);
    }

    @Test
    public void t4_settingsToggleSoundAndQuickCards() throws Exception {
        choose(3);
        await("the settings", () -> state() == 7 && sub() == 1);
        // Sound was off since t1, so select on the first row turns it on. Down to row 1 toggles
        // quick cards. After the next down, two selects turn sound off and then on again.
        press(SELECT);
        assertTrue(SoundManager.isEnabled());
        press(DOWN);
        assertEquals(1, game.subSelection);
        press(SELECT);
        assertTrue(MainCanvas.quickCards);
        press(DOWN);
        press(SELECT);
        assertFalse(SoundManager.isEnabled());
        press(SELECT);
        assertTrue(SoundManager.isEnabled());
        press(SOFT_LEFT);
        awaitMenu();
    }

    @Test
    public void t5_exitAsksThenEndsTheMidletAndStoresTheSettings() throws Exception {
        choose(5);
        await("the exit question", () -> state() == 9 && MainCanvas.textLines != null);
        assertEquals(StringLoader.strings[19], String.join(" ", MainCanvas.textLines));
        // Only the press is sent, without press's release wait. The test waits instead for
        // GMidlet.instance to become null.
        game.keyPressed(SELECT);
        await("the end of the MIDlet", () -> GMidlet.instance == null);
        // The store is opened without creating it, so a store that was never written fails here.
        // The record is 24 bytes: byte 0 is sound and byte 1 is quick cards, both 1 as set in t4.
        RecordStore store = RecordStore.openRecordStore("spkr101", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(24, record.length);
        assertEquals("sound on", 1, record[0]);
        assertEquals("quick cards on", 1, record[1]);
    }
}
