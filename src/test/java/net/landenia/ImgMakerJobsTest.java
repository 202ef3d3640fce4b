/*
 * Drives ImgMakerFrame's real window through SwingDriver. setUp points user.home into the temp
 * folder and writes a brand folder: itemA holds three images, with b.png in two colours, itemB
 * holds one, and there is a red 100 px logo. The helpers choose the folder, the logo and then the
 * layout in that order, and press 合成 and wait for its completion dialog. The tests then check
 * brand_copy's outputs, the settings a new frame restores, and the lists that 確認 shows. tearDown
 * calls closeAll after each test.
 */
package net.landenia;

import static net.melvetec.SwingDriver.answer;
import static net.melvetec.SwingDriver.assertPlacedClear;
import static net.melvetec.SwingDriver.awaitDialog;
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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garnobex.ComposeImageFrame;

import net.melvetec.FileUtility;

/** ImgMaker's jobs, run in its real window as a user runs them. */
class ImgMakerJobsTest {
	static final Color GRAY = new Color(100, 100, 100);
	static final Color BLUE = new Color(0, 0, 200);

	@TempDir
	File tmp;
	File brand;
	File logo;

	@BeforeEach
	void setUp() {
		// The property is set for each test and not restored, so every frame in a test sees the
		// same temp home.
		System.setProperty("user.home", new File(tmp, "home").getAbsolutePath());
		brand = new File(tmp, "brand");
		write(new File(brand, "itemA/a.png"), 200, 200, GRAY);
		// The compose test expects b.png's two colours as black and then white across its centre.
		write(new File(brand, "itemA/b.png"), 200, 200, Color.BLACK, Color.WHITE);
		write(new File(brand, "itemA/c.png"), 200, 200, BLUE);
		write(new File(brand, "itemB/only.png"), 200, 200, GRAY);
		logo = write(new File(tmp, "logo.png"), 100, 100, Color.RED);
	}

	@AfterEach
	void tearDown() {
		closeAll();
	}

	static ImgMakerFrame start() {
		ImgMakerFrame[] frame = new ImgMakerFrame[1];
		// A one-element array carries the window built on the event thread back to the caller.
		onEdt(() -> frame[0] = new ImgMakerFrame(true));
		return frame[0];
	}

	/** The window's button with the text on the row at y. */
	static JButton button(ImgMakerFrame frame, String text, int y) {
		// The rows at y 75 (logo) and y 115 (pattern) tell apart buttons that share the text 選択 or
		// ｸﾘｱ.
		return find(frame.getContentPane(), JButton.class, b -> text.equals(b.getText()) && b.getY() == y);
	}

	/** Chooses the folder, the logo and, in the pattern dialog, the layout. */
	void prepare(ImgMakerFrame frame, File folder, String layoutName) {
		click(field(frame, "selectFolderBtn"));
		choose(folder);
		click(button(frame, "選択", 75));
		choose(logo);
		choosePattern(frame, layoutName);
	}

	/** Clicks the pattern button that the layout's name labels. */
	static void choosePattern(ImgMakerFrame frame, String layoutName) {
		click(button(frame, "選択", 115));
		// The layout's label sits inside the button that selects it, so its parent is clicked.
		click((JButton) awaitDialog(JLabel.class, l -> layoutName.equals(l.getText())).getParent());
		onEdt(() -> {
		});
	}

	/** Presses 合成 and waits until it has finished and saved the settings. */
	static void compose(ImgMakerFrame frame) {
		click(field(frame, "composeBtn"));
		assertEquals("完了しました。", answer(JOptionPane.OK_OPTION));
		// The empty event-thread task lets work queued after the completion dialog run before the
		// test moves on.
		onEdt(() -> {
		});
	}

	static List<String> names(File folder) {
		return Arrays.stream(folder.list()).sorted().collect(Collectors.toList());
	}

