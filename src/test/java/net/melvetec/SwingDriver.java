package net.melvetec;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/** Drives the tools' real windows from a test: clicks, modal dialogs and private fields. */
public final class SwingDriver {
	private SwingDriver() {
	}

	/** Clicks on the EDT without waiting, so a modal dialog the click opens does not block the test. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Runs on the EDT and waits; an empty command waits until earlier events are done. */
	public static void onEdt(Runnable command) {
		try {
			SwingUtilities.invokeAndWait(command);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a showing dialog that holds a component of the given type and matches. */
	public static <T> T awaitDialog(Class<T> type, Predicate<T> match) {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					T found = find(window, type, match);
					if (found != null) {
						return found;
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return fail("no dialog with " + type.getSimpleName());
	}

	/** Chooses the file in the next file chooser dialog. */
	public static void choose(File file) {
		JFileChooser chooser = awaitDialog(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Answers the next option pane with the value and returns its message. */
	public static String answer(int value) {
		JOptionPane pane = awaitDialog(JOptionPane.class, p -> true);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> pane.setValue(value));
		return message;
	}

	/** The first component of the type under the container, depth first, that matches. */
	public static <T> T find(Container container, Class<T> type, Predicate<T> match) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of every label with text under the container, in component order. */
	public static List<String> labels(Container container) {
		List<String> texts = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null) {
				texts.add(((JLabel) child).getText());
			}
			if (child instanceof Container) {
				texts.addAll(labels((Container) child));
			}
		}
		return texts;
	}

	/** Shows the window and asserts that each radio shows, lies inside its panel and covers no other control. */
	public static void assertPlacedClear(JFrame frame, String... texts) {
		onEdt(() -> frame.setVisible(true));
		for (String text : texts) {
			JRadioButton radio = radio(frame, text);
			assertTrue(radio != null && radio.isShowing(), text);
			Container panel = radio.getParent();
			assertTrue(new Rectangle(panel.getSize()).contains(radio.getBounds()), text);
			for (Component other : panel.getComponents()) {
				assertTrue(other == radio || !other.getBounds().intersects(radio.getBounds()), text + " covers " + other);
			}
		}
	}

	/** The radio button with the text in the window. */
	public static JRadioButton radio(JFrame frame, String text) {
		return find(frame.getContentPane(), JRadioButton.class, r -> text.equals(r.getText()));
	}

	/** Closes every window, so the next test starts with none. */
	public static void closeAll() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
