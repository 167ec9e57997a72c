/*
 * Tests the help screen, the settings screen and the colour, font and margin choosers, each of
 * which replaces the document text in the same text area. Each test starts with fresh settings
 * where line.endings is unix, types a two-line document and leaves the caret at offset 10;
 * assertDocumentBack then checks that leaving a screen restores that text, caret, scroll position
 * and key mode 0.
 */
package ixsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the help screen, the settings screen and its choosers */
public class ScreensTest {

	private static final String DOCUMENT = "Line one.\nLine two.\n";

	private Editor editor;

	@Before
	public void startWithADocument() throws Exception {
		new File("notes.txt").delete();
		// Setting line.endings up front gives the settings screen's Line endings row a value to
		// show.
		editor = Editor.start("notes.txt", "line.endings", "unix");
		editor.type(DOCUMENT);
		editor.key("ctrl HOME");
		// "Line one.\n" is 10 characters long, so DOWN from offset 0 puts the caret at 10, the
		// offset assertDocumentBack expects.
		editor.key("DOWN");
	}

	@After
	public void quit() throws Exception {
		editor.quit();
	}

	private String screen() {
		return editor.textArea.getText();
	}

	private boolean shows(String label, String value) {
		// Matches one row as SettingsFile.appendAligned lays it out: three spaces, a key name,
		// spaces, the label, spaces and the value, ending in a newline; (?s) lets .* run across
		// lines.
		return screen().matches("(?s).*\n   \\S+ +" + label + " +" + value + "\n.*");
	}

	private void assertShows(String label, String value) {
		assertTrue(label + " " + value, shows(label, value));
	}

	/** the document, caret and scroll position are as they were */
	private void assertDocumentBack(Point view) {
		assertEquals(DOCUMENT, screen());
		assertEquals(10, editor.textArea.getCaretPosition());
		// Comparing the visible rectangle's corner checks that the scroll position comes back as
		// well as the caret.
		assertEquals(view, editor.textArea.getVisibleRect().getLocation());
		assertEquals(0, Keys.getCurrentKeyMode());
	}

	@Test
	public void theHelpScreenNamesWorkingKeysAndEscapeLeavesIt() throws Exception {
		Point view = editor.textArea.getVisibleRect().getLocation();
		editor.key("F5");
		assertTrue(screen().startsWith("To leave this help screen, please press Escape."));
		assertTrue(screen().contains("\nF7                Find (search)\n"));
		// F5 has no command in key mode 3, so this second press must change nothing and one Escape
		// still returns to the document.
		editor.key("F5");
		editor.key("ESCAPE");
		assertDocumentBack(view);
		editor.key("ctrl H");
		assertTrue(screen().contains("Ctrl-Q            Quit IxsaLin"));
		// F6 from help goes straight to settings, and a single Escape from there is expected to
		// return to the document, not to help.
		editor.key("F6");
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
		assertDocumentBack(view);
	}

	@Test
	public void theSettingsScreenShowsTheValuesAndEscapeLeavesIt() throws Exception {
		Point view = editor.textArea.getVisibleRect().getLocation();
		editor.key("F6");
		assertEquals("[settings screen]", editor.messageField.getText());
		assertShows("Caret type", "normal");
		assertShows("Line endings", "unix");
		// "x" has no command in key mode 4, so it must not reach the document that Escape
		// restores.
		editor.type("x");
		editor.key("ESCAPE");
		assertDocumentBack(view);
	}

	@Test
	public void theTextColourChooserChangesTheColourAndReturnsToSettings() throws Exception {
		editor.key("F6");
		editor.type("f");
		assertTrue(screen().startsWith("Colour Choice\n"));
		editor.type("aa");
		// Starting from the default [0,204,0], two presses of a are expected to give [20,204,0],
		// shown in the message field and applied at once.
		assertEquals("[20,204,0]", editor.messageField.getText());
		assertEquals(new Color(20, 204, 0), editor.textArea.getForeground());
		editor.type("f");
		// f then raises every component by 10, to [30,214,10], and g gives back [0,204,0], both
		// stored in colours.foreground as "[r,g,b]".
		assertEquals("[30,214,10]", Settings.get("colours.foreground"));
		editor.type("g");
		assertEquals("[0,204,0]", Settings.get("colours.foreground"));
		editor.key("ESCAPE");
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
		assertEquals(DOCUMENT, screen());
	}