	@Test
	void folderAndLayoutEnableComposeAndConfirmAndTheLogoIsDrawnOnThePreviews() {
		ImgMakerFrame frame = start();
		JButton compose = field(frame, "composeBtn");
		JButton confirm = field(frame, "confirmBtn");
		List<LayoutInfo> layouts = field(frame, "layoutList");
		assertEquals(List.of("1枚", "2枚 左右", "4枚 田の字", "2枚 縦バー", "2枚 横バー"),
				layouts.stream().map(LayoutInfo::getName).collect(Collectors.toList()));
		BufferedImage preview = layouts.get(0).bi;
		// The preview's pixel at (5, 5) before any logo is kept so the test can check that
		// clearing restores it.
		Color slot = new Color(preview.getRGB(5, 5));
		click(field(frame, "selectFolderBtn"));
		choose(brand);
		onEdt(() -> {
		});
		// A folder alone enables neither button; a layout is also needed.
		assertFalse(compose.isEnabled() || confirm.isEnabled());

		click(button(frame, "選択", 75));
		choose(logo);
		onEdt(() -> {
		});
		// Choosing a logo redraws the previews with red at (5, 5).
		assertColor(Color.RED, layouts.get(0).bi, 5, 5, 10);
		click(button(frame, "ｸﾘｱ", 75));
		onEdt(() -> {
		});
		assertColor(slot, layouts.get(0).bi, 5, 5, 10);

		choosePattern(frame, "2枚 左右");
		assertEquals(List.of("1枚", "2枚 左右", "4枚 田の字", "2枚 縦バー", "2枚 横バー"),
				labels(((SelectPatternFrame) field(frame, "selectPatternFrame")).getContentPane()));
		assertEquals("2枚 左右", ((LayoutInfo) field(frame, "selectedLayout")).getName());
		assertTrue(compose.isEnabled() && confirm.isEnabled());
	}

	@Test
	void composeWritesEveryProductFolderByTheLayoutWithBrightnessSizeAndLogo() {
		ImgMakerFrame frame = start();
		prepare(frame, brand, "2枚 左右");
		onEdt(() -> {
			((JSlider) field(frame, "contrastSlider")).setValue(5);
			((JSpinner) field(frame, "sizeSpinner")).setValue(200);
			radio(frame, "合成").doClick();
		});
		compose(frame);

		File item = new File(tmp, "brand_copy/itemA");
		// Three automatic patterns give 000 to 002, next to the sources and zzz.png.
		assertEquals(List.of("000.png", "001.png", "002.png", "a.png", "b.png", "c.png", "zzz.png"), names(item));
		// 合成 leaves the first composite without the logo as zzz.png.
		assertColor(new Color(120, 120, 120), read(new File(item, "zzz.png")), 50, 50, 5);
		// Automatic patterns rotate: [a, b], [b, c], [c, a]. Brightness 5 multiplies by 1.2.
		BufferedImage first = read(new File(item, "000.png"));
		assertEquals(200, first.getWidth());
		assertEquals(200, first.getHeight());
		// The logo covers the top-left, while a.png's gray 100 becomes 120 in the lower left.
		assertColor(Color.RED, first, 50, 50, 5);
		assertColor(new Color(120, 120, 120), first, 50, 150, 5);
		// b fills its 100 px slot with its centre: black, then white.
		assertColor(Color.BLACK, first, 120, 150, 5);
		assertColor(Color.WHITE, first, 180, 150, 5);
		BufferedImage third = read(new File(item, "002.png"));
		// The third pattern is [c,a]: blue 200 becomes 240 on the left and gray becomes 120 on the
		// right.
		assertColor(new Color(0, 0, 240), third, 50, 150, 5);
		assertColor(new Color(120, 120, 120), third, 150, 150, 5);
	}

	@Test
	void confirmListsTheOutputsOfEachProductFolder() {
		// Before the first 合成 there is no copy yet: 確認 shows an empty result window.
		ImgMakerFrame before = start();
		// Before any 合成 no brand_copy exists, and the result window is expected to open with no
		// labels.
		prepare(before, brand, "2枚 左右");
		click(field(before, "confirmBtn"));
		onEdt(() -> {
		});
		ComposeImageFrame empty = field(before, "composeImageFrame");
		assertTrue(empty.isVisible());
		assertEquals(List.of(), labels(empty.getContentPane()));

		File copy = new File(tmp, "brand_copy");
		// a.png is written among the outputs but is not expected in the list.
		for (String name : List.of("itemA/000.png", "itemA/001.png", "itemA/zzz.png", "itemA/a.png", "itemB/000.png")) {
			write(new File(copy, name), 50, 50, GRAY);
		}
		ImgMakerFrame frame = start();
		// showImgFile is called directly with the copy folder, without going through 確認.
		onEdt(() -> frame.showImgFile(copy));
		ComposeImageFrame result = field(frame, "composeImageFrame");
		assertTrue(result.isVisible());
		assertEquals(List.of("000.png - itemA", "000.png - itemB", "001.png - itemA", "zzz.png - itemA"),
				labels(result.getContentPane()).stream().sorted()
						.collect(Collectors.toList()));
	}

