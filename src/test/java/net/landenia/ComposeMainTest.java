/*
 * Checks ComposeMain's pattern lists, output naming and on-disk results, using the layouts from
 * the layout.xml resource beside ImgMakerFrame. The layout helper parses that resource with
 * XmlUtil, wraps each "p" element in a LayoutInfo and returns the one with the requested name. The
 * file tests write solid images to a temp folder, run composeImage or composeImageBatch, and check
 * file names, the image.txt log or pixel colours.
 */
package net.landenia;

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
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The rules ImgMaker's 合成 rests on: patterns, chosen numbers, output names and layouts. */
class ComposeMainTest {
	@TempDir
	File tmp;

	/**
	 * These are relative names that need not exist, because the pattern tests only compare order.
	 */
	final File a = new File("a.png");
	final File b = new File("b.png");
	final File c = new File("c.png");
	final ComposeMain main = new ComposeMain();

	/** The layout of that name from layout.xml, read as ImgMakerFrame.getLayoutList reads it. */
	static LayoutInfo layout(String name) throws Exception {
		// The resource is looked up relative to ImgMakerFrame's package, and parseFile closes the
		// stream.
		NodeList nodes = XmlUtil.parseFile(ImgMakerFrame.class.getResourceAsStream("layout.xml"))
				.getElementsByTagName("p");
		for (int i = 0; i < nodes.getLength(); i++) {
			LayoutInfo layout = new LayoutInfo((Element) nodes.item(i));
			if (layout.name.equals(name)) {
				return layout;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	void automaticPatternsRotateAndChosenNumbersKeepOnlyThose() {
		// Three images, two per pattern: automatic patterns start at each image in turn, giving
		// [a,b], [b,c], [c,a]. The chosen numbers 0 and 2 keep only the first and third patterns,
		// while an empty array keeps all three.
		assertEquals(List.of(List.of(a, b), List.of(b, c), List.of(c, a)),
				main.createPatternList(false, List.of(a, b, c), 2, new int[0]));
		assertEquals(List.of(List.of(a, b), List.of(c, a)),
				main.createPatternList(false, List.of(a, b, c), 2, new int[] { 0, 2 }));
	}

	@Test
	void allPatternsAreEveryOrderOfEveryChoiceWithFirstImagesInTurn() {
		// All patterns are the 3 × 2 = 6 distinct ordered pairs. The chosen number 2 keeps only
		// [c,a].
		List<List<File>> all = main.createPatternList(true, List.of(a, b, c), 2, null);
		assertEquals(6, new HashSet<>(all).size());
		assertEquals(List.of(a, b, c, a, b, c), all.stream().map(p -> p.get(0)).collect(Collectors.toList()));
		assertEquals(List.of(List.of(c, a)), main.createPatternList(true, List.of(a, b, c), 2, new int[] { 2 }));
	}

	@Test
	void outputNamesAreNumbersOfAtLeastThreeDigits() {
		// Names must be digits only, at least three of them, before the extension.
		assertTrue(ComposeMain.isOutput("000.png"));
		assertTrue(ComposeMain.isOutput("1234.jpg"));
		assertFalse(ComposeMain.isOutput("7.png"));
		assertFalse(ComposeMain.isOutput("12.5.png"));
		assertFalse(ComposeMain.isOutput("a01.png"));
	}

	@Test
	void aRerunDeletesEarlierOutputsAndTakesNoLogoOrZzzFileAsSource() throws Exception {
		File item = new File(tmp, "item");
		for (String name : List.of("a.png", "b.png", "005.png", "logo.png", "zzz.png")) {
			write(new File(item, name), 100, 100, Color.GRAY);
		}
		// The earlier output 005.png is expected to be deleted. logo.png and zzz.png are not used
		// as sources, so a and b give 000 and 001 with layout 1枚.
		main.composeImage(false, item, null, layout("1枚"), 0, 100, 1f, new int[0]);
		assertEquals(List.of("000.png", "001.png", "a.png", "b.png", "logo.png", "zzz.png"),
				List.of(item.list()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void eachRunLogsIntoItsOwnFolderOnly() throws Exception {
		File brandA = new File(tmp, "A_copy");
		File brandB = new File(tmp, "B_copy");
		write(new File(brandA, "itemA/a.png"), 100, 100, Color.GRAY);
		write(new File(brandB, "itemB/b.png"), 100, 100, Color.GRAY);
		// brandB runs twice. itemB has only one image, too few for 2枚 左右, so it is logged; one
		// mention after two runs means the log is not kept from the earlier run, and no .1 file
		// appears.
		for (File brand : List.of(brandA, brandB, brandB)) {
			ComposeMain run = new ComposeMain();
			run.setLogger(brand);
			run.composeImageBatch(false, brand, null, layout("2枚 左右"), 0, 100, 1f, new int[0]);
		}
		assertFalse(Files.readString(new File(brandA, "image.txt").toPath()).contains("itemB"));
		// A limit of −1 keeps trailing empty parts, so the part count minus one equals the number
		// of occurrences.
		assertEquals(1, Files.readString(new File(brandB, "image.txt").toPath()).split("itemB", -1).length - 1);
		assertFalse(new File(brandB, "image.txt.1").exists());
	}

	@Test
	void barLayoutsCutTheBarFromTheMainImage() throws Exception {
		File item = new File(tmp, "item");
		write(new File(item, "a.png"), 200, 200, Color.RED);
		write(new File(item, "b.png"), 200, 200, Color.BLUE);
		main.composeImage(false, item, null, layout("2枚 縦バー"), 0, 200, 1f, new int[] { 0 });
		BufferedImage vertical = read(new File(item, "000.png"));
		assertColor(Color.RED, vertical, 50, 100, 5);
		assertColor(Color.RED, vertical, 100, 100, 5);
		assertColor(Color.BLUE, vertical, 150, 100, 5);

		main.composeImage(false, item, null, layout("2枚 横バー"), 0, 200, 1f, new int[] { 0 });
		BufferedImage horizontal = read(new File(item, "000.png"));
		assertColor(Color.RED, horizontal, 100, 50, 5);
		assertColor(Color.RED, horizontal, 100, 100, 5);
		assertColor(Color.BLUE, horizontal, 100, 150, 5);
	}
}
