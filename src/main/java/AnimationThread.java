// does the work of a progress screen (17 start-up, 16 language, 15 saving), then hands on
public final class AnimationThread extends Thread {
	private final GameScreen screen;
	private final byte task;

	public AnimationThread(final GameScreen gameScreen, final byte taskCode) {
		screen = gameScreen;
		task = taskCode;
	}

	public final void run() {
		// Task 0 is start-up followed by the language load, 1 is the language load alone, and any
		// other code saves.
		if (task == 0) {
			screen.startUp();
			screen.loadLanguage();
		} else if (task == 1) {
			screen.loadLanguage();
		} else {
			screen.saveGame();
		}
		screen.showProgress = false;
		screen.nextScreen();
	}
}
