/*
 * Tests the image tools' helper classes and small main programs with JUnit 5. The areas covered
 * are image-only folder copying (webp turned into png), file and text helpers, combination and
 * permutation stepping, two resizers, and JPEG saving with density and quality. printed captures
 * what code writes to System.out, and run starts a main class in a separate JVM. Every file a test
 * makes goes under tmp, built with TestImages.write and checked with TestImages.read.
 */
package net.melvetec;

import static net.melvetec.TestImages.read;
import static net.melvetec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import io.github.biezhi.webp.WebpIO;
import net.dalledor.api.ImageToolSession;
import net.landenia.ComposeMain;
import net.landenia.PatternCombinations;
import net.landenia.PatternPermutation;
import net.landenia.Webp;

/** The helpers and developer entry points (jobs 11 to 14). */
class HelpersTest {
	/**
	 * JUnit injects a fresh directory for each test method and deletes it afterwards, so tests
	 * share no files.
	 */
	@TempDir
	File tmp;

	/**
	 * Output is captured only for System.out, and System.err is not swapped. The finally restores
	 * the real stream even when the command throws, so later tests print normally.
	 */
	static String printed(Runnable command) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The capture and the decoding below both use UTF-8, so Japanese text comes back intact.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			command.run();
		} finally {
			System.setOut(original);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void productMainPrintsEachToolsJarAndMainClass() {
		// lines() drops the trailing line break, so exactly two tab-separated jar and main class
		// pairs must be printed.
		assertEquals(List.of("ImgMaker025.jar\tnet.landenia.ImgMakerMain", "ImgEffectTool038.jar\tcom.garnobex.ImgEffectTool"),
				printed(() -> ImageToolSession.Product.main(new String[0])).lines().toList());
	}

	@Test
	void keyMakerGivesTheMd5AsThirtyTwoHexDigits() {
		assertEquals("1a1dc91c907325c69271ddf0c944bc72", KeyMaker.makeHash("pass"));
		// trim removes the line break that main prints after the hash.
		assertEquals("1a1dc91c907325c69271ddf0c944bc72", printed(() -> KeyMaker.main(new String[0])).trim());
	}

	@Test
	void directoryCopyTakesOnlyImagesThroughEveryFolderAndKeepsTheirTimes() throws Exception {
		File source = new File(tmp, "brand");
		// The upper-case .PNG checks that the extension test ignores case, and the sub folder
		// checks that the copy goes down every level.
		File image = write(new File(source, "item/a.PNG"), 10, 10, Color.RED);
		write(new File(source, "item/sub/b.jpg"), 10, 10, Color.RED);
		Files.writeString(new File(source, "item/notes.txt").toPath(), "x");
		// A fixed millisecond time makes the copy's time comparable exactly. The assert ensures
		// the file system accepted it, so a later mismatch can only come from the copy.
		assertTrue(image.setLastModified(1_000_000_000_000L));
		File target = new File(tmp, "brand_copy");
		assertTrue(FileUtility.directoryCopy(source, target));
		// notes.txt is missing from the copy, while the image and the folder both arrive.
		assertEquals(Set.of("a.PNG", "sub"), Set.of(new File(target, "item").list()));
		assertTrue(new File(target, "item/sub/b.jpg").isFile());
		assertEquals(1_000_000_000_000L, new File(target, "item/a.PNG").lastModified());
		assertFalse(FileUtility.isImage(new File("a.gif")));
		// A bare name png with no dot is refused too, so the name must have more than those
		// letters.
		assertFalse(FileUtility.isImage(new File("png")));
	}

	@Test
	void webpFilesBecomePngOnTheCopy() throws Exception {
		String arch = System.getProperty("os.arch");
		// A failed assumption marks the test skipped rather than failed on other architectures.
		assumeTrue(arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86"),
				"webp-io ships its converter for x86 and x86_64 only; this machine is " + arch);
		// The 20 wide source lets the width check below confirm the size survives the png to webp
		// to png trip.
		File png = write(new File(tmp, "p.png"), 20, 10, Color.RED);
		File source = new File(tmp, "brand/item");
		source.mkdirs();
		File webp = new File(source, "w1.webp");
		WebpIO.create().toWEBP(png, webp);
		// The converter cannot take a space, which toPng replaces.
		assertTrue(webp.renameTo(new File(source, "w 1.webp")));
		File target = new File(tmp, "brand_copy");
		FileUtility.directoryCopy(new File(tmp, "brand"), target);
		// The webp file is gone from the copy, and its space has become a hyphen in the png name.
		assertEquals(List.of("w-1.png"), List.of(new File(target, "item").list()));
		assertEquals(20, read(new File(target, "item/w-1.png")).getWidth());
		// A file that is already png is returned as the same File object, not converted.
		assertSame(png, Webp.toPng(png));
	}

	@Test
	void fileHelpersCopyMoveLogListAndSave() throws Exception {
		File from = new File(tmp, "from.txt");
		Files.writeString(from.toPath(), "data");
		File to = new File(tmp, "to.txt");
		Utility.copyTransfer(from.getPath(), to.getPath());
		assertEquals("data", Files.readString(to.toPath()));
		File moved = new File(tmp, "moved.txt");
		Utility.move(to.getPath(), moved.getPath());
		// Both sides are checked, so a copy that left the source behind fails.
		assertTrue(moved.exists() && !to.exists());
		assertTrue(Utility.checkFileAndFolder(moved.getPath()));
		assertFalse(Utility.checkFileAndFolder(to.getPath()));

		File log = new File(tmp, "log.txt");
		// Two calls giving exactly two lines shows the log appends and ends each entry with a line
		// break.
		Utility.outPutLogFile(log.getPath(), "one");
		Utility.outPutLogFile(log.getPath(), "two");
		assertEquals(List.of("one", "two"), Files.readAllLines(log.toPath()));

		File saved = new File(tmp, "saved.txt");
		// A file: URI lets the download run offline, and the bytes must arrive unchanged.
		Utility.saveImageFile(from.toURI().toString(), saved.getPath());
		assertEquals("data", Files.readString(saved.toPath()));

		File folders = new File(tmp, "folders");
		new File(folders, "x").mkdirs();
		new File(folders, "y").mkdirs();
		new File(folders, "z").mkdirs();
		// Directory listing order is not fixed by the file system, so names are sorted. Each entry
		// is a full path, hence getName.
		assertEquals(List.of("x", "y", "z"), Utility.folerList(folders.getPath()).stream()
				.map(path -> new File(path).getName()).sorted().collect(Collectors.toList()));
		// A missing folder yields an empty list rather than null or an exception.
		assertEquals(List.of(), Utility.folerList(new File(tmp, "missing").getPath()));
	}

	@Test
	void textHelpers() {
		assertTrue(Utility.getTimeStamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The pattern is a regular expression: " +" turns the double space into a single hyphen,
		// so "a b  c" gives "a-b-c".
		assertEquals("a-b-c", Utility.replace("a b  c", " +", "-"));
		assertEquals("value", Utility.getTextFromTo("<b>value</b>", "<b>", "</b>"));
		// Without the start marker the result is null.
		assertNull(Utility.getTextFromTo("value</b>", "<b>", "</b>"));
		// Each pattern is removed in turn: digits then hyphens turn "a1b-2" into "ab". An empty
		// list gives null, not the input.
		assertEquals("ab", Utility.removePattern("a1b-2", new ArrayList<>(List.of("\\d", "-"))));
		assertNull(Utility.removePattern("a", new ArrayList<>()));
		// The ASCII apostrophe becomes a typographic right single quote.
		assertEquals("it’s", Utility.escapeMysql("it's"));
		assertTrue(Utility.checkPattern("brand_copy", "_copy"));
		assertFalse(Utility.checkPattern("brand", "_copy"));
		// Expectations come from os.name so the test passes on any system; elsewhere both checks
		// are false.
		String os = System.getProperty("os.name").toLowerCase();
		assertEquals(os.startsWith("linux"), Utility.platformUtils.isLinux());
		assertEquals(os.startsWith("windows"), Utility.platformUtils.isWindows());
	}

	@Test
	void patternCombinationsAndPermutations() {
		// Choosing 2 of 4 gives 4*3/2 = 6.
		PatternCombinations<String> combinations = new PatternCombinations<>(List.of("a", "b", "c", "d"), 2);
		assertEquals(6, combinations.count());
		assertEquals(List.of("a", "b"), combinations.next());
		// The sixth and last pair in this order is [c, d].
		assertEquals(List.of(List.of("c", "d")), combinations.getCombinations().subList(5, 6));

		String[] start = { "a", "b", "c" };
		PatternPermutation<String> permutation = new PatternPermutation<>(start);
		Set<List<String>> orders = new HashSet<>();
		// do-while records the starting order before the first step. next returning false ends the
		// loop after the last order.
		do {
			// List.of copies the array's elements, so later steps cannot change entries already
			// stored.
			orders.add(List.of(permutation.getTarget()));
		} while (permutation.next());
		// 3! = 6 distinct orders; a repeated order would shrink the set below six.
		assertEquals(6, orders.size());
		// After the last order the array is back in its starting order.
		assertEquals(List.of("a", "b", "c"), Arrays.asList(permutation.getTarget()));
	}

	@Test
	void bothResizersKeepTheAspectRatio() {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Height 300 to 150 halves the width too: 400*150/300 = 200.
		BufferedImage high = net.landenia.ResizeImage.resizeHeight(image, 150);
		assertEquals(List.of(200, 150), List.of(high.getWidth(), high.getHeight()));
		// Width 400 to 100: height 300*100/400 = 75.
		BufferedImage wide = net.landenia.ResizeImage.resizeWidth(image, 100);
		assertEquals(List.of(100, 75), List.of(wide.getWidth(), wide.getHeight()));
		// Asking for the current height returns the same object, not a copy.
		assertSame(image, net.landenia.ResizeImage.resizeHeight(image, 300));

		BufferedImage landscape = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
		BufferedImage fitted = com.garnobex.ResizeImage.resize(landscape, 500, 500);
		// The wider side decides for a landscape image: 800*500/1200 = 333.3, stored as 333.
		assertEquals(List.of(500, 333), List.of(fitted.getWidth(), fitted.getHeight()));
		BufferedImage portrait = com.garnobex.ResizeImage.resize(new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB), 500, 500);
		assertEquals(List.of(333, 500), List.of(portrait.getWidth(), portrait.getHeight()));
		BufferedImage tall = com.garnobex.ResizeImage.resizeHeight(landscape, 400);
		// 1200*400/800 = 600.
		assertEquals(List.of(600, 400), List.of(tall.getWidth(), tall.getHeight()));
	}

	@Test
	void saveJpegWritesTheDpiAndQualityAndRefusesQualityOutsideZeroToOne() throws Exception {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR);
		File file = new File(tmp, "a.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Both calls share one stream. The 300 density read back below therefore also shows
			// the refused call put no image of its own ahead of it.
			assertFalse(ComposeMain.saveJpeg(out, image, 1.5f, 72));
			assertTrue(ComposeMain.saveJpeg(out, image, 0.9f, 300));
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// The JDK's native JPEG metadata tree holds the JFIF APP0 marker, where density is
			// kept.
			Element jfif = (Element) ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
					.getElementsByTagName("app0JFIF").item(0);
			assertEquals("300", jfif.getAttribute("Xdensity"));
			// In JFIF, resUnits 1 means the density is in dots per inch.
			assertEquals("1", jfif.getAttribute("resUnits"));
		}
		// The quality reaches the writer: 0.1 writes a smaller file than 0.95.
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		// The fixed seed gives the same noise each run. Noise compresses poorly, so quality shows
		// clearly in file size.
		Random random = new Random(1);
		for (int i = 0; i < 64 * 64; i++) {
			noise.setRGB(i % 64, i / 64, random.nextInt());
		}
		File high = new File(tmp, "high.jpg");
		File low = new File(tmp, "low.jpg");
		try (FileOutputStream highOut = new FileOutputStream(high); FileOutputStream lowOut = new FileOutputStream(low)) {
			ComposeMain.saveJpeg(highOut, noise, 0.95f, 72);
			ComposeMain.saveJpeg(lowOut, noise, 0.1f, 72);
		}
		assertTrue(low.length() < high.length());
	}

	/** Runs the main class in a new JVM in tmp and returns what it printed; it must end with 0. */
	String run(String mainClass) throws Exception {
		// The child uses the running JDK and class path. Headless lets AWT code run without a
		// display, and tmp as working directory puts relative sample paths there. stderr is merged
		// into the output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), mainClass).directory(tmp).redirectErrorStream(true).start();
		// Reading everything before waitFor keeps the child from blocking on a full output pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@Test
	void sampleMainsRunTheRealCodeOnTheirFixedSamplePaths() throws Exception {
		// Here the Windows sample paths are plain names in the working directory.
		try (FileOutputStream out = new FileOutputStream(new File(tmp, "C:\\sample\\testcopy\\003\\sample.jpg"))) {
			// A 72 DPI sample, whose density ComposeMain's main is expected to report.
			ComposeMain.saveJpeg(out, new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR), 0.9f, 72);
		}
		assertTrue(run("net.landenia.ComposeMain").contains("横 72 DPI"));

		File brand = new File(tmp, "D:\\desc\\開発\\004\\ブランドフォルダ2");
		write(new File(brand, "item/a.png"), 100, 50, Color.RED);
		run("com.garnobex.ComposeSingleImg");
		// A 100 wide source must come out 1000 wide, so the output is enlarged. Its height is not
		// checked.
		assertEquals(1000, read(new File(brand, "item/000.jpg")).getWidth());

		// No logo file exists in tmp, so the message appears and the run must still exit with 0.
		assertTrue(run("com.garnobex.ComposeDoubleImg").contains("ロゴファイルがありません。"));
		assertTrue(run("net.landenia.Webp").contains("w1570"));
	}
}
