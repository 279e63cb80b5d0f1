/*
 * Plays a real match to its end: the table is left at loan level 5 with no chips, and the right
 * soft key at the first bet prompt ends the match with message 64. The left soft key then returns
 * to a menu without Continue.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class EndOfMatchTest extends Emulator {
    @Test
    public void theTableOutEndsTheMatchAndTheLeftSoftKeyLeavesToTheMenu() throws Exception {
        start();
        toMenu(SOFT_LEFT);
        choose(0);
        await("the bet prompt", () -> betTurn());
        Flags f = match();
        // five loans the table could not repay, and nothing left to repay them with
        f.table.level = 5;
        f.table.chips = 0;
        press(SOFT_RIGHT);
        await("the match won", () -> StringLoader.strings[64].equals(message()));
        assertEquals(204, f.table.finalImage.getHeight());
        await("the key to leave", () -> waitsForKey());
        assertTrue(f.isGameEnded());
        press(SOFT_LEFT);
        awaitMenu();
        assertEquals("Continue is not offered", 0, game.selectedItem);
        // From item 0, right goes straight to 2 because item 1 is skipped.
        press(RIGHT);
        assertEquals(2, game.selectedItem);
    }
}
