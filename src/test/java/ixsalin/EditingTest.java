/*
 * Drives each key-mode-0 command through the Editor harness against a freshly created notes.txt
 * and checks the text area, the message field, the files on disk and the settings that result.
 * Each test starts its own editor with empty settings and quits it in @After, so only files in the
 * working directory carry over.
 */
package ixsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EditingTest {

	private Editor editor;

	@Before
	public void startWithNotes() throws Exception {
		new File("notes.txt").delete();
		new File("other.txt").delete();
		editor = Editor.start("notes.txt");
	}

	@After
	public void quit() throws Exception {
		editor.quit();
	}

	/** picks the file in the file dialog that the key opens */
	private void choose(String keyStroke, String fileName) throws Exception {
		// keyLater is needed because the file dialog is modal: invokeAndWait would hold this
		// thread until the dialog closed, so the dialog is found by polling instead.
		editor.keyLater(keyStroke);
		JFileChooser chooser = Editor.find(Editor.dialog(), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(fileName).getAbsoluteFile());
			chooser.approveSelection();
		});
	}

	@Test
	public void saveKeepsBlankLinesAndClearsTheUnsavedFlag() throws Exception {
		editor.type("One.\n\nTwo.\n\n");
		editor.key("F2");
		assertEquals("File saved 'notes.txt'", editor.messageField.getText());
		assertEquals("One.\n\nTwo.\n\n", Editor.read("notes.txt"));
		assertEquals(new File("notes.txt").getAbsoluteFile().getParent(), Settings.get("last.open.directory"));
		editor.key("ctrl Q");
		assertEquals("Quit? Y/N", editor.messageField.getText());
		// Answering n keeps the editor running so that @After still has it to quit.
		editor.type("n");
	}

	@Test
	public void openFileLoadsTheChosenFile() throws Exception {
		// The file has a Windows line ending; the text area is expected to hold it as "\n".
		Files.write(new File("other.txt").toPath(), "from other\r\n".getBytes("UTF-8"));
		choose("F1", "other.txt");
		Editor.waitFor(() -> editor.textArea.getText().equals("from other\n"));
		assertEquals(editor.frame, Editor.fullScreenWindow());
		// a folder cannot be read: the text stays tied to the file it came from
		new File("folder").mkdir();
		choose("F1", "folder");
		Editor.waitFor(() -> editor.messageField.getText().startsWith("Error reading file: "));
		editor.key("F2");
		assertEquals("File saved 'other.txt'", editor.messageField.getText());
	}

	@Test
	public void saveFileAsWritesTheChosenFile() throws Exception {
		editor.type("abc");
		choose("F3", "other.txt");
		// Waits until last.open.file holds the new absolute path, which the save is expected to
		// set.
		Editor.waitFor(() -> new File("other.txt").getAbsolutePath().equals(Settings.get("last.open.file")));
		// "abc" is saved as "abc\n": a missing final newline is expected to be added, while the
		// first test's text, already ending in "\n", is saved unchanged.
		assertEquals("abc\n", Editor.read("other.txt"));
	}

	@Test
	public void newFileClearsOnYesOnly() throws Exception {
		editor.type("abc");
		editor.key("F4");
		assertEquals("Start a new file? Y/N (changes have not been saved)", editor.messageField.getText());
		editor.type("n");
		assertEquals("abc", editor.textArea.getText());
		editor.key("F4");
		editor.type("y");
		assertEquals("", editor.textArea.getText());
		// Yes clears both the text and last.open.file, so a later start without a name would not
		// reopen the old file.
		assertNull(Settings.get("last.open.file"));
	}

	@Test
	public void findSelectsAMatchAndFindNextTheNextOne() throws Exception {
		editor.type("cat dog cat");
		editor.key("ctrl HOME");
		editor.key("F7");
		assertEquals("Find: ", editor.messageField.getText());
		// The search text is typed into the message field, not the text area, and "\n" submits it.
		Editor.type(editor.messageField, "cat\n");
		assertEquals(0, editor.textArea.getSelectionStart());
		assertEquals(3, editor.textArea.getSelectionEnd());
		editor.key("F8");
		// In "cat dog cat" the second match starts at offset 8.
		assertEquals(8, editor.textArea.getSelectionStart());
		editor.key("ctrl D");
		assertEquals("Reached end of file", editor.messageField.getText());
		// With no match after offset 8, find next reports the end and is expected to put the caret
		// back at 0.
		assertEquals(0, editor.textArea.getCaretPosition());
	}

	@Test
	public void undoAndRedo() throws Exception {
		editor.type("ab");
		editor.key("ctrl Z");
		assertEquals("a", editor.textArea.getText());
		editor.key("ctrl Y");
		assertEquals("ab", editor.textArea.getText());
	}

	@Test
	public void deleteWordRemovesTheWordBeforeTheCaret() throws Exception {
		editor.type("foo bar");
		editor.key("ctrl W");
		// Only "bar" goes; the space stays and the caret ends at 4, the end of "foo ".
		assertEquals("foo ", editor.textArea.getText());
		assertEquals(4, editor.textArea.getCaretPosition());
	}

	@Test
	public void insertTimestampUsesTheFormatSetting() throws Exception {
		Settings.set("timestamp.format", "'on' yyyy");
		editor.type("x");
		editor.key("F9");
		// 'on' is quoted literal text in the date pattern and yyyy the year, so the inserted text
		// is "on " plus the current year.
		assertEquals("xon " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), editor.textArea.getText());
	}

	@Test
	public void lineAndWordCount() throws Exception {
		editor.type("one two\nthree");
		editor.key("F10");
		// "one two\nthree" has 2 lines, 3 white-space separated words and 13 characters, the
		// newline included.
		assertEquals("Line count: 2    Word count: 3    Characters: 13", editor.messageField.getText());
	}

	@Test
	public void switchingOutOfFullScreenComesBackOnOk() throws Exception {
		editor.keyLater("F11");
		javax.swing.JDialog dialog = Editor.dialog();
		assertNull(Editor.fullScreenWindow());
		Editor.close(dialog);
		Editor.waitFor(() -> Editor.fullScreenWindow() == editor.frame);
		assertEquals(java.awt.Frame.NORMAL, editor.frame.getState());
	}

	private int leftMargin() {
		// The left margin is read as the preferred width of the component in the WEST slot of the
		// content pane's BorderLayout.
		return ((BorderLayout) editor.frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.WEST).getPreferredSize().width;
	}

	@Test
	public void resetMarginsAndFontWorksThemOutForTheDisplayAgain() throws Exception {
		Settings.set("margin.left", "300");
		Settings.set("font.size", "30");
		editor.key("F12");
		assertEquals("220", Settings.get("margin.left"));
		assertEquals(220, leftMargin());
		assertEquals(18, editor.textArea.getFont().getSize());
	}

	@Test
	public void reapplyMarginsTakesTheSettings() throws Exception {
		Settings.set("margin.left", "300");
		editor.key("ctrl R");
		// Ctrl-R applies the stored 300 as it stands, where F12 above replaced it with a value
		// worked out for the display.
		assertEquals(300, leftMargin());
		assertEquals("Margins reapplied", editor.messageField.getText());
	}
}
