import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
  static GameScreen screen;

  @BeforeClass
  public static void startMidlet() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    for (int i = 0; i < 100 && GameMidlet.instance == null; i++) {
      Thread.sleep(50);
    }
    GameMidlet.instance.pauseApp();
    Thread.sleep(200);
  }

  @Before
  public void freshLevel() {
    screen = new GameScreen();
    GameMidlet.instance.screen = screen;
  }

  @Test
  public void startLoadsTheLevel() {
    BattleActor player = (BattleActor) GameScreen.entities.elementAt(0);
    assertTrue(player == GameScreen.heroes[0]);
    System.out.println("size " + BaseCanvas.width + "x" + BaseCanvas.height + " entities " + GameScreen.entities.size());
  }
}
