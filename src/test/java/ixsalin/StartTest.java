/*
 * Tests start-up and shut-down: creating the named file, reopening the last file, settings that
 * outlive a restart, the donation prompt on the fifth run, an unknown screen device and backups on
 * quit. Each test first deletes notes.txt and its backup, then starts and quits its own editors.
 */
package ixsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

	@Before
	public void noFiles() {
		new File("notes.txt").delete();
		new File(".notes.txt.backup").delete();
	}

	@Test
	public void aNamedFileIsCreatedAndOpenedFullScreenAndQuitAsksFirst() throws Exception {
		Editor editor = Editor.start("notes.txt");
		assertTrue(new File("notes.txt").exists());
		assertEquals(editor.frame, Editor.fullScreenWindow());
		assertEquals("Created new file 'notes.txt'", editor.messageField.getText());
		editor.type("x");
		editor.key("ctrl Q");
		// Quit asks first while text is unsaved, and n keeps the editor running.
		assertEquals("Quit? Y/N (changes have not been saved)", editor.messageField.getText());
		editor.type("n");
		assertEquals("x", editor.textArea.getText());
		assertTrue(editor.main.isAlive());
		editor.quit();
		assertEquals(null, Editor.fullScreenWindow());
	}

	@Test
	public void withoutANameTheLastOpenFileComesBack() throws Exception {
		Editor editor = Editor.start("notes.txt");
		editor.type("kept");
		editor.key("F2");
		editor.quit();
		// A null name brings back the file saved in the run before.
		editor = Editor.restart(null);
		assertEquals("kept\n", editor.textArea.getText());
		editor.quit();
	}

	@Test
	public void aSettingChangedInTheEditorHoldsAfterARestart() throws Exception {
		Editor editor = Editor.start(null);
		editor.key("F6");
		editor.type("k");
		editor.key("ESCAPE");
		editor.quit();
		editor = Editor.restart(null);
		assertTrue(editor.textArea.getCaret() instanceof ThickCaret);
		editor.quit();
	}

	@Test
	public void theDonationPromptShowsOnTheFifthRunUnlessSuppressed() throws Exception {
		// Settings.init adds one to count.executions on each start: 3 becomes 4 here and 5 on the
		// launch below, which shows the modal prompt, so attach can wait for the frame only after
		// the prompt is closed.
		Editor.start(null, "count.executions", "3").quit();
		Editor editor = Editor.launch(null);
		JDialog prompt = Editor.dialog();
		assertEquals("Donation", prompt.getTitle());
		Editor.close(prompt);
		editor.attach().quit();
		// With suppress.donation.message set, the fifth run must start and quit with no prompt to
		// close.
		Editor.start(null, "count.executions", "4", "suppress.donation.message", "true").quit();
	}

	@Test
	public void anUnknownScreenDeviceFallsBackToTheDefault() throws Exception {
		// Only start and quit must succeed when device 7 is asked for.
		Editor.start(null, "screen.device", "7").quit();
	}

	/** the backup thread saves once more when it is halted, so a quit triggers the backup */
	@Test
	public void theBackupGoesBesideTheFileUnlessBackupsAreOff() throws Exception {
		Editor editor = Editor.start("notes.txt");
		editor.type("unsaved");
		editor.quit();
		Editor.waitFor(() -> new File(".notes.txt.backup").exists());
		assertEquals("unsaved\n", Editor.read(".notes.txt.backup"));
		// a backup taken while the help screen stands in for the document keeps the document
		editor = Editor.restart("notes.txt");
		editor.key("F5");
		// The backup is taken while the help text fills the text area, yet must still hold the
		// document; notes.txt stays empty since nothing was saved.
		editor.frame.saveBackup();
		editor.key("ESCAPE");
		editor.quit();
		assertEquals("unsaved\n", Editor.read(".notes.txt.backup"));
		assertEquals("", Editor.read("notes.txt"));
		new File(".notes.txt.backup").delete();
		editor = Editor.start("notes.txt", "backups.enabled", "false");
		editor.type("unsaved");
		editor.quit();
		// The wait gives a backup time to appear before the check that none was written.
		Thread.sleep(1000);
		assertFalse(new File(".notes.txt.backup").exists());
	}
}