	@Test
	public void inDialogModeAColourIsPickedInADialog() throws Exception {
		editor.key("F6");
		editor.type("d");
		assertEquals("Colour choice mode: dialog", editor.messageField.getText());
		// In dialog mode B opens a modal colour dialog, so keyLater is used and the colour is set
		// on the event thread before OK applies it.
		editor.keyLater("B");
		JDialog dialog = Editor.dialog();
		SwingUtilities.invokeAndWait(() -> Editor.find(dialog, JColorChooser.class).setColor(new Color(1, 2, 3)));
		Editor.close(dialog);
		// The settings screen is redrawn after the dialog closes, so its row is polled rather than
		// read at once.
		Editor.waitFor(() -> shows("Colour chooser mode", "dialog"));
		assertEquals(new Color(1, 2, 3), editor.textArea.getBackground());
		assertEquals("[1,2,3]", Settings.get("colours.background"));
		editor.key("ESCAPE");
	}

	@Test
	public void restoreColourDefaultsRedrawsTheScreen() throws Exception {
		editor.key("F6");
		editor.type("k");
		assertEquals("Caret type: thick", editor.messageField.getText());
		// The caret colour is set directly so that R can be seen to override it with the default
		// (51,102,0); R is also expected to turn the thick caret back to normal.
		Settings.set("colours.caret", "[1,1,1]");
		editor.type("r");
		assertEquals(new Color(51, 102, 0), editor.textArea.getCaretColor());
		assertShows("Caret type", "normal");
		editor.key("ESCAPE");
	}

	@Test
	public void fontSizeKeysChangeTheSizeDownToEight() throws Exception {
		editor.key("F6");
		editor.type("+");
		assertEquals(19, editor.textArea.getFont().getSize());
		Settings.set("font.size", "8");
		// With the size already at 8, "-" is expected to leave it at 8, the smallest size.
		editor.type("-");
		assertEquals("8", Settings.get("font.size"));
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
	}

	@Test
	public void theFontChooserAppliesTheFontOfTheDigit() throws Exception {
		editor.key("F6");
		editor.type("n");
		assertTrue(screen().contains("\n [0] - Monospaced\n"));
		// 0 picks the font listed as [0]; the trailing 9 must leave Monospaced selected.
		editor.type("09");
		assertEquals("Monospaced", Settings.get("font.selected"));
		assertEquals("[Monospaced]", editor.messageField.getText());
		editor.key("ESCAPE");
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
	}

	@Test
	public void theMarginChooserShowsTheNewMarginAndResets() throws Exception {
		editor.key("F6");
		editor.type("m");
		assertTrue(screen().startsWith("Margin Choice\n"));
		editor.type("a");
		// The top margin is 50 by default, as the reset below shows, and each a adds 5.
		assertEquals("top = 55", editor.messageField.getText());
		// After 54 presses of v the left margin is expected to stand at 20.
		editor.type("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
		assertEquals("left = 20", editor.messageField.getText());
		// R restores the display defaults and returns to the settings screen.
		editor.type("r");
		assertEquals("50", Settings.get("margin.top"));
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
		assertEquals(DOCUMENT, screen());
	}

	@Test
	public void togglesShowTheirNewValues() throws Exception {
		editor.key("F6");
		editor.type("a");
		assertEquals("[antialiasing ON]", editor.messageField.getText());
		editor.type("u");
		assertShows("Automatic backups", "off");
		editor.type("h");
		// Turning on the command reminder is expected to make the frame's JLabel visible.
		assertTrue(Editor.find(editor.frame, JLabel.class).isVisible());
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
	}

	@Test
	public void lineEndingsCycleAndAreWrittenOnSave() throws Exception {
		editor.key("F6");
		editor.type("l");
		assertEquals("[line endings: windows]", editor.messageField.getText());
		assertShows("Line endings", "windows");
		editor.key("ESCAPE");
		editor.key("F2");
		// With windows endings the save writes "\r\n" for each "\n" of the text.
		assertEquals("Line one.\r\nLine two.\r\n", Editor.read("notes.txt"));
		editor.key("F6");
		// Two more presses bring it back to unix, so the setting cycles through three values.
		editor.type("ll");
		editor.key("ESCAPE");
		assertEquals("unix", Settings.get("line.endings"));
	}

	@Test
	public void dumpDebugInfoListsTheCommands() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer only while the keys are sent, and the finally
		// restores it even if a key fails.
		System.setOut(new PrintStream(printed));
		try {
			editor.key("F6");
			editor.type("i");
		} finally {
			System.setOut(out);
		}
		// The dump is expected to list each command on its own line, indented by four spaces.
		assertTrue(printed.toString().contains("\n    toggle caret thickness\n"));
		assertTrue(screen().startsWith("Settings\n"));
		editor.key("ESCAPE");
	}
}
