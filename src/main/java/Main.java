/*
 * Ties the MIDlet lifecycle to the single GameMain canvas. The first startApp loads the save,
 * builds the canvas and starts its loop, and later calls only show the canvas again. destroyApp
 * stops the music and clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the canvas and its loop, returns to the title menu, plays the music. */
public class Main extends MIDlet {
	static Main instance;
	SoundPlayer sound = new SoundPlayer();

	public Main() {
		instance = this;
	}

	protected void startApp() {
		instance = this;
		if (GameMain.instance == null) {
			SaveData.load();
			new GameMain();
			Display.getDisplay(this).setCurrent(GameMain.instance);
			GameMain.instance.start();
		} else {
			Display.getDisplay(this).setCurrent(GameMain.instance);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		stopMusic();
		if (GameMain.instance != null) {
			GameMain.instance.running = false;
		}
	}

	/** Back to the title menu. */
	void showMenu() {
		GameMain.instance.showTitle();
	}

	void playMusic(String file, int loops, int volume) {
		// Returns early when music is off or no file is given. Otherwise the loop count and volume
		// are set after play and before start.
		if (!DebugFlags.musicOn || file == null || file.length() == 0) {
			return;
		}
		sound.play(file);
		sound.setLoopCount(loops);
		sound.setVolume(volume);
		sound.start();
	}

	void stopMusic() {
		sound.stop();
		sound.release();
	}
}
