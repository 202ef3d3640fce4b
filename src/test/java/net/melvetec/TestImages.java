package net.melvetec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Test images: solid or two-coloured source files, and pixel checks on written results. */
public final class TestImages {
	private TestImages() {
	}

	/** Writes a w x h image, left half in left and right half in right, as png or jpg by name. */
	public static File write(File file, int w, int h, Color left, Color right) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, w / 2, h);
		g.setColor(right);
		g.fillRect(w / 2, 0, w - w / 2, h);
		g.dispose();
		file.getParentFile().mkdirs();
		try {
			ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	public static File write(File file, int w, int h, Color color) {
		return write(file, w, h, color, color);
	}

	public static BufferedImage read(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Asserts that the pixel at x, y is within tolerance of the colour in every channel. */
	public static void assertColor(Color expected, BufferedImage image, int x, int y, int tolerance) {
		Color actual = new Color(image.getRGB(x, y));
		assertTrue(Math.abs(expected.getRed() - actual.getRed()) <= tolerance
				&& Math.abs(expected.getGreen() - actual.getGreen()) <= tolerance
				&& Math.abs(expected.getBlue() - actual.getBlue()) <= tolerance,
				"pixel " + x + "," + y + " is " + actual + ", expected " + expected);
	}
}
