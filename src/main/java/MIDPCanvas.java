import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game screen that runs its own endless loop on a separate thread, scrolling three background
 * sprites and moving four obstacles past the player's ship.
 */
public class MIDPCanvas extends GameCanvas implements Runnable {
	/**
	 * The GameCanvas off-screen buffer, fetched once and reused; nothing appears until
	 * flushGraphics() is called.
	 */
	private final Graphics g = getGraphics();

	private int key;

	// Спрайты для анимации фона
	private Sprite mFon1;
	private Sprite mFon2;
	private Sprite mFon3;

	private Sprite ship;

	private Sprite asteroid;
	private Sprite nlo;
	private Sprite enemy1;
	private Sprite enemy2;

	// Фоновая музыка, закрывается в Main.destroyApp()
	Player music;

	private int speedGame;
	private int score;
	private int nextScore;

	private static final String gameOver = "Вы проиграли";

	private static final String pressKey = "Нажмите любую клавишу";

	private static final Random rnd = new Random();

	public MIDPCanvas() {
		super(false);
		setFullScreenMode(false);

		try {
			InputStream is = getClass().getResourceAsStream("/game.mid");
			music = Manager.createPlayer(is, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
		}

		// Without music (no MIDI on the phone) the game still loads its sprites.
		try {
			mFon1 = new Sprite(Image.createImage("/cosmos.png"));
			mFon2 = new Sprite(mFon1);
			mFon3 = new Sprite(mFon1);

			ship = new Sprite(Image.createImage("/ship.png"),
					40, 40);

			enemy1 = new Sprite(Image.createImage("/enemyShip.png"),
					27, 36);
			// Each frame is listed three times, so the animation changes every third tick.
			enemy1.setFrameSequence(new int[] { 0, 0, 0, 1, 1, 1 });

			enemy2 = new Sprite(Image.createImage("/enemyShip.png"),
					27, 36);
			enemy2.setFrameSequence(new int[] { 0, 0, 0, 1, 1, 1 });

			asteroid = new Sprite(Image.createImage("/asteroid.png"), 35, 35);
			asteroid.setFrameSequence(new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7 });

			nlo = new Sprite(Image.createImage("/nlo.png"), 60, 40);
			// The saucer switches frame only every ten ticks.
			nlo.setFrameSequence(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });

		} catch (Exception e) {
		}

