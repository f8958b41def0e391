import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite-sheet animation: frames cut from one image, and animations that step through them.
 * The .sprite description is text, one entry a line ("#" starts a comment):
 * <pre>
 * frame sx sy w h ox oy bx by bw bh hx hy hw hh
 * anim loop delay f0 f1 ...
 * </pre>
 * A frame is the w x h rectangle at sx, sy of the image, drawn at ox, oy from the position; its
 * box 0 (body) is bx, by, bw, bh and box 1 (hit) hx, hy, hw, hh, both from the position. An
 * animation shows its frames in order, each for delay updates, and starts again when loop is 1
 * or stops on its last frame, finished, when loop is 0. Frames and animations are numbered from 0
 * in the order they are written.
 */
public class MagicEffect {
	private Image image;
	private int[][] frames;
	private int[][] animations;
	private int posX;
	private int posY;
	/** Index of the shown step in the current animation. */
	public int currentFrame;
	public int animation;
	/** Updates spent on the current step. */
	public int frameTimer;
	public boolean finished;

	public MagicEffect(String spritePath, String imagePath) {
		String[] lines = BackgroundRenderer.splitText(BackgroundRenderer.readResource(spritePath), "\n");
		Vector frameRows = new Vector();
		Vector animationRows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("frame")) {
				frameRows.addElement(numbers(line));
			} else if (line.startsWith("anim")) {
				animationRows.addElement(numbers(line));
			}
		}
		frames = new int[frameRows.size()][];
		frameRows.copyInto(frames);
		animations = new int[animationRows.size()][];
		animationRows.copyInto(animations);
		image = BackgroundRenderer.loadImage(imagePath);
	}

	/** A copy that shares the image and the description, with its own state. */
	public MagicEffect(MagicEffect template) {
		image = template.image;
		frames = template.frames;
		animations = template.animations;
		animation = template.animation;
	}

	private static int[] numbers(String line) {
		Vector values = new Vector();
		String[] words = BackgroundRenderer.splitText(line, " ");
		for (int i = 1; i < words.length; i++) {
			if (words[i].length() > 0) {
				values.addElement(words[i]);
			}
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String) values.elementAt(i));
		}
		return result;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** Selects an animation; the step stays where it is. */
	public void setAnimation(int index) {
		animation = index;
		finished = false;
	}

	public void setFrame(int step) {
		currentFrame = step;
	}

	/** Plays an animation from its first step. */
	public void start(int index) {
		setAnimation(index);
		currentFrame = 0;
		frameTimer = 0;
	}

	private int steps() {
		return animations[animation].length - 2;
	}

	/** The frame that the given step of the current animation shows. */
	private int[] frame(int step) {
		return frames[animations[animation][2 + step % steps()]];
	}

	public void update() {
		if (finished) {
			return;
		}
		if (++frameTimer < animations[animation][1]) {
			return;
		}
		frameTimer = 0;
		if (currentFrame + 1 < steps()) {
			currentFrame++;
		} else if (animations[animation][0] == 1) {
			currentFrame = 0;
		} else {
			finished = true;
		}
	}

	public void paint(Graphics g, int x, int y) {
		int[] f = frame(currentFrame);
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + posX + f[4], y + posY + f[5], Graphics.TOP | Graphics.LEFT);
	}

	/** Height of the shown frame. */
	public int getHeight() {
		return frame(currentFrame)[3];
	}

	public int getBoxX(int box) {
		return frame(currentFrame)[6 + box * 4];
	}

	public int getBoxY(int box) {
		return frame(currentFrame)[7 + box * 4];
	}

	public int getBoxWidth(int box) {
		return frame(currentFrame)[8 + box * 4];
	}

	public int getBoxHeight(int box) {
		return frame(currentFrame)[9 + box * 4];
	}

	/** Body box of the given step of the current animation. */
	public int getFrameX(int step) {
		return frame(step)[6];
	}

	public int getFrameY(int step) {
		return frame(step)[7];
	}

	public int getFrameWidth(int step) {
		return frame(step)[8];
	}

	public int getFrameHeight(int step) {
		return frame(step)[9];
	}
}
