/*
 * Runs the game as a MIDlet: the constructor starts the canvas thread, run loads ranking, images
 * and game state in order, and the lifecycle callbacks show, pause or shut down the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Bewitched extends MIDlet implements Runnable {
  public boolean loaded = false; // set once loading has finished
  public boolean firstStart = true;
  private BewitchedCanvas canvas;

  public Bewitched() {
    canvas = new BewitchedCanvas(this);
    new Thread(canvas).start();
  }

  // Loads the game data; failures leave the loaded flag unset
  public final void run() {
    try {
      canvas.loadRanking();
      canvas.loadImages();
      canvas.loadMenuImages();
      canvas.initGame();
      loaded = true;
    } catch (Exception e) {
    }
  }

  protected final void startApp() throws MIDletStateChangeException {
    Display.getDisplay(this).setCurrent(canvas);
    // The first call only shows the canvas; later calls, which follow a pause, also refresh the
    // canvas phase.
    if (firstStart) {
      firstStart = false;
    } else {
      canvas.updatePhase();
    }
  }

  protected final void pauseApp() {
    canvas.pause();
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Saves are flushed first; a null player skips the stop and close.
    canvas.processPendingSaves();
    canvas.isMuted = false;
    try {
      if (canvas.musicPlayer == null) return;
      canvas.musicPlayer.stop();
      canvas.musicPlayer.close();
      canvas.musicPlayer = null;
    } catch (MediaException e) {
    }
  }
}
