/*
 * Boots the game MIDlet once in headless MicroEmulator, then drives its canvas from the test
 * thread by calling keyPressed and keyReleased and by reading and writing the canvas's private
 * fields through reflection, while the game's own loop runs on another thread. Before each test
 * every obstacle is moved far above the screen, so only sprites a test places itself can score or
 * collide. Because the loop runs concurrently, checks poll with waitFor or sleep for fixed spans
 * instead of stepping the game. All tests share one static canvas and run in name order, so each
 * job starts from whatever state the one before it left.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator and plays it through the canvas's key handlers while
 * its own loop runs. The jobs run in order: the first one sees the game as it starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * parkObstacles and obstaclesAbove walk every one of these four fields.
	 */
	private static final String[] OBSTACLES = { "enemy1", "enemy2", "asteroid", "nlo" };
	/** Far enough above the screen that a parked obstacle neither scores nor hits the ship. */
	private static final int PARKED = -100000;

	/**
	 * Static, because JUnit makes a new GameTest for each test but the MIDlet is started only
	 * once.
	 */
	private static Main main;
	private static MIDPCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		// Loading Main through the system class loader lets the cast on the next line match the
		// test's own Main class.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Main" });
		main = (Main) MIDletBridge.getCurrentMIDlet();
		canvas = main.midpCanvas;
	}

	@Before
	public void parkObstacles() throws Exception {
		for (String name : OBSTACLES)
			sprite(name).setPosition(0, PARKED);
		set("key", -999);
	}

	@Test
	public void job1_startShowsTheRunningGameAndPlaysMusic() throws Exception {
		// The display can switch to the canvas after startMidlet returns, so this polls rather
		// than asserting at once.
		waitFor("the canvas is shown", () -> main.display.getCurrent() == canvas);
		assertEquals(0, get("score"));
		assertEquals(1, get("speedGame"));
		assertEquals("audio/midi", canvas.music.getContentType());
		assertEquals(Player.STARTED, canvas.music.getState());
		// The phone pauses the MIDlet (a call, the window minimised) and resumes it with startApp().
		MIDletAccess access = MIDletBridge.getMIDletAccess(main);
		// Pausing and then resuming checks that a second startApp leaves the loop running; both Y
		// snapshots must change.
		access.pauseApp();
		access.startApp();
		int background = sprite("mFon2").getY(), enemy = sprite("enemy1").getY();
		waitFor("the loop moves the background and the obstacles",
				() -> sprite("mFon2").getY() != background && sprite("enemy1").getY() != enemy);
	}

	@Test
	public void job1_startWithoutMusicStillLoadsTheGame() throws Exception {
		// As on a phone with no MIDI: the player can't be made, the sprites must still load.
		File music = new File(MIDPCanvas.class.getResource("/game.mid").toURI());
		File hidden = new File(music.getPath() + ".hidden");
		assertTrue(music.renameTo(hidden));
		try {
			new MIDPCanvas();
		} finally {
			// The rename is undone in finally so that later tests and runs still find the music.
			hidden.renameTo(music);
		}
	}

	@Test
	public void job2_keysSteerTheShipBetweenTheEdges() throws Exception {
		set("speedGame", 1);
		Sprite ship = sprite("ship");
		// With a 240-px-wide canvas, right is 200 and each round starts the ship at 100.
		int right = canvas.getWidth() - 40;
		// Each pair is a left key followed by a right key: first the number keys, then the raw
		// codes.
		for (int[] keys : new int[][] { { Canvas.KEY_NUM4, Canvas.KEY_NUM6 }, { -3, -4 } }) {
			ship.setPosition(right / 2, ship.getY());
			canvas.keyPressed(keys[0]);
			waitFor("left edge", () -> ship.getX() == 0);
			// Checking again after a pause shows that the ship is held at the edge rather than
			// only passing it.
			Thread.sleep(100);
			assertEquals(0, ship.getX());
			canvas.keyReleased(keys[0]);
			canvas.keyPressed(keys[1]);
			waitFor("right edge", () -> ship.getX() == right);
			Thread.sleep(100);
			assertEquals(right, ship.getX());
			// Recentring before the release means that a key that was not cleared would visibly
			// move the ship instead of pushing it into the clamp.
			ship.setPosition(right / 2, ship.getY());
			canvas.keyReleased(keys[1]);
			assertShipStops(ship);
		}
	}

	@Test
	public void job3_passedObstaclesReturnAboveTheScreenAndScore() throws Exception {
		set("score", 0);
		// Scores 5 + 10 + 15 = 30 in total.
		passBottom("enemy1", 5);
		passBottom("nlo", 10);
		passBottom("asteroid", 15);
		assertEquals(30, get("score"));
	}

	@Test
	public void job4_levelsComeAt100Then200And300MorePoints() throws Exception {
		set("speedGame", 1);
		set("nextScore", 100);
		set("score", 95);
		passBottom("enemy1", 5);
		// 95 + 5 reaches the nextScore of 100.
		waitFor("level 2 at 100 points", () -> get("speedGame") == 2);
		// The saucer steps 1 px right and speedGame px down a tick: at level 2 twice as steep.
		Sprite nlo = sprite("nlo");
		nlo.setPosition(0, PARKED);
		waitFor("saucer moves", () -> nlo.getX() >= 40);
		// By x = 40 at level 2 the saucer has fallen about 80 px, which is more than 3 * 40 / 2 =
		// 60; at level 1 it would have fallen only about 40.
		assertTrue("obstacles fall faster", nlo.getY() - PARKED > 3 * nlo.getX() / 2);
		set("score", 195);
		passBottom("enemy1", 5);
		// Gives the loop time to raise the level wrongly before the check.
		Thread.sleep(100);
		assertEquals("200 points are not yet level 3", 2, get("speedGame"));
		set("score", 295);
		passBottom("enemy1", 5);
		waitFor("level 3 at 300 points", () -> get("speedGame") == 3);
	}

	@Test
	public void job5_collisionWaitsForAKeyThenStartsANewGame() throws Exception {
		set("score", 40);
		set("speedGame", 2);
		set("nextScore", 300);
		Sprite ship = sprite("ship"), enemy = sprite("enemy1");
		// Putting the enemy on the ship forces a collision on the next tick.
		enemy.setPosition(ship.getX(), ship.getY());
		Thread.sleep(200);
		int enemyY = enemy.getY(), background = sprite("mFon2").getY();
		// A running loop would move the background within 1.5 s, so equal values show that the
		// game has halted.
		Thread.sleep(1500);
		assertEquals("game stopped", background, sprite("mFon2").getY());
		assertEquals("nothing reset", enemyY, enemy.getY());
		assertEquals(40, get("score"));
		assertEquals(2, get("speedGame"));
		canvas.keyPressed(Canvas.KEY_NUM5);
		waitFor("new game", () -> get("score") == 0 && get("speedGame") == 1 && obstaclesAbove());
		canvas.keyReleased(Canvas.KEY_NUM5);
	}

	@Test
	public void rules_releaseClearsOnlyTheHeldKey() throws Exception {
		Sprite ship = sprite("ship");
		ship.setPosition(0, ship.getY());
		canvas.keyPressed(Canvas.KEY_NUM6);
		// Releasing a key that is not held must leave the held right key in effect.
		canvas.keyReleased(Canvas.KEY_NUM4);
		waitFor("ship keeps moving right", () -> ship.getX() > 20);
		canvas.keyReleased(Canvas.KEY_NUM6);
		assertShipStops(ship);
	}

	private static boolean obstaclesAbove() throws Exception {
		for (String name : OBSTACLES)
			if (sprite(name).getY() >= 0)
				return false;
		return true;
	}

	private static void assertShipStops(Sprite ship) throws Exception {
		// The first sleep lets a move that is already under way finish before the x position is
		// sampled.
		Thread.sleep(50);
		int x = ship.getX();
		Thread.sleep(150);
		assertEquals("ship stops once its key is released", x, ship.getX());
	}

	/** Puts an obstacle below the bottom edge and waits until the loop scores it and sends it back up. */
	private static void passBottom(String name, int points) throws Exception {
		int before = get("score");
		Sprite obstacle = sprite(name);
		// One pixel past the bottom edge counts as passed.
		obstacle.setPosition(0, canvas.getHeight() + 1);
		waitFor(name + " scores " + points, () -> get("score") == before + points);
		assertTrue(name + " back above the screen", obstacle.getY() < 0);
		obstacle.setPosition(0, PARKED);
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 5 ms for at most 20 s before failing.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting: " + what);
			Thread.sleep(5);
		}
	}

	private static Field field(String name) throws Exception {
		// Looks the field up afresh on each call; setAccessible opens private fields for get and
		// set.
		Field field = MIDPCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Sprite sprite(String name) throws Exception {
		return (Sprite) field(name).get(canvas);
	}

	private static int get(String name) throws Exception {
		return field(name).getInt(canvas);
	}

	private static void set(String name, int value) throws Exception {
		field(name).setInt(canvas, value);
	}
}
