import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the real MIDlet in MicroEmulator, in-process and headless, and presses the
 * phone's keys on GMidlet.game. Each test class runs in its own JVM (see the pom).
 */
abstract class Emulator {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    interface Check {
        boolean ok() throws Exception;
    }

    static MainCanvas game;

    /** Starts the MIDlet and waits for the sound question. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/default/poker.xml",
                "--appclassloader", "system", "GMidlet"});
        await("the sound question", () -> GMidlet.game != null && state() == 1 && sub() == 3);
        game = GMidlet.game;
    }

    /** Answers the sound question and waits for the menu. */
    static void toMenu(int answer) throws Exception {
        press(answer);
        awaitMenu();
    }

    static void awaitMenu() throws Exception {
        await("the menu", () -> state() == 3 && sub() == 2);
    }

    /** Moves the menu to item and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; game.selectedItem != item; i++) {
            assertTrue("the menu reaches item " + item, i < 6);
            press(RIGHT);
        }
        press(SELECT);
    }

    static Flags match() throws Exception {
        return (Flags) get(MainCanvas.class, null, "gameLogic");
    }

    static int field(String name) throws Exception {
        return (Integer) get(Flags.class, match(), name);
    }

    static String message() throws Exception {
        return message(match());
    }

    static String message(Flags f) throws Exception {
        String[] lines = (String[]) get(Flags.class, f, "messageLines");
        return lines == null ? null : String.join(" ", lines);
    }

    /** The match stands still until the player presses a key. */
    static boolean waitsForKey() throws Exception {
        Flags f = match();
        return state() == 10 && f != null && f.loopStep == 0 && f.needsRedraw && !f.waitingTimer && f.substep == -1;
    }

    static boolean betTurn() throws Exception {
        return waitsForKey() && !match().roundActive && match().phase != 5;
    }

    static boolean holdTurn() throws Exception {
        return waitsForKey() && match().phase == 5;
    }

    /** A cursor key in a match, then the wait for the next key. */
    static void move(int keyCode) throws Exception {
        press(keyCode);
        await("the cursor", () -> waitsForKey());
    }

    /** Up to the buttons, right to call, select. */
    static void call() throws Exception {
        move(UP);
        if (field("cursorCol") != 1) {
            move(RIGHT);
        }
        press(SELECT);
    }

    /** In the hold view: up to the draw button, select. */
    static void draw() throws Exception {
        move(UP);
        press(SELECT);
    }

    /** Plays on, calling every bet and changing no card, until the condition holds. */
    static void playUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (!check.ok()) {
            assertTrue("timed out playing until " + what, System.currentTimeMillis() < end);
            if (betTurn()) {
                call();
            } else if (holdTurn()) {
                draw();
            } else {
                Thread.sleep(2);
            }
        }
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Holds the key until the game loop has seen it, then lets it go. */
    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        await("the key " + keyCode, () -> ((Integer) get(MainCanvas.class, null, "prevHeldKeys")) != 0);
        game.keyReleased(keyCode);
        await("the key's release", () -> ((Integer) get(MainCanvas.class, null, "prevHeldKeys")) == 0);
    }

    static int state() throws Exception {
        return (Integer) get(MainCanvas.class, null, "gameState");
    }

    static int sub() throws Exception {
        return (Integer) get(MainCanvas.class, null, "gameSubState");
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }
}