		resetGame();
	}

	public void resetGame() {

		try {
			Thread.sleep(250);
		} catch (InterruptedException exc) {

		}

		// Three tiles stacked 150 px apart; moveFon() recycles any tile below 300 back to -150.
		mFon1.setPosition(0, -150);
		mFon2.setPosition(0, 0);
		mFon3.setPosition(0, 150);

		// Корабль игроков
		ship.setPosition(50, getHeight() - 42);

		// Первый вражеский корабль
		enemy1.setPosition(getInt(0, getWidth() - 28), -40 -
				getInt(0, getHeight() / 2));

		// Второй вражеский корабль
		enemy2.setPosition(getInt(0, getWidth() - 28), -40 -
				getInt(0, getHeight()/2));

		// Летящий астероид
		asteroid.setPosition(getInt(0, getWidth() - 35),
				-getInt(1024, 5120));

		// Летающая тарелка
		nlo.setPosition(-60, -getInt(1024, 6144));

		score = 0;
		nextScore = 100;
		speedGame = 1;
	}

	public void run() {
		// Определяем начальную позицию для фона и корабля игрока
		mFon1.setPosition(0, -150);
		mFon2.setPosition(0, 0);
		mFon3.setPosition(0, 150);

		ship.setPosition(50, getHeight() - 40);
		// Two ship frames alternating every three ticks.
		ship.setFrameSequence(new int[] { 0, 0, 0, 1, 1, 1 });

		while (true) {

			moveFon();

			updateEnemy();

			ship.nextFrame();

			// Collisions are tested after the frame is shown, so the player sees the contact.
			draw();
			checkLevel();
			checkGameEnd();
			checkKeys();

			try {
				Thread.sleep(10);
			} catch (InterruptedException exc) {
			}
		}
	}

	private void draw() {
		// Очищаем экран
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Рисуем фон
		mFon1.paint(g);
		mFon2.paint(g);
		mFon3.paint(g);

		// Рисуем корабли пришельцев
		enemy1.paint(g);
		enemy2.paint(g);

		// Рисуем корабль игрока
		ship.paint(g);

		// Рисуем астероид
		asteroid.paint(g);

		// Рисуем летающую тарелку
		nlo.paint(g);

		// Выводим информацию об игре
		g.setColor(0xFFFFFF);
		g.drawString("Уровень: " + speedGame, 2, 2,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("Очки: " + score, 2,
				3 + Font.getDefaultFont().getHeight(),
				Graphics.TOP | Graphics.LEFT);

		flushGraphics();
	}

	private void moveFon() {
		// Смещаем каждый фон вниз
		mFon1.move(0, speedGame);
		mFon2.move(0, speedGame);
		mFon3.move(0, speedGame);

		// Проверяем, если какой-то фон достиг нижней границы, то возвращаем
		// его в исходную позицию
		if (mFon1.getY() > 300)
			mFon1.setPosition(0, -150);
		if (mFon2.getY() > 300)
			mFon2.setPosition(0, -150);
		if (mFon3.getY() > 300)
			mFon3.setPosition(0, -150);
	}

    /**
     * @see javax.microedition.lcdui.game.GameCanvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
		key = keyCode;
    }

    /**
     * @see javax.microedition.lcdui.game.GameCanvas#keyReleased(int)
     */
    protected void keyReleased(int keyCode) {
		// A release only clears the key it matches, so pressing a second key before releasing the
		// first keeps the newer one.
		if (keyCode == key)
			key = -999;
    }

    private void checkKeys() {
		switch(key) {
			case -3:
			case Canvas.KEY_NUM4:
				// The bound is checked before the move, so the ship can overshoot the edge by up
				// to speedGame - 1 px.
				if (ship.getX() > 0)
					ship.move(-1 - (speedGame - 1), 0);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (ship.getX() < getWidth() - 40)
					ship.move(+1 + (speedGame - 1), 0);
				break;
		}
    }

    private void updateEnemy() {
		// Смещение первого вражеского корабля
		if (enemy1.getY() > getHeight()) {
			enemy1.setPosition(getInt(0, getWidth() - 28), -40 -
					getInt(0, getHeight() / 2));
			score = score + 5;
		} else {
			enemy1.move(0, speedGame + 1);
			enemy1.nextFrame();
		}

		// Смещение второго вражеского корабля
		if (enemy2.getY() > getHeight()) {
			enemy2.setPosition(getInt(0, getWidth() - 28), -40 -
					getInt(0, getHeight() / 2));
			score = score + 5;
		} else {
			enemy2.move(0, speedGame + 1);
			enemy2.nextFrame();
		}

		// Смещение астероида
		if (asteroid.getY() > getHeight()) {
			// Spawns 1024..5120 px above the top; at level 1 (3 px per tick) it arrives after
			// about 340 to 1700 ticks.
			asteroid.setPosition(getInt(0, getWidth() - 35),
					-getInt(1024, 5120));
			score = score + 15;
		} else {
			asteroid.move(0, speedGame + 2);
			asteroid.nextFrame();
		}

		// Смещение летающей тарелки - она летит слева направо и сверху вниз.
		// Выйдя за правую границу экрана, снова появляется слева.
		// После пересечения нижней границы появляется на случайном
		// удалении за верхним краем
		if (nlo.getX() > getWidth())
			nlo.setPosition(-60, nlo.getY());
		if (nlo.getY() > getHeight()) {
			nlo.setPosition(-60, -getInt(1024, 6144));
			score = score + 10;
		} else {
			nlo.move(1, speedGame);
			nlo.nextFrame();
		}
    }

    private void checkLevel() {
		// У зависимости от набранных очков игроком увеличиваем уровень
		// сложности
		if (score >= nextScore) {
			speedGame = speedGame + 1;
			// Each level needs more points, e.g. level 2 at 100, then 200 more for level 3.
			nextScore = score + speedGame * 100;
		}
    }

    private void checkGameEnd() {
		// Проверяем сталкивался ли наш корабль с Первым врагом, вторым
		// врагом, с астероидом или летающей тарелкой
		if (ship.collidesWith(enemy1, true) ||
				ship.collidesWith(enemy2, true) ||
				ship.collidesWith(asteroid, true) ||
				ship.collidesWith(nlo, true)) {

			// -999 means no key is held, so gameOver() waits for a fresh press instead of ending
			// on the key held at impact.
			key = -999;

			gameOver();

			// Устанавливаем начальные позиции для персонажей
			resetGame();
		}
    }

    private void gameOver() {
		// Показываем сообщение, пока не будет нажата клавиша
		do {
			g.setColor(0xC80000);
			g.drawString(gameOver, getWidth()/2 -
					Font.getDefaultFont().stringWidth(gameOver) / 2,
					getHeight()/2 - 1 - Font.getDefaultFont().getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawString(pressKey, getWidth()/2 -
					Font.getDefaultFont().stringWidth(pressKey) / 2,
					getHeight()/2 + 1, Graphics.TOP | Graphics.LEFT);
			flushGraphics();

			// В случае проигрыша слегка подождем
			try {
				Thread.sleep(180);
			} catch (InterruptedException exc) {
			}
		} while (key == -999);
	}

    /**
     * Both ends are inclusive, e.g. getInt(0, 3) gives 0..3; if max is less than min, nextInt
     * throws.
     */
    public static final int getInt(int min, int max) {
    	return min + rnd.nextInt(max - min + 1);
    }
}
