/*
 * Plays one of five sounds through a lazily created singleton whose players are all built in its
 * constructor. init must run first, because play, pause and resume return silently while instance
 * is null. pausePlayback saves the playing index and media time in static fields, then stops and
 * deallocates the player; resumePlayback prefetches, seeks to that time and restarts it. Volume
 * acts only as an on/off switch: 0 blocks start and resume, 60 allows them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
  public static SoundManager instance = null;

  private static int volume = 60;

  // 0 - midi
  // 1 - wave
  private static final String extensions[] = {".mid", ".wav"};

  private static final String soundNames[] = {
    "s0", "s1", "s2", "s3", "s4"
  };

  /**
   * Each entry indexes extensions and chooses the MIME type in createPlayer; all are 0, so every
   * sound loads as /sN.mid with audio/midi.
   */
  private static final int soundTypes[] = {
    0, 0, 0, 0, 0
  };

  private Player[] players;
  /**
   * Last sound asked to play, or -1 after a failed start or resume; pause and resume act on this
   * player.
   */
  private int currentIndex = -1;

  /**
   * Set by pausePlayback to currentIndex only when that player was STARTED, else -1;
   * resumePlayback acts only when it is non-negative.
   */
  private static int playingIndex = -1;
  /**
   * Saved position in microseconds; an unknown time (-1) is stored as 0, so resume restarts from
   * the beginning.
   */
  private static long mediaTime   = -1;

  static void init(){
    if (instance == null){
      instance = new SoundManager();
    }
  }

  static boolean isEnabled() {
    if (volume != 0)
      return true;

    return false;
  }

  /**
   * enable restores volume before resuming, since resumePlayback skips at volume 0; disable pauses
   * first so the position is saved while the player is still STARTED.
   */
  static void enable() { volume = 60; resume(); }
  static void disable() {pause(); volume = 0;}

  public static void pause() {
    if (instance != null){
      instance.pausePlayback();
    }
  }

  public static void play(int v) {
    if (instance != null){
      instance.startSound(v);
    }
  }

  public static void resume() {
    if (instance != null){
      instance.resumePlayback();
    }
  }

  private SoundManager() {
    players = new Player[soundNames.length];

    for (int i = 0; i < players.length; i++) {
      String currentFileName = "/" + soundNames[i] + (extensions[soundTypes[i]]);

      // A missing or unreadable resource leaves a null slot, which startSound then skips.
      players[i] = createPlayer(currentFileName, soundTypes[i], 1);
    }
  }

  private final Player createPlayer(String fileName, int type, int numLoops){
    Player p = null;
    InputStream is = null;
    if((is = getClass().getResourceAsStream(fileName)) == null)
      System.out.println(fileName+" is null");

    if (is != null) {
      try {
      	if ((p = Manager.createPlayer(is, (type == 0 ? "audio/midi" : "audio/x-wav"))) != null) {
           p.realize();
        }

        p.setLoopCount(numLoops);

      } catch (Exception e) {
          System.out.println("wrong sound:" + fileName);
        e.printStackTrace();
        p = null;
      }
    }

    return p;
  }

  private void startSound(int soundIndex) {
    if (players == null || soundIndex < 0 || soundIndex >= players.length ||
        players[soundIndex] == null) {

      return;
    }

    try {
      // Asking again for the sound already running does nothing, so it is not restarted; switching
      // sounds first pauses the old one.
      if (currentIndex == soundIndex) {
        if (players[soundIndex].getState() == Player.STARTED) {
          return;
        }
      } else {
        pausePlayback();
      }

      currentIndex = soundIndex;

      // At volume 0 the index is recorded but nothing plays.
      if (volume > 0) {
        players[soundIndex].prefetch();
        players[soundIndex].start();
      }
    } catch (Exception e) {
      currentIndex = -1;
      e.printStackTrace();
    }
  }

  private void pausePlayback() {
    if (players == null || currentIndex < 0 || players[currentIndex] == null) {
      return;
    }

    try {
      if (players[currentIndex].getState() == Player.STARTED) {
        playingIndex = currentIndex;
        mediaTime    = players[currentIndex].getMediaTime();

        if (mediaTime == -1) {
          mediaTime = 0;
        }
      } else {
        playingIndex = -1;
      }

      // Deallocating releases the player's resources; resumePlayback's prefetch reacquires them
      // before seeking.
      if (players[currentIndex].getState() != Player.CLOSED) {
        players[currentIndex].stop();
        players[currentIndex].deallocate();
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void resumePlayback() {
    if (playingIndex < 0) {
      return;
    }

    // At volume 0 the saved playingIndex is kept, so a resume after enable still restarts that
    // sound.
    if (players != null && currentIndex >= 0 && currentIndex < players.length &&players[currentIndex] != null &&
        volume > 0) {
      try {
        if (players[currentIndex].getState() != Player.CLOSED) {
          players[currentIndex].prefetch();
          // Seeking after prefetch restores the paused position; 1,500,000 µs resumes 1.5 s in.
          players[currentIndex].setMediaTime(mediaTime);
          players[currentIndex].start();
        }

        playingIndex = -1;
      } catch (Exception e) {
        // On failure both indices are cleared, so later pause and resume calls do nothing until a
        // new play.
        if (players[currentIndex].getState() != Player.CLOSED) {
          players[currentIndex].deallocate();
        }

        currentIndex = -1;
        playingIndex = -1;

        e.printStackTrace();
      }
    }
  }
}
