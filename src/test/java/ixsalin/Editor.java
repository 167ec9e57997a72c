package ixsalin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * Runs IxsaLin as main does, on a thread of its own, with fresh settings, and sends key events to
 * its text area as a keyboard does: pressed, typed where the key types a character, released.
 */
class Editor {

	Thread main;
	JDFrame frame;
	JTextArea textArea;
	JTextField messageField;

	/** settings are pairs of key and value, written to conf/ixsalin.properties before the start */
	static Editor start(String fileName, String... settings) throws Exception {
		new File("conf").mkdirs();
		FileWriter conf = new FileWriter("conf/ixsalin.properties");
		for (int i = 0; i < settings.length; i += 2) {
			conf.write(settings[i] + "=" + settings[i + 1] + "\n");
		}
		conf.close();
		return restart(fileName);
	}

	/** starts with the settings as the last run left them */
	static Editor restart(String fileName) throws Exception {
		return launch(fileName).attach();
	}

	/** starts IxsaLin and returns at once */
	static Editor launch(String fileName) {
		Keys.setCurrentKeyMode(0);
		Editor editor = new Editor();
		editor.main = new Thread(() -> new IxsaLin(fileName));
		editor.main.start();
		return editor;
	}

	/** waits for the editor's full-screen frame, and for the font size that start-up sets last */
	Editor attach() throws Exception {
		waitFor(() -> frame() != null && Settings.get("font.size") != null);
		frame = frame();
		textArea = find(frame, JTextArea.class);
		messageField = find(frame, JTextField.class);
		return this;
	}

	private JDFrame frame() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JDFrame && f == fullScreenWindow() && f.isShowing()) {
				return (JDFrame) f;
			}
		}
		return null;
	}

	static Window fullScreenWindow() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
	}

	/** from any screen: a test that failed on one leaves it there */
	void quit() throws Exception {
		Keys.setCurrentKeyMode(0);
		key("ctrl Q");
		type("y");
		main.join(5000);
		assertTrue("still running", !main.isAlive());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** a key that types nothing, in KeyStroke's form, e.g. "F5" or "ctrl Q" */
	void key(String keyStroke) throws Exception {
		SwingUtilities.invokeAndWait(() -> press(textArea, keyStroke));
	}

	/** for a key that opens a modal dialog: does not wait */
	void keyLater(String keyStroke) {
		SwingUtilities.invokeLater(() -> press(textArea, keyStroke));
	}

	private static void press(Component target, String keyStroke) {
		javax.swing.KeyStroke k = javax.swing.KeyStroke.getKeyStroke(keyStroke);
		send(target, k.getKeyCode(), k.getModifiers(), KeyEvent.CHAR_UNDEFINED);
	}

	void type(String text) throws Exception {
		type(textArea, text);
	}

	static void type(Component target, String text) throws Exception {
		for (char c : text.toCharArray()) {
			int code = c == '+' ? KeyEvent.VK_EQUALS : KeyEvent.getExtendedKeyCodeForChar(c);
			int modifiers = c == '+' || Character.isUpperCase(c) ? InputEvent.SHIFT_DOWN_MASK : 0;
			SwingUtilities.invokeAndWait(() -> send(target, code, modifiers, c));
		}
	}

	private static void send(Component target, int code, int modifiers, char c) {
		long when = System.currentTimeMillis();
		target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, modifiers, code, c));
		if (c != KeyEvent.CHAR_UNDEFINED) {
			target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
		}
		target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, modifiers, code, c));
	}

	/** the showing modal dialog, once it is up */
	static JDialog dialog() throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found[0] = (JDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** presses the dialog's default button, OK */
	static void close(JDialog dialog) throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());
		waitFor(() -> !dialog.isShowing());
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(fileName).toPath()), "UTF-8");
	}
}
