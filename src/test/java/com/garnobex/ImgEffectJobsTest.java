/*
 * Drives ImgEffectTool's real window through the SwingDriver helpers. setUp writes a brand folder
 * into the temp directory: item1 holds three images, item2 holds one, and there is a red 60 px
 * logo. start opens the window on the event thread and chooses the folder, the logo and the size.
 * Each window test clicks buttons and answers the dialogs in the order they appear, then reads
 * what was written to brand_copy and checks colours at sample points. tearDown calls closeAll
 * after each test. The last two tests call ComposeDoubleImg directly, without the window.
 */
package com.garnobex;

import static net.melvetec.SwingDriver.answer;
import static net.melvetec.SwingDriver.assertPlacedClear;
import static net.melvetec.SwingDriver.choose;
import static net.melvetec.SwingDriver.click;
import static net.melvetec.SwingDriver.closeAll;
import static net.melvetec.SwingDriver.field;
import static net.melvetec.SwingDriver.find;
import static net.melvetec.SwingDriver.labels;
import static net.melvetec.SwingDriver.onEdt;
import static net.melvetec.SwingDriver.radio;
import static net.melvetec.TestImages.assertColor;
import static net.melvetec.TestImages.read;
import static net.melvetec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ImgEffectTool's jobs in its real window, built with its licence flag true. */
class ImgEffectJobsTest {
	/**
	 * These are the solid source colours. The colour checks give a per-channel tolerance of 12, or
	 * 30 for the red logo.
	 */
	static final Color GRAY = new Color(100, 100, 100);
	static final Color BLUE = new Color(0, 0, 200);
	static final Color GREEN = new Color(0, 160, 0);

	@TempDir
	File tmp;
	File brand;
	File copy;
	File logo;

	@BeforeEach
	void setUp() {
		brand = new File(tmp, "brand");
		// The tests expect results beside the source folder, under its name plus "_copy". The
		// tests never create this folder themselves.
		copy = new File(tmp, "brand_copy");
		write(new File(brand, "item1/a.png"), 200, 200, GRAY);
		write(new File(brand, "item1/b.png"), 200, 200, BLUE);
		write(new File(brand, "item1/c.png"), 200, 200, GREEN);
		// item2 holds a single image, which cannot be composed, so the compose test expects
		// "item2" to appear in error_log.csv.
		write(new File(brand, "item2/only.png"), 200, 200, GRAY);
		logo = write(new File(tmp, "logo.png"), 60, 60, Color.RED);
	}

	@AfterEach
	void tearDown() {
		closeAll();
	}

	/** Opens the window, chooses the folder and the logo, and sets the size to 200. */
	static ImgEffectTool start(File folder, File logo) {
		// A one-element array lets the lambda that runs on the event thread hand the new window
		// back to this thread.
		ImgEffectTool[] tool = new ImgEffectTool[1];
		onEdt(() -> tool[0] = new ImgEffectTool(true));
		click(field(tool[0], "button"));
		choose(folder);
		// Two buttons are labelled 選択. The one on the row at y 75 chooses the logo, because the
		// folder button is clicked first through its field.
		click(find(tool[0].getContentPane(), JButton.class, b -> "選択".equals(b.getText()) && b.getY() == 75));
		choose(logo);
		onEdt(() -> ((JSpinner) field(tool[0], "sizeSpinner")).setValue(200));
		return tool[0];
	}