	@Test
	void theNextStartRestoresTheSettingsOfTheLastCompose() {
		ImgMakerFrame frame = start();
		prepare(frame, brand, "1枚");
		onEdt(() -> {
			((JSpinner) field(frame, "sizeSpinner")).setValue(300);
			((JRadioButton) field(frame, "radioAllPtn")).setSelected(true);
			((JCheckBox) field(frame, "checkOutImg")).setSelected(true);
			((JTextField) field(frame, "selectOutImgField")).setText("0,2");
			radio(frame, "1枚目").doClick();
		});
		compose(frame);

		ImgMakerFrame next = start();
		// The folder field shows only the folder's name, not its path.
		assertEquals("brand", ((JTextField) field(next, "folderTextField")).getText());
		assertEquals("logo.png", ((JTextField) field(next, "logoTextField")).getText());
		// The restored logo is drawn on the previews, as right after it is chosen.
		assertColor(Color.RED, ((LayoutInfo) field(next, "selectedLayout")).bi, 5, 5, 10);
		assertEquals(300, ((JSpinner) field(next, "sizeSpinner")).getValue());
		assertEquals("1枚", ((LayoutInfo) field(next, "selectedLayout")).getName());
		assertTrue(((JRadioButton) field(next, "radioAllPtn")).isSelected());
		assertTrue(((JCheckBox) field(next, "checkOutImg")).isSelected());
		assertEquals("0,2", ((JTextField) field(next, "selectOutImgField")).getText());
		assertTrue(radio(next, "1枚目").isSelected());
		assertTrue(((JButton) field(next, "composeBtn")).isEnabled());

		// 確認 after the restart lists what that compose wrote: the chosen numbers 0 and 2 and zzz.png.
		click(field(next, "confirmBtn"));
		onEdt(() -> {
		});
		ComposeImageFrame result = field(next, "composeImageFrame");
		// With 1枚, itemA's patterns 0 and 2 are written as 000 and 001, and itemB's single image
		// gives 000. Both folders get a zzz.png.
		assertEquals(List.of("000.png - itemA", "000.png - itemB", "001.png - itemA", "zzz.png - itemA", "zzz.png - itemB"),
				labels(result.getContentPane()).stream().sorted().collect(Collectors.toList()));
		assertColor(GRAY, read(new File(tmp, "brand_copy/itemA/zzz.png")), 150, 150, 5);
	}

	@Test
	void aClearedLogoIsNotRestoredAtTheNextStart() {
		ImgMakerFrame frame = start();
		prepare(frame, brand, "1枚");
		compose(frame);
		click(button(frame, "ｸﾘｱ", 75));
		// The second 合成 after ｸﾘｱ saves the empty logo, so the next frame starts with an empty
		// logo field.
		compose(frame);
		assertEquals("", ((JTextField) field(start(), "logoTextField")).getText());
	}

	@Test
	void leaveOptionsShowWithoutCoveringOtherControls() {
		assertPlacedClear(start(), "なし", "合成", "1枚目");
	}

	@Test
	void harmlessMistakesAreReportedAndTheOtherFoldersGoOn() throws Exception {
		// A product folder chosen in place of the brand folder gets the error message.
		ImgMakerFrame frame = start();
		prepare(frame, new File(brand, "itemA"), "2枚 左右");
		click(field(frame, "composeBtn"));
		// A product folder chosen in place of the brand folder is refused with a dialog before
		// anything is composed.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("ブランドフォルダを選択して下さい"));

		// Too few images in one product folder are logged, and the other folders are composed.
		File copy = new File(tmp, "brand_copy");
		// ComposeMain is run directly on a copy made with FileUtility. itemB, with one image, is
		// logged and left holding only its source, while itemA still gets its three outputs.
		FileUtility.directoryCopy(brand, copy);
		ComposeMain main = new ComposeMain();
		main.setLogger(copy);
		main.composeImageBatch(false, copy, null, frame.getLayout("2枚 左右"), 0, 100, 1f, new int[0]);
		assertTrue(Files.readString(new File(copy, "image.txt").toPath()).contains("itemB"));
		assertEquals(List.of("only.png"), names(new File(copy, "itemB")));
		assertTrue(new File(copy, "itemA/002.png").exists());
	}
}
