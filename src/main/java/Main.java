/*
 * Builds the game canvas and a thread for its endless loop, starts that thread on the first
 * startApp, shows the canvas, and closes the music in destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public Display display;

	private final Thread mThread;

	public MIDPCanvas midpCanvas;

	public Main() {
		display = Display.getDisplay(this);

		midpCanvas = new MIDPCanvas();

		mThread = new Thread(midpCanvas);
	}

	public void startApp() {
		// On resume after pauseApp() the loop is still running.
		if (!mThread.isAlive())
			mThread.start();
		display.setCurrent(midpCanvas);
	}

	public void pauseApp() {

	}

	/**
	 * music stays null if creating the player failed in the canvas constructor.
	 */
	public void destroyApp(boolean unconditional) {
		if (midpCanvas.music != null)
			midpCanvas.music.close();
	}
}