	@Test
	void composeJoinsTheChosenImagesAndPutsTheLogoOnEveryOtherImage() throws Exception {
		ImgEffectTool tool = start(brand, logo);
		// Image number 3 picks c.png as the right image. The result below is therefore gray a.png
		// on the left and green c.png on the right.
		onEdt(() -> ((JSpinner) field(tool, "rightImageIndexField")).setValue(3));
		click(field(tool, "makeButton"));
		assertEquals("2枚目以降の画像にもロゴを配置しますか？", answer(JOptionPane.YES_OPTION));
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));

		BufferedImage result = read(new File(copy, "item1/000.jpg"));
		assertEquals(200, result.getWidth());
		assertEquals(200, result.getHeight());
		// The red logo is checked at (20, 20), the left image at x 50 and the right image at x
		// 150, all in a 200 × 200 result.
		assertColor(Color.RED, result, 20, 20, 30);
		assertColor(GRAY, result, 50, 150, 12);
		assertColor(GREEN, result, 150, 150, 12);
		BufferedImage other = read(new File(copy, "item1/b.png"));
		assertColor(Color.RED, other, 20, 20, 30);
		assertColor(BLUE, other, 150, 150, 12);
		assertTrue(Files.readString(new File(copy, "error_log.csv").toPath()).contains("item2"));
	}

	@Test
	void logoGoesOnTheFirstImageOnlyUnlessEveryImageIsAsked() {
		ImgEffectTool tool = start(brand, logo);
		JButton logoButton = field(tool, "makeSingleButton");
		assertTrue(logoButton.isEnabled());
		click(logoButton);
		assertEquals("2枚目以降の画像にもロゴを配置しますか？", answer(JOptionPane.NO_OPTION));
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));
		assertColor(Color.RED, read(new File(copy, "item1/a.png")), 20, 20, 30);
		// Answering no leaves b.png's top-left corner blue, so only the first image carries the
		// logo.
		assertColor(BLUE, read(new File(copy, "item1/b.png")), 20, 20, 12);

		// Without a logo the button is off.
		click(find(tool.getContentPane(), JButton.class, b -> "ｸﾘｱ".equals(b.getText())));
		// This empty event-thread task waits until the clear click's queued updates have run, and
		// only then is the enabled state read.
		onEdt(() -> {
		});
		assertFalse(logoButton.isEnabled());
	}

	@Test
	void leaveOptionsWriteZzzAndCompositeLocksTheLogoButton() {
		ImgEffectTool tool = start(brand, logo);
		// The window is shrunk to 380 × 370 before checking that the three leave-option labels are
		// placed clear of other controls.
		onEdt(() -> tool.setSize(380, 370));
		assertPlacedClear(tool, "なし", "合成", "1枚目");
		JButton logoButton = field(tool, "makeSingleButton");
		onEdt(() -> radio(tool, "合成").doClick());
		assertFalse(logoButton.isEnabled());
		click(field(tool, "makeButton"));
		answer(JOptionPane.NO_OPTION);
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));
		// 合成: the same two images without the logo.
		BufferedImage composite = read(new File(copy, "item1/zzz.jpg"));
		assertColor(GRAY, composite, 20, 20, 12);
		assertColor(BLUE, composite, 150, 150, 12);

		onEdt(() -> radio(tool, "1枚目").doClick());
		assertTrue(logoButton.isEnabled());
		click(logoButton);
		answer(JOptionPane.NO_OPTION);
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));
		// 1枚目: the first image alone, without the logo.
		BufferedImage first = read(new File(copy, "item1/zzz.jpg"));
		assertColor(GRAY, first, 20, 20, 12);
		// With 1枚目, zzz.jpg is the first image alone, so both sample points are gray.
		assertColor(GRAY, first, 150, 150, 12);
	}

	@Test
	void anUnreadableImageDropsOnlyItsOwnProductFolderFromTheCopy() throws Exception {
		// The test expects item1's broken image to report an error and drop item1 from the copy,
		// while item3 is still composed with the logo and the source file is left in place.
		Files.writeString(new File(brand, "item1/a.png").toPath(), "not an image");
		write(new File(brand, "item3/a.png"), 200, 200, GRAY);
		write(new File(brand, "item3/b.png"), 200, 200, BLUE);
		ImgEffectTool tool = start(brand, logo);
		click(field(tool, "makeButton"));
		answer(JOptionPane.NO_OPTION);
		// The error dialog comes before the completion dialog, so both are answered in that order.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("商品フォルダ : item1でエラー"));
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));
		assertFalse(new File(copy, "item1").exists());
		assertColor(Color.RED, read(new File(copy, "item3/000.jpg")), 20, 20, 30);
		assertTrue(new File(brand, "item1/a.png").exists());
	}

	@Test
	void confirmShowsTheResultsOfEachProductFolder() {
		// Output-like names and one ordinary a.png are written first. The expected list shows only
		// the numbered outputs and zzz.jpg, each shown as "name - folder".
		for (String name : List.of("item1/000.jpg", "item1/zzz.jpg", "item1/a.png", "item2/000.jpg")) {
			write(new File(copy, name), 50, 50, GRAY);
		}
		ImgEffectTool tool = start(brand, logo);
		click(field(tool, "showImageButton"));
		// The empty task waits for the result frame to be built before its labels are read.
		onEdt(() -> {
		});
		ComposeImageFrame result = field(tool, "composeImageFrame");
		assertTrue(result.isVisible());
		assertEquals(List.of("000.jpg - item1", "000.jpg - item2", "zzz.jpg - item1"),
				labels(result.getContentPane()).stream().sorted()
						.collect(Collectors.toList()));
	}

	@Test
	void imageNumbersPastTheEndTakeTheLastImageAndANarrowLeftImageMeetsTheMiddle() throws Exception {
		File root = new File(tmp, "root");
		write(new File(root, "item/a.png"), 200, 200, GRAY);
		write(new File(root, "item/b.png"), 200, 200, BLUE);
		// One of the image numbers is 5, past the two images. The result shows b.png (blue) on the
		// left, with brightness 1.2 turning 200 into 240 and gray 100 into 120.
		new ComposeDoubleImg().start(null, root, 200, 0, 1.2f, 5, 0);
		BufferedImage result = read(new File(root, "item/000.jpg"));
		assertColor(new Color(0, 0, 240), result, 50, 100, 12);
		assertColor(new Color(120, 120, 120), result, 150, 100, 12);

		// New TYPE_INT_RGB images are black. The 40 px left image is expected to end at the centre
		// line x 100, so x 70 is black and x 50 is the white empty canvas, both checked with zero
		// tolerance.
		BufferedImage narrow = new ComposeDoubleImg().compose(null, new BufferedImage(40, 200, BufferedImage.TYPE_INT_RGB),
				new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB), 200, 200, 1f);
		assertColor(Color.WHITE, narrow, 50, 100, 0);
		assertColor(Color.BLACK, narrow, 70, 100, 0);
	}

	@Test
	void trimKeepsACentreStripHalfTheSizeWideOrAllOfANarrowImage() {
		ComposeDoubleImg composer = new ComposeDoubleImg();
		BufferedImage wide = new BufferedImage(1500, 1000, BufferedImage.TYPE_INT_RGB);
		wide.setRGB(500, 0, Color.RED.getRGB());
		// Trimming a 1500 px wide image to size 1000 keeps a 500 px strip starting at (1500 − 500)
		// / 2 = 500, so the red pixel at x 500 becomes pixel 0. The 400 px image is narrower than
		// 500 and is kept whole.
		BufferedImage strip = composer.trimImg(wide, 1000);
		assertEquals(500, strip.getWidth());
		assertEquals(Color.RED.getRGB(), strip.getRGB(0, 0));
		assertEquals(400, composer.trimImg(new BufferedImage(400, 1000, BufferedImage.TYPE_INT_RGB), 1000).getWidth());
	}
}
