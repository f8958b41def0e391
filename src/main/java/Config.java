/**
 * Settings kept for one game: whether the first scripted battle has shown its tutorial.
 */
public class Config {
	static boolean bonusIntroShown = false;

	/** A new game shows the tutorial again. */
	static void reset() {
		bonusIntroShown = false;
	}
}
