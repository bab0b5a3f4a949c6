import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the game screen once, shows it and runs its loop while the MIDlet is active.
 */
public final class GameMidlet extends MIDlet {
  static GameMidlet instance;
  GameScreen screen;

  public void startApp() {
    if (screen == null) {
      instance = this;
      screen = new GameScreen();
    }
    Display.getDisplay(this).setCurrent(screen);
    screen.running = true;
    new Thread(screen).start();
  }

  public void pauseApp() {
    screen.running = false;
  }

  public void destroyApp(boolean unconditional) {
    screen.running = false;
  }
}
