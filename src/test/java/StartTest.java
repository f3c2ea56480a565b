/*
 * Starts the MIDlet, waits up to 20 s for loading, then records each distinct scene up to main
 * menu scene 3, expecting scenes 0, 1 and 2 in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsAndReachesTheMainMenuAfterTheLogosAndSplash() throws Exception {
		MidletHarness game = MidletHarness.start();
		long end = System.currentTimeMillis() + 20000;
		while (!game.midlet.loaded && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("loading finished", game.midlet.loaded);
		StringBuffer seen = new StringBuffer();
		end = System.currentTimeMillis() + 30000;
		while (game.scene() != 3 && System.currentTimeMillis() < end) {
			String scene = "," + game.scene();
			if (!seen.toString().endsWith(scene)) seen.append(scene);
			Thread.sleep(20);
		}
		// A leading scene 14 may be recorded first, so it is removed before comparing.
		assertEquals(",0,1,2", seen.toString().replaceFirst("^,14", ""));
		assertEquals(3, game.scene());
	}
}
