/*
 * Runs a borderless editor window: a word-wrapping text area inside a scroll pane with hidden
 * scroll bars, framed by four margin panels, with a one-line message field beneath it. The
 * constructor loads colours, caret, font, margins and line endings from Settings and reopens the
 * last file. A key listener on the text area turns each press into a command name through Keys and
 * dispatches it. The current key mode held by Keys decides how answer keys and chooser keys are
 * read. The help and settings screens swap their own text into the text area after stashing the
 * working text, caret and view in temporary fields, and switchBackToWorkingBuffer puts them back.
 * Saves and backups write UTF-8 with the chosen line endings, and timed messages are blanked by
 * short-lived threads.
 */
package ixsalin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Holds all editor state in instance fields read and written from the key listeners, the file
 * methods and the message timer threads.
 */
public class JDFrame extends JFrame {

	/**
	 * Number of upcoming key events the text area drops in processKeyEvent. Command keys add one
	 * so that the typed character following their press is swallowed instead of landing in the
	 * text.
	 */
	private int textAreaCharsToConsume = 0;

	/**
	 * Set by ordinary key presses, word deletion and timestamp insertion; cleared by a successful
	 * load, a proper save or a new file. The quit and new-file prompts warn only while it is set
	 * and the text is not empty.
	 */
	private boolean changeMadeButNotSaved = false;
	/**
	 * Null for a buffer never saved or loaded; saving then goes through Save As, and saveBackup
	 * writes to a temp file instead of beside the file.
	 */
	private File currentWorkingFile;
	/** the temp file that every backup of an unsaved buffer goes to, once made */
	private String temporaryBackupFilename;
	/**
	 * Non-null only while the help, settings or a chooser screen is showing in place of the
	 * document; saveBackup checks it to avoid backing up screen text.
	 */
	private StringBuffer temporaryContentsBuffer;
	/**
	 * Caret offset of the working text, restored after the stashed text is put back.
	 */
	private int temporaryCaretPosition;

	/**
	 * Viewport position of the working text, restored by switchBackToWorkingBuffer.
	 */
	private Point temporaryViewPosition;
	/**
	 * Only quit clears this flag; isRunning reports it.
	 */
	private boolean running = true;
	/**
	 * Volatile because the message-clearing threads read it. While true, displayMessage does
	 * nothing and pending timers leave the field alone, so a prompt stays up.
	 */
	private volatile boolean showingNonTemporaryMessage = false;

	/**
	 * Receives every undoable edit of the text area's document, including whole-text replacements
	 * made through setText.
	 */
	private final UndoManager undo = new UndoManager();

	/**
	 * Settings key and its default that the text-mode colour chooser keys edit; set by the
	 * three-argument changeColour before key mode 6 is entered.
	 */
	private String colourPropertyBeingEdited;
	private String colourPropertyBeingEditedDefaultValue;

	/**
	 * Used when colour.chooser.mode is unset, so the in-text chooser is the default.
	 */
	private final String DEFAULT_COLOUR_CHOOSER_MODE = "text";

	/**
	 * Read by MyTextArea on every paint to pick the text antialiasing hint.
	 */
	private boolean antialiasing = false;

	/**
	 * Prefilled after the Find prompt and reused by the find-next command.
	 */
	private String lastSearchString = "";
	
	/**
	 * Carriage return followed by line feed; compared against the platform separator and written
	 * between lines by saveFile.
	 */
	private byte[] LINE_ENDING_WINDOWS = {13,10};
	private byte[] LINE_ENDING_MAC = {13};
	private byte[] LINE_ENDING_UNIX = {10};

    /** Creates new form JDFrame */
    public JDFrame() {

	// Init keys first so the key map is loaded.
	Keys.getInstance();
        // Set before the components are built; initComponents sets it again, so the frame has no
        // title bar or borders.
        setUndecorated(true);
        // Must run first: every later init step reads or writes the components created here.
        initComponents();
	setKeyListeners();
	setTitle("IxsaLin");

	// If initTextArea reopens a file, its message replaces this one, and this message's timer then
	// finds different text and leaves it.
	displayMessage("Welcome to IxsaLin.  Press "+Keys.getEnglishKeyStringForCommand("show help screen")+" for help.", 5);
	initColours();
	initTextArea();
	initCaret();

	// Face is applied before size because applyFontSize builds each font from the component's
	// current face, and applyFontFace keeps the current size.
	initAntialiasing();
	initFontFace();
	initFontSizes();

	// Also reapplies the margins from Settings, which the display-size adjustment may later fill
	// in.
	initCommandReminder();

	initLineEndings();

	setFrameIcon();
	 
    }

	/**
	 * Runs detection only when line.endings is unset, so a stored choice is never overwritten. If
	 * the bytes match none of the three patterns, the key stays unset and saveFile falls back to
	 * the platform separator.
	 */
	private void initLineEndings() {
		String lineEndings = Settings.get("line.endings");
		if (lineEndings == null) {
			// Determine the default line endings by writing a new line to a byte array.
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// PrintWriter.println writes the line.separator system property, so the captured bytes
			// are the platform's line ending.
			PrintWriter p = new PrintWriter(b);
			p.println();
			p.flush();
			
			byte[] bytes = b.toByteArray();
			
			if (compareBytes(bytes, LINE_ENDING_WINDOWS)) {
				System.out.println("IxsaLin: Auto-detected line endings: Windows");
				Settings.set("line.endings", "windows");
			} else if (compareBytes(bytes, LINE_ENDING_UNIX)) {
				System.out.println("IxsaLin: Auto-detected line endings: UNIX");
				Settings.set("line.endings", "unix");
			} else if (compareBytes(bytes, LINE_ENDING_MAC)) {
				System.out.println("IxsaLin: Auto-detected line endings: Mac");
				Settings.set("line.endings", "mac");
			} else {
				System.out.println("IxsaLin: Failed to auto-detect line endings.  Bytes:");
				for (byte aByte: bytes) {
					System.out.println("  "+aByte);
				}
				System.out.println("IxsaLin: Please report the above bytes and your operating system details to the author.  Thank you!");
			}
		}
	}

	/**
	 * Equal only when both arrays have the same length and match byte for byte; for example
	 * {13,10} against {10} fails on length before any byte is compared.
	 */
	private boolean compareBytes(byte[] one, byte[] two) {
		if (one.length != two.length) {
			return false;
		} else {
			for (int i=0; i < one.length; i++) {
				if (one[i] != two[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Visibility defaults to hidden and the label text can be overridden in Settings. The margins
	 * are reapplied afterwards because the bottom panel holds the label.
	 */
	private void initCommandReminder() {
		commandReminder.setVisible(Settings.getAsBoolean("command.reminder.display", false));
		String defaultText = "F1 Open   F2 Save   F3 Save As   F4 New File   F5 Help   F6 Settings   F7 Find";
		String text = Settings.get("command.reminder.text", defaultText);
		commandReminder.setText(text);
		applyMarginSizes();
	}

	/**
	 * Looks up icon.png at the classpath root and gives up with a message if it is absent. The
	 * image also goes to JOptionPane's root frame, which the option dialogs opened with a null
	 * parent use.
	 */
	private void setFrameIcon() {
		// Set the IxsaLin icon
		URL url = getClass().getResource("/icon.png");
		if (url == null) {
			System.err.println("Failed to load icon by url");
			return;
		}
		ImageIcon image = new ImageIcon(url);
		if (image == null) {
			System.err.println("Failed to load icon");
			return;
		}
		setIconImage(image.getImage());
		JOptionPane.getRootFrame().setIconImage(image.getImage());
	}

	private void initAntialiasing() {
		boolean antialiasingSetting = Settings.getAsBoolean("antialiasing", false);
		setAntialiasing(antialiasingSetting);
	}

	/**
	 * Only stores the flag and repaints; the hint is applied inside MyTextArea.paintComponent.
	 */
	private void setAntialiasing(boolean enable) {
		antialiasing = enable;
		repaint();
	}

	/**
	 * Default is 18, or 16 when os.name contains "mac" in any case. A stored value that is not an
	 * integer is reported and replaced by the default for this run; the bad setting itself stays
	 * stored.
	 */
	private void initFontSizes() {
		int defaultFontSize = 18;

		boolean onMacOs = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
		if (onMacOs) {
			// Smaller default font size on Mac
			defaultFontSize = 16;
		}
		String fontSizeString = Settings.get("font.size", ""+defaultFontSize);
		int fontSize = defaultFontSize;
		try {
			fontSize = Integer.parseInt(fontSizeString);
		} catch (Exception e) {
			System.err.println("Invalid setting for font.size.  Defaulting to "+defaultFontSize+".");
			fontSize = defaultFontSize;
		}
		applyFontSize(fontSize);
	}

	/**
	 * Keeps each component's face and style and changes only the size. The command reminder takes
	 * the text area's face at two points less, so a size of 18 gives the reminder 16.
	 */
	private void applyFontSize(int fontSize) {
		messageField.setFont(new Font(messageField.getFont().getName(), messageField.getFont().getStyle(), fontSize));
		textArea.setFont(new Font(textArea.getFont().getName(), textArea.getFont().getStyle(), fontSize));
		commandReminder.setFont(new Font(textArea.getFont().getName(), textArea.getFont().getStyle(), fontSize-2));
	}

	/**
	 * Works from the stored font.size (18 if unset) rather than the displayed size, and floors the
	 * result at 8: 9 with delta -1 gives 8, and 8 with -1 stays 8. A non-numeric stored value
	 * makes the parse throw, and the empty catch leaves everything unchanged.
	 */
	private void changeFontSize(int delta) {
		String fontSizeString = Settings.get("font.size", "18");
		try {
			int fontSize = Integer.parseInt(fontSizeString);
			fontSize += delta;
			if (fontSize < 8) {
				fontSize = 8;
			}
			Settings.set("font.size", ""+fontSize);
			applyFontSize(fontSize);
		} catch (Exception e) {
		}
	}

	/**
	 * Monospaced is used when no face is stored.
	 */
	private void initFontFace() {
		String fontFaceString = Settings.get("font.selected", "Monospaced");
		applyFontFace(fontFaceString);
	}
	
	/**
	 * Keeps the current style and size and stores the face. The command reminder is not changed
	 * here; it picks up the text area's face the next time applyFontSize runs.
	 */
	private void applyFontFace(String fontFace) {
		messageField.setFont(new Font(fontFace, messageField.getFont().getStyle(), messageField.getFont().getSize()));
		textArea.setFont(new Font(fontFace, textArea.getFont().getStyle(),textArea.getFont().getSize()));
		Settings.set("font.selected", fontFace);
	}

	/**
	 * Clears the placeholder text set by initComponents, then hooks the undo manager to the
	 * document before the last file loads, so loading the file is itself recorded as an edit.
	 */
	private void initTextArea() {
		textArea.setText("");
		textArea.getDocument().addUndoableEditListener(
			new UndoableEditListener() {
				public void undoableEditHappened(UndoableEditEvent evt) {
					undo.addEdit(evt.getEdit());
				}
			}
		);

		// Load last opened file, if any..
		String lastOpenFile = Settings.get("last.open.file", null);
		// A last file that no longer exists is skipped silently. A failed read resets
		// currentWorkingFile, so the empty buffer is not tied to that file.
		if (lastOpenFile != null) {
			File f = new File(lastOpenFile);
			if (f.exists()) {
				currentWorkingFile = f;
				if (!updateTextAreaFromFile()) {
					currentWorkingFile = null;
				} else if (f.canWrite()) {
					displayMessage("Opened '"+f.getName()+"'", 2);
				} else {
					displayMessage("File is read-only: '"+f.getName()+"'", 5);
				}
			}
		}
		textArea.addMouseWheelListener(new MouseWheelListener() {

			// Scrolls by whole text lines: three wheel units with a line height of 22 pixels move
			// the scroll value by 66. The scroll bar is never shown, but its value still drives
			// the view.
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Scroll by whole text lines
				int value = jScrollPane2.getVerticalScrollBar().getValue();
				FontMetrics fm = textArea.getFontMetrics(textArea.getFont());
				int lineHeight = fm.getHeight();
				value = value + (e.getUnitsToScroll()*lineHeight);
				jScrollPane2.getVerticalScrollBar().setValue(value);
				
			}
			
		});
	}

	/**
	 * Copies the blink rate and the remembered horizontal position to the new caret and hides the
	 * old one so it stops painting. The caret offset is read before the swap and put back after it
	 * because the newly installed caret does not carry it over. The choice is persisted as
	 * caret.type.
	 */
	private void setCaretThick() {
		Caret old = textArea.getCaret();
		int blinkRate = old.getBlinkRate();
		Point point = old.getMagicCaretPosition();
		old.setVisible(false);

		int oldPos = textArea.getCaretPosition();
		Caret newCaret = new ThickCaret();
		newCaret.setBlinkRate(blinkRate);
		newCaret.setMagicCaretPosition(point);
		textArea.setCaret(newCaret);
		textArea.setCaretPosition(oldPos);
		Settings.set("caret.type", "thick");
	}
	
	/**
	 * Same swap as setCaretThick but installs a DefaultCaret and stores "normal".
	 */
	private void setCaretNormal() {
		Caret old = textArea.getCaret();
		int blinkRate = old.getBlinkRate();
		Point point = old.getMagicCaretPosition();
		old.setVisible(false);

		int oldPos = textArea.getCaretPosition();
		Caret newCaret = new DefaultCaret();
		newCaret.setBlinkRate(blinkRate);
		newCaret.setMagicCaretPosition(point);
		textArea.setCaret(newCaret);
		textArea.setCaretPosition(oldPos);
		Settings.set("caret.type", "normal");
	}
	
	/**
	 * Decides by the installed caret's class, not by the stored setting.
	 */
	private void toggleCaretType() {
		Caret current = textArea.getCaret();
		if (current instanceof ThickCaret) {
			setCaretNormal();
		} else {
			setCaretThick();
		}
	}
	
	/**
	 * Any stored value other than "thick", including an unset one, gives the normal caret.
	 */
	private void initCaret() {
		String caretType = Settings.get("caret.type", "normal");
		if (caretType.equals("thick")) {
			setCaretThick();
		} else {
			setCaretNormal();
		}
	}

	/**
	 * Reads five colours stored as "[r,g,b]" strings, using the built-in defaults when a key is
	 * unset. The background also goes to all four border panels, so the margins match the text
	 * area.
	 */
	private void initColours() {
		String fg = Settings.get("colours.foreground", "[0,204,0]");
		String bg = Settings.get("colours.background", "[0,0,0]");
		String c = Settings.get("colours.caret", "[51,102,0]");
		String selText = Settings.get("colours.selection.text", "[153,255,153]");
		String selBack = Settings.get("colours.selection.background", "[34,68,0]");
		Color foreground, background, caret, selectionText, selectionBackground;
		foreground = stringToColor(fg);
		background = stringToColor(bg);
		caret = stringToColor(c);
		selectionText = stringToColor(selText);
		selectionBackground = stringToColor(selBack);
		textArea.setForeground(foreground);
		messageField.setForeground(foreground);
		commandReminder.setForeground(foreground);
		textArea.setBackground(background);
		messageField.setBackground(background);
		commandReminder.setBackground(background);
		borderPanelLeft.setBackground(background);
		borderPanelLeft.setForeground(background);
		borderPanelRight.setBackground(background);
		borderPanelRight.setForeground(background);
		borderPanelBottom.setBackground(background);
		borderPanelBottom.setForeground(background);
		borderPanelTop.setBackground(background);
		borderPanelTop.setForeground(background);
		textArea.setCaretColor(caret);
		messageField.setCaretColor(caret);
		textArea.setSelectedTextColor(selectionText);
		textArea.setSelectionColor(selectionBackground);
	}

	/**
	 * Produces the bracketed form that stringToColor reads back; Color(0,204,0) becomes
	 * "[0,204,0]".
	 */
	private String colorToString(Color c) {
		return "[" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "]";
	}

	/**
	 * Strips the brackets and splits at the first two commas: "[207,193,140]" gives red 207, green
	 * 193, blue 140. A string without the brackets returns null, a component with spaces or other
	 * non-digits throws NumberFormatException from parseInt, and a value outside 0 to 255 makes
	 * the Color constructor throw IllegalArgumentException.
	 */
	private Color stringToColor(String s) {
		// Expect something like [207,193,140]
		if (s.startsWith("[") && s.endsWith("]")) {
			s = s.substring(1, s.length() - 1);
			int firstComma = s.indexOf(",");
			int secondComma = s.indexOf(",", firstComma + 1);
			String r = s.substring(0, firstComma);
			String g = s.substring(firstComma + 1, secondComma);
			String b = s.substring(secondComma + 1);
			final int red = Integer.parseInt(r);
			final int green = Integer.parseInt(g);
			final int blue = Integer.parseInt(b);
			return new Color(red, green, blue);
		}
		return null;
	}

	/**
	 *  Adjusts the margins and font size for a display of the specified size.
	 */
	public void adjustMarginsAndFontSizeForDisplaySize(int screenWidth, int screenHeight) {
		// Scale the margins relative to a 1280 pixel wide screen
		System.out.println("IxsaLin: adjusting for "+screenWidth+"x"+screenHeight+" display...");
		// Based on width only
		float ratioFrom1280 = screenWidth/1280.0f;
		// Scales fixed pixel margins by screen width over 1280. For a 1920-wide screen the ratio
		// is 1.5, giving left 330, right 420, top 75 and bottom 75.
		int leftBorder = (int)(220.0f*ratioFrom1280);
		int rightBorder = (int)(280.0f*ratioFrom1280);
		int topBorder = (int)(50.0f*ratioFrom1280);
		int bottomBorder = (int)(50.0f*ratioFrom1280);

		// The same 1920 screen gives round(27.0) = 27. A 640-wide screen gives ratio 0.5 and
		// round(9.0) = 9, and the branch below raises it to 11.
		int fontSize = Math.round(18.0f*ratioFrom1280);

		// On a low resolution screen, we need a bigger font..
		if (screenWidth <= 640) {
			fontSize = fontSize + 2;
		}

		// Only keys that read as null are filled, so margins the user has stored survive; the
		// reset commands clear the keys first to force a recompute.
		if (Settings.get("margin.left") == null) {
			Settings.set("margin.left", ""+leftBorder);
		}
		if (Settings.get("margin.right") == null) {
			Settings.set("margin.right", ""+rightBorder);
		}
		if (Settings.get("margin.top") == null) {
			Settings.set("margin.top", ""+topBorder);
		}
		if (Settings.get("margin.bottom") == null) {
			Settings.set("margin.bottom", ""+bottomBorder);
		}

		// The font size is applied only when it is newly computed here; a stored size was already
		// applied by initFontSizes.
		if (Settings.get("font.size") == null) {
			Settings.set("font.size", ""+fontSize);
			applyFontSize(fontSize);
		}
		applyMarginSizes();
	}

	/**
	 * Parses all four margins before touching any panel, so an absent or non-numeric value leaves
	 * all four panels unchanged. BorderLayout uses only the width of the side panels' preferred
	 * size and the height of the top and bottom ones, so the 100 in the other dimension does not
	 * size them.
	 */
	private void applyMarginSizes() {
		try {
			int leftBorder = Integer.parseInt(Settings.get("margin.left"));
			int rightBorder = Integer.parseInt(Settings.get("margin.right"));
			int topBorder = Integer.parseInt(Settings.get("margin.top"));
			int bottomBorder = Integer.parseInt(Settings.get("margin.bottom"));
			borderPanelLeft.setPreferredSize(new Dimension(leftBorder, 100));
			borderPanelRight.setPreferredSize(new Dimension(rightBorder, 100));
			borderPanelTop.setPreferredSize(new Dimension(100, topBorder));
			borderPanelBottom.setPreferredSize(new Dimension(100, bottomBorder));
			borderPanelLeft.setMinimumSize(new Dimension(leftBorder, 100));
			borderPanelRight.setMinimumSize(new Dimension(rightBorder, 100));
			borderPanelTop.setMinimumSize(new Dimension(100, topBorder));
			borderPanelBottom.setMinimumSize(new Dimension(100, bottomBorder));
		} catch (NumberFormatException e) {
			System.err.println("IxsaLin: error parsing settings file - one of the margin values is not a valid number.");
		}
		
	}

	/**
	 * Public so the code that shows the frame can hand keyboard focus to the text area.
	 */
	public void initFocus() {
		textArea.requestFocus();
	}

	/**
	 * Causes the next 'num' characters to be consumed (not typed).
	 * @param num
	 */
	private void consumeChars(int num) {
		// Adds rather than sets, so several pending swallows accumulate.
		textAreaCharsToConsume = textAreaCharsToConsume + num;
	}

	/**
	 * Each key event that arrives while the count is positive is dropped and decrements it; only
	 * when the count is zero does the event reach the default handling and the key listeners.
	 */
	private JTextArea createTextArea() {
		return new MyTextArea() {

			@Override
			protected void processKeyEvent(KeyEvent e) {
				if (textAreaCharsToConsume > 0) {
					textAreaCharsToConsume--;
				} else {
					super.processKeyEvent(e);
				}
			}


		};
	}

	/**
	 * The text area class used by createTextArea, so casting textArea to it holds.
	 */
	private class MyTextArea extends JTextArea {

		/**
		 * Counts display rows, not newline-separated lines: preferred height divided by row
		 * height, truncated, so a wrapped paragraph counts as several rows. For example 440 pixels
		 * at 22 per row gives 20; empty text gives 0.
		 */
		public int getCountOfLines() {
			if (getText().length() == 0) {
				return 0;
			}
			return (int) (getPreferredSize().getHeight() / getRowHeight());
		}

		@Override
		public void paintComponent(Graphics g) {
			// The hint is set on every paint before the superclass draws, so toggling the flag and
			// repainting takes effect immediately.
			Graphics2D g2 = (Graphics2D) g;
			if (antialiasing) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			} else {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			}
			super.paintComponent(g2);
		}
	}

	/**
	 * Lets the anonymous listener and dialog code reach the frame, since this inside them refers
	 * to the listener.
	 */
	private JDFrame getFrame() {
		return this;
	}

	private void setKeyListeners() {

		textArea.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			// Command checks come first and each returns, so a key that Keys maps to a command is
			// handled as that command and never reaches the key-mode branches further down.
			public void keyPressed(KeyEvent e) {

				// Plain key-code flags used by the chooser branches, which react to raw keys
				// rather than command names.
				boolean key_A = (e.getKeyCode() == KeyEvent.VK_A);
				boolean key_C = (e.getKeyCode() == KeyEvent.VK_C);
				boolean key_D = (e.getKeyCode() == KeyEvent.VK_D);
				boolean key_F = (e.getKeyCode() == KeyEvent.VK_F);
				boolean key_R = (e.getKeyCode() == KeyEvent.VK_R);
				boolean key_S = (e.getKeyCode() == KeyEvent.VK_S);
				boolean key_V = (e.getKeyCode() == KeyEvent.VK_V);
				boolean key_X = (e.getKeyCode() == KeyEvent.VK_X);
				boolean key_Z = (e.getKeyCode() == KeyEvent.VK_Z);

				String command = Keys.keyEventToCommand(e);
				
				// The modal dialog blocks here until OK is pressed, and only then is full screen
				// restored.
				if ("switch out of fullscreen mode".equals(command)) {
					IxsaLin.tempSwitchOutOfFullScreen();
					// Minimise the frame while out of full screen mode
					GuiUtils.minimize(getFrame());
					JOptionPane.showMessageDialog(null, "IxsaLin is still running.  Click 'Ok' to switch back.");
					IxsaLin.switchBackToFullScreen();
					return;
				}

				if ("line and word count".equals(command)) {
					// Lines are display rows from getCountOfLines, and the character count
					// includes newline characters.
					displayMessage("Line count: " + ((MyTextArea) textArea).getCountOfLines() + "    Word count: " + StringUtils.countWords(textArea.getText()) + "    Characters: " + textArea.getText().length(),5);
					return;
				}

				// The prompt has no timeout, and marking it non-temporary stops other messages
				// from replacing it. Mode 1 makes the next plain key the answer.
				if ("quit".equals(command)) {
					String message = "Quit? Y/N";
					if (changeMadeButNotSaved && textArea.getText().length() > 0) {
						message += " (changes have not been saved)";
					}
					displayMessage(message, 0);
					showingNonTemporaryMessage = true;
					Keys.setCurrentKeyMode(1);
					return;
				}

				if ("open file".equals(command)) {
					openFile();
					return;
				}

				// A buffer with no file goes through Save As so the user can pick a name.
				if ("save file".equals(command)) {
					if (currentWorkingFile == null) {
						saveFileAs();
					} else {
						saveFile(currentWorkingFile, true);
					}
					return;
				}

				if ("save file as".equals(command)) {
					saveFileAs();
					return;
				}

				// Sets the field directly instead of through displayMessage, so the prompt shows
				// even while a non-temporary message is up, and no timer blanks it.
				if ("new file".equals(command)) {
					String message = "Start a new file? Y/N";
					if (changeMadeButNotSaved && textArea.getText().length() > 0) {
						message += " (changes have not been saved)";
					}
					messageField.setText(message);
					Keys.setCurrentKeyMode(5);
					return;
				}

				if ("show help screen".equals(command)) {
					switchToHelpScreen();
					return;
				}

				if ("show settings screen".equals(command)) {
					switchToSettingsScreen(true);
					return;
				}

				// The prompt "Find: " is six characters, so the caret lands right after the
				// prefilled text: a last search of "cat" puts it at 9. Marking the message
				// non-temporary keeps timed messages from overwriting what the user types.
				if ("find".equals(command)) {
					messageField.setText("Find: " + lastSearchString);
					messageField.requestFocus();
					messageField.setCaretPosition(6+lastSearchString.length());
					showingNonTemporaryMessage = true;
					return;
				}

				if ("find next".equals(command)) {
					find(lastSearchString);
					return;
				}

				// Clearing the five keys makes adjustMarginsAndFontSizeForDisplaySize, which fills
				// only unset keys, recompute all of them from the current frame size.
				if ("reset margins and font".equals(command)) {
					// Clear the margin and font size settings, then recompute them for the display

					Settings.set("font.size", null);

					Settings.set("margin.bottom", null);
					Settings.set("margin.top", null);
					Settings.set("margin.left", null);
					Settings.set("margin.right", null);

					System.out.println("Resetting margins and font size");
					adjustMarginsAndFontSizeForDisplaySize(getWidth(), getHeight());
					return;
				}

				if ("reapply margins".equals(command)) {

					System.out.println("Reapplying margins");
					applyMarginSizes();
					displayMessage("Margins reapplied", 2);
					return;
				}

				if ("undo".equals(command)) {
					undo();
					return;
				}

				if ("redo".equals(command)) {
					redo();
					return;
				}

				if ("delete word".equals(command)) {
					deletePreviousWord();
					changeMadeButNotSaved = true;
					return;
				}

				if ("insert timestamp".equals(command)) {
					insertTimestamp();
					changeMadeButNotSaved = true;
					return;
				}

				// Normal editing mode
				if (Keys.getCurrentKeyMode() == 0) {
					changeMadeButNotSaved = true;
					return;
				}

				// Answering the quit question
				if (Keys.getCurrentKeyMode() == 1) {
					showingNonTemporaryMessage = false;
					if (e.getKeyCode() == KeyEvent.VK_Y) {
						// Yes
						messageField.setText("Exiting...");
						consumeChars(1);
						quit();
					} else {
						// No
						Keys.setCurrentKeyMode(0);
						messageField.setText("");
						consumeChars(1);
					}
					return;
				}

				// Answering the save question
				if (Keys.getCurrentKeyMode() == 2) {
					if (e.getKeyCode() == KeyEvent.VK_Y) {
						// Yes
						saveFile(currentWorkingFile, true);
						consumeChars(1);
					} else {
						// No
						Keys.setCurrentKeyMode(0);
						displayMessage("Save aborted.", 2);
						consumeChars(1);
					}
					return;
				}

				// Answering the new file question
				if (Keys.getCurrentKeyMode() == 5) {
					if (e.getKeyCode() == KeyEvent.VK_Y) {
						// Yes
						newFile();
					}
					Keys.setCurrentKeyMode(0);
					messageField.setText("");
					consumeChars(1);
					return;
				}

				if ("exit help screen".equals(command)) {
					switchBackToWorkingBuffer();
					return;
				}

				if ("switch from help to settings screen".equals(command)) {
					// They're in help mode and want to switch to settings, which
					// is effectively like switching back to working buffer, then
					// switching back to settings mode
					switchBackToWorkingBuffer();
					switchToSettingsScreen(true);
					return;
				}

				// Settings and help share the same restore path because both stashed the working
				// buffer on entry.
				if ("exit settings screen".equals(command)) {
					switchBackToWorkingBuffer();
					return;
				}

				if ("set foreground colour".equals(command)) {
					// The colour commands swallow the key's typed character first, so it does not
					// end up in the settings text that is on screen.
					consumeChars(1);
					changeColour("foreground", "colours.foreground", "[0,204,0]");
					return;
				}

				if ("set background colour".equals(command)) {
					consumeChars(1);
					changeColour("background", "colours.background", "[0,0,0]");
					return;
				}

				if ("set caret colour".equals(command)) {
					consumeChars(1);
					changeColour("caret", "colours.caret", "[51,102,0]");
					return;
				}

				if ("set selection text colour".equals(command)) {
					consumeChars(1);
					changeColour("selection text", "colours.selection.text", "[153,255,153]");
					return;
				}

				if ("set selection background colour".equals(command)) {
					consumeChars(1);
					changeColour("selection background", "colours.selection.background", "[34,68,0]");
					return;
				}

				if ("toggle caret thickness".equals(command)) {
					consumeChars(1);
					toggleCaretType();
					messageField.setText("Caret type: "+Settings.get("caret.type"));
					return;
				}

				// Any stored mode other than "dialog", compared without case, switches to dialog;
				// "dialog" switches to text.
				if ("toggle colour chooser mode".equals(command)) {
					consumeChars(1);
					String mode = Settings.get("colour.chooser.mode",DEFAULT_COLOUR_CHOOSER_MODE);
					if ("dialog".equalsIgnoreCase(mode)) {
						Settings.set("colour.chooser.mode","text");
					} else {
						Settings.set("colour.chooser.mode","dialog");
					}
					messageField.setText("Colour choice mode: " + Settings.get("colour.chooser.mode"));
					return;
				}

				if ("decrease font size".equals(command)) {
					consumeChars(1);
					changeFontSize(-1);
					displayMessage("Font size: "+Settings.get("font.size"), 2);
					return;
				}

				if ("increase font size".equals(command)) {
					consumeChars(1);
					changeFontSize(+1);
					displayMessage("Font size: "+Settings.get("font.size"), 2);
					return;
				}

				// Restore colour defaults
				if ("restore colour defaults".equals(command)) {
					Settings.set("colours.background", "[0,0,0]");
					Settings.set("colours.foreground", "[0,204,0]");
					Settings.set("colours.caret", "[51,102,0]");
					Settings.set("colours.selection.text", "[153,255,153]");
					Settings.set("colours.selection.background", "[34,68,0]");
					Settings.set("caret.type","normal");
					initColours();
					textArea.setText(new SettingsFile().getText());
					consumeChars(1);
					return;
				}

				if ("toggle antialiasing".equals(command)) {
					// Toggles from the stored setting, not from the field, and stores the new
					// value so it survives a restart.
					boolean antialiasingSetting = Settings.getAsBoolean("antialiasing", false);
					antialiasingSetting = !antialiasingSetting;
					setAntialiasing(antialiasingSetting);
					Settings.set("antialiasing", ""+antialiasingSetting);
					if (antialiasingSetting) {
						displayMessage("[antialiasing ON]", 2);
					} else {
						displayMessage("[antialiasing OFF]", 2);
					}
					consumeChars(1);
					return;
				}

				if ("toggle autobackup".equals(command)) {
					// Backups count as enabled when the key is unset, so the first toggle turns
					// them off.
					Settings.set("backups.enabled",""+(!Settings.getAsBoolean("backups.enabled",true)));
					textArea.setText(new SettingsFile().getText());
					consumeChars(1);
					return;
				}

				if ("change line endings".equals(command)) {
					// Cycles mac to unix to windows and back to mac; any other stored value is
					// stored again unchanged.
					String lineEndings = Settings.get("line.endings");
					if (lineEndings.equals("mac")) {
						lineEndings = "unix";
					} else if (lineEndings.equals("unix")) {
						lineEndings = "windows";
					} else if (lineEndings.equals("windows")) {
						lineEndings = "mac";
					}
					Settings.set("line.endings",lineEndings);
					textArea.setText(new SettingsFile().getText());
					displayMessage("[line endings: "+Settings.get("line.endings")+"]",2);
					consumeChars(1);
					return;
				}
				
				if ("toggle command reminder".equals(command)) {
					Settings.set("command.reminder.display",""+(!Settings.getAsBoolean("command.reminder.display",false)));
					initCommandReminder();
					consumeChars(1);
					return;
				}

				if ("change margins".equals(command)) {
					// Mode 8 sends later keys to the margin branch below; the chooser text
					// replaces the settings screen, while the working buffer stays stashed from
					// entering settings.
					Keys.setCurrentKeyMode(8);
					textArea.setText(new MarginChooserFile().getText());
					messageField.setText("[adjust margins]");
					consumeChars(1);
					return;
				}

				if ("change font".equals(command)) {
					// Mode 7 sends later keys to the font branch below.
					Keys.setCurrentKeyMode(7);
					textArea.setText(new FontChooserFile().getText());
					messageField.setText("[choose font]");
					consumeChars(1);
					return;
				}

				// Dump debug info
				if ("dump debug info".equals(command)) {
					System.out.println("-- Debug information -----------------------------");
					System.out.println("   IxsaLin Version: " + Version.getVersion());
					System.out.println("           User name: " + System.getProperty("user.name"));
					System.out.println("            Language: " + System.getProperty("user.language"));
					System.out.println("             Country: " + System.getProperty("user.country"));
					System.out.println("            Timezone: " + System.getProperty("user.timezone"));
					System.out.println("     OS Architecture: " + System.getProperty("os.arch"));
					System.out.println("             OS Name: " + System.getProperty("os.name"));
					System.out.println("             Version: " + System.getProperty("os.version"));
					System.out.println("      OS Patch Level: " + System.getProperty("sun.os.patch.level"));
					System.out.println("       File Encoding: " + System.getProperty("file.encoding"));
					System.out.println("        Java Version: " + System.getProperty("java.version"));
					System.out.println("   Java Runtime Name: " + System.getProperty("java.runtime.name"));
					System.out.println("Java Runtime Version: " + System.getProperty("java.runtime.version"));
					System.out.println("           Java Home: " + System.getProperty("java.home"));
					System.out.println("  Java Class Version: " + System.getProperty("java.class.version"));
					System.out.println("   Java Graphics Env: " + System.getProperty("java.awt.graphicsenv"));
					System.out.println("--------------------------------------------------");
					System.out.println("The following commands are available:");
					for (String s: Keys.listCommands()) {
						System.out.println("    "+s);
					}
					System.out.println("--------------------------------------------------");
					consumeChars(1);
					return;
				}

				// Choosing colours
				if (Keys.getCurrentKeyMode() == 6) {
					if (key_A) {
						consumeChars(1);
						changeColour(0, 10);
					}
					if (e.getKeyCode() == KeyEvent.VK_Z) {
						consumeChars(1);
						changeColour(0, -10);
					}
					if (e.getKeyCode() == KeyEvent.VK_S) {
						consumeChars(1);
						changeColour(1, 10);
					}
					if (e.getKeyCode() == KeyEvent.VK_X) {
						consumeChars(1);
						changeColour(1, -10);
					}
					if (e.getKeyCode() == KeyEvent.VK_D) {
						consumeChars(1);
						changeColour(2, 10);
					}
					if (e.getKeyCode() == KeyEvent.VK_C) {
						consumeChars(1);
						changeColour(2, -10);
					}
					if (e.getKeyCode() == KeyEvent.VK_F) {
						consumeChars(1);
						changeColour(0, 10);
						changeColour(1, 10);
						changeColour(2, 10);
					}
					if (e.getKeyCode() == KeyEvent.VK_V) {
						consumeChars(1);
						changeColour(0, -10);
						changeColour(1, -10);
						changeColour(2, -10);
					}
					// G stores the default for the colour being edited and shows it, drawing the
					// message in that colour.
					if (e.getKeyCode() == KeyEvent.VK_G) {
						consumeChars(1);
						Settings.set(colourPropertyBeingEdited, colourPropertyBeingEditedDefaultValue);
						initColours();
						messageField.setForeground(stringToColor(colourPropertyBeingEditedDefaultValue));
						messageField.setText(colourPropertyBeingEditedDefaultValue);
					}
					// Escape restores the message colour and returns to settings with false,
					// because the working buffer is already stashed and the screen holds chooser
					// text.
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						messageField.setForeground(textArea.getForeground());
						switchToSettingsScreen(false);
					}
				} else if (Keys.getCurrentKeyMode() == 8) {
					// Adjusting margins
					if (key_A) {
						consumeChars(1);
						changeMargin(0, 5);
					}
					if (key_Z) {
						consumeChars(1);
						changeMargin(0, -5);
					}
					if (key_S) {
						consumeChars(1);
						changeMargin(1, 5);
					}
					if (key_X) {
						consumeChars(1);
						changeMargin(1, -5);
					}
					if (key_D) {
						consumeChars(1);
						changeMargin(2, 5);
					}
					if (key_C) {
						consumeChars(1);
						changeMargin(2, -5);
					}
					if (key_F) {
						consumeChars(1);
						changeMargin(3, 5);
					}
					if (key_V) {
						consumeChars(1);
						changeMargin(3, -5);
					}
					// R clears only the four margin keys, not the font size, so only the margins
					// are recomputed from the frame size.
					if (key_R) {
						consumeChars(1);
						Settings.set("margin.bottom", null);
						Settings.set("margin.top", null);
						Settings.set("margin.left", null);
						Settings.set("margin.right", null);
						adjustMarginsAndFontSizeForDisplaySize(getWidth(), getHeight());
						switchToSettingsScreen(false);
					}
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						switchToSettingsScreen(false);
					}
				}
				else if (Keys.getCurrentKeyMode() == 7) {
					// Choosing a font
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						switchToSettingsScreen(false);
					}
					// Digit keys pick one of the first ten entries of the font list. An index past
					// the list end is ignored: with four fonts, key 7 does nothing.
					List fonts = GuiUtils.getFontList();
					int index = -1;
					if (e.getKeyCode() == KeyEvent.VK_0) index = 0;
					if (e.getKeyCode() == KeyEvent.VK_1) index = 1;
					if (e.getKeyCode() == KeyEvent.VK_2) index = 2;
					if (e.getKeyCode() == KeyEvent.VK_3) index = 3;
					if (e.getKeyCode() == KeyEvent.VK_4) index = 4;
					if (e.getKeyCode() == KeyEvent.VK_5) index = 5;
					if (e.getKeyCode() == KeyEvent.VK_6) index = 6;
					if (e.getKeyCode() == KeyEvent.VK_7) index = 7;
					if (e.getKeyCode() == KeyEvent.VK_8) index = 8;
					if (e.getKeyCode() == KeyEvent.VK_9) index = 9;
					if (index>-1 && index < fonts.size()) {
						String font = (String)fonts.get(index);
						applyFontFace(font);
						messageField.setText("["+font+"]");
					}
					consumeChars(1);
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});

		messageField.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				// "Find: " is six characters, so when only the prompt is left, backspace is
				// consumed and cannot eat into it.
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					if (messageField.getText().length() == 6) {
						// Prevent user deleting 'Find:' prompt
						e.consume();
					}
				}
				// Escape abandons the prompt, returns focus to the text and lets timed messages
				// show again.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					messageField.setText("");
					textArea.requestFocus();
					showingNonTemporaryMessage = false;
				}
				// Enter searches for everything after the six-character prompt. The search then
				// moves focus back to the text area, so the search is typed again through the find
				// command.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Find next occurrence

					String stringToFind = messageField.getText().substring(6);
					find(stringToFind);
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
	}

	/**
	 * Searches forward from the caret. Setting the selection end last leaves the caret after the
	 * match, so repeated calls step through matches: in "a cat cat" from offset 0, "cat" selects 2
	 * to 5 and the next call finds 6. An empty search string matches at the caret itself and
	 * selects nothing.
	 */
	private void find(String stringToFind) {
		String allText = textArea.getText();
		lastSearchString = stringToFind;
		int i = textArea.getCaretPosition();
		int p = allText.indexOf(stringToFind, i);
		if (p != -1) {
			// Text found
			textArea.setSelectionStart(p);
			textArea.setSelectionEnd(p + stringToFind.length());
			textArea.requestFocus();
			// The non-temporary flag is cleared before displayMessage, since a message would be
			// ignored while the Find prompt still holds it.
			showingNonTemporaryMessage = false;
			boolean onMacOS = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
			if (onMacOS) {
				displayMessage("Result highlighted.  Press F8/Command-D to Find Next..", 4);
			} else {
				displayMessage("Result highlighted.  Press F8/Ctrl-D to Find Next..", 4);
			}
		} else {
			// With no further match the caret returns to the start, so the next find-next searches
			// from the top.
			showingNonTemporaryMessage = false;
			displayMessage("Reached end of file", 3);
			textArea.requestFocus();
			textArea.setCaretPosition(0);
		}
	}

	/**
	 * Index 0 is top, 1 right, 2 bottom and 3 left. An unset margin key is left unchanged, and a
	 * non-numeric one makes parseInt throw out of this method. Values are floored at 20: 22 with
	 * delta -5 gives 20.
	 */
	private void changeMargin(int index, int delta) {
		String propertyName = "";
		String humanReadableName = "";
		if (index == 0) {
			propertyName = "margin.top";
			humanReadableName = "top";
		} else if (index == 1) {
			propertyName = "margin.right";
			humanReadableName = "right";
		} else if (index == 2) {
			propertyName = "margin.bottom";
			humanReadableName = "bottom";
		} else if (index == 3) {
			propertyName = "margin.left";
			humanReadableName = "left";
		}

		String propertyValue = Settings.get(propertyName);

		if (propertyValue != null) {
			int v = Integer.parseInt(propertyValue);
			v += delta;
			// Margins never go below 20.
			if (v < 20) {
				v = 20;
			}
			Settings.set(propertyName, "" + v);
		}
		applyMarginSizes();
		messageField.setText(humanReadableName + " = " + Settings.get(propertyName));
	}

	/**
	 * Reads the colour being edited, or its default if unset, steps one channel, stores it back
	 * and reapplies all colours. For example "[0,204,0]" with index 1 and delta 10 gives
	 * "[0,214,0]". The message shows the new value in the new colour.
	 */
	private void changeColour(int index, int delta) {
		String propertyValue = Settings.get(colourPropertyBeingEdited, colourPropertyBeingEditedDefaultValue);
		Color c = stringToColor(propertyValue);
		c = tweakColor(c, index, delta);
		propertyValue = colorToString(c);
		Settings.set(colourPropertyBeingEdited, propertyValue);
		initColours();
		messageField.setForeground(c);
		messageField.setText(propertyValue);
	}

	/**
	 * Dialog mode opens a modal chooser seeded with the current colour; cancelling returns null
	 * and nothing is stored. Text mode instead enters mode 6 and records which key the chooser
	 * keys will edit.
	 */
	private void changeColour(String dialogColourName, String settingsProperty, String settingsDefault) {
		if ("dialog".equalsIgnoreCase(Settings.get("colour.chooser.mode",DEFAULT_COLOUR_CHOOSER_MODE))) {
			// Dialog mode
			Color newColor = JColorChooser.showDialog(
				getFrame(),
				"Choose "+dialogColourName+" colour..",
				stringToColor(Settings.get(settingsProperty, settingsDefault)));
			if (newColor != null) {
				Settings.set(settingsProperty, colorToString(newColor));
				initColours();
				textArea.setText(new SettingsFile().getText());
			}
			
		} else {
			Keys.setCurrentKeyMode(6);
			textArea.setText(new ColourChooserFile(dialogColourName).getText());
			messageField.setText("[choose colours]");
			colourPropertyBeingEdited = settingsProperty;
			colourPropertyBeingEditedDefaultValue = settingsDefault;
		}
		applyMarginSizes();
	}

	/**
	 * canUndo is checked first, and the catch covers an undo that still fails, so the command
	 * never throws.
	 */
	private void undo() {
		try {
			if (undo.canUndo()) {
				undo.undo();
			}
		} catch (CannotUndoException e) {
		}
	}

	private void redo() {
		try {
			if (undo.canRedo()) {
				undo.redo();
			}
		} catch (CannotRedoException e) {
		}
	}

	/**
	 * Clearing last.open.file stops the next start from reopening the old file. The text is
	 * cleared through setText, so the clearing is itself undoable.
	 */
	private void newFile() {
		textArea.setText("");
		currentWorkingFile = null;
		changeMadeButNotSaved = false;
		Settings.set("last.open.file", null);
		applyMarginSizes();
	}

	/**
	 * Stashes the working text, caret and view before replacing the text, so
	 * switchBackToWorkingBuffer can restore them. The message has no timeout and stays until
	 * replaced.
	 */
	private void switchToHelpScreen() {
		Keys.setCurrentKeyMode(3);
		temporaryContentsBuffer = new StringBuffer(textArea.getText());
		temporaryCaretPosition = textArea.getCaretPosition();
		temporaryViewPosition = jScrollPane2.getViewport().getViewPosition();
		textArea.setText(new HelpFile().getText());
		textArea.setCaretPosition(0);
		displayMessage("[help screen]", 0);
	}

	/**
	 * Requires a stash made by the help or settings screen; with no stash the buffer is null and
	 * toString throws. Text is restored before the caret because an offset beyond the current text
	 * length is rejected. Nulling the buffer lets saveBackup run again.
	 */
	private void switchBackToWorkingBuffer() {
		Keys.setCurrentKeyMode(0);

		textArea.setText(temporaryContentsBuffer.toString());
		temporaryContentsBuffer = null;

		textArea.setCaretPosition(temporaryCaretPosition);
		temporaryCaretPosition = 0;

		jScrollPane2.getViewport().setViewPosition(temporaryViewPosition);
		temporaryViewPosition = null;

		applyMarginSizes();

		boolean onMacOS = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
		if (onMacOS) {
			displayMessage("Press Command-? (or Ctrl-H) for help", 2);
		} else {
			displayMessage("Press F5 (or Ctrl-H) for help", 2);
		}
	}

	/**
	 * Pass true only when coming from the working document. The chooser screens pass false because
	 * the stash already holds the document and the screen shows chooser text, which true would
	 * stash over it.
	 */
	private void switchToSettingsScreen(boolean saveCurrentAsWorking) {
		Keys.setCurrentKeyMode(4);
		if (saveCurrentAsWorking) {
			temporaryContentsBuffer = new StringBuffer(textArea.getText());
			temporaryCaretPosition = textArea.getCaretPosition();
			temporaryViewPosition = jScrollPane2.getViewport().getViewPosition();
		}
		textArea.setText(new SettingsFile().getText());
		textArea.setCaretPosition(0);
		messageField.setText("[settings screen]");
		applyMarginSizes();
	}

    /**
     * The chooser starts in the last directory used, or "/" if none. Full screen is left while the
     * dialog is open and restored once it returns, whether or not a file was chosen.
     */
    private void openFile() throws HeadlessException {
		messageField.setText("Opening file...");
		IxsaLin.moveMouseCentre();
		JFileChooser fc = new JFileChooser(new File(Settings.get("last.open.directory", "/")));
		fc.requestFocus();
		IxsaLin.tempSwitchOutOfFullScreen();
		fc.setDialogTitle("IxsaLin - Please choose a file to open..");
		int returnVal = fc.showOpenDialog(getFrame());
		IxsaLin.switchBackToFullScreen();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selFile = fc.getSelectedFile();
			loadFile(selFile, false);
		} else {
			displayMessage("Open file cancelled.", 2);
		}
		IxsaLin.moveMouseAway();
		applyMarginSizes();
    }

	/**
	 * The file is taken by its absolute path, so a bare file name has a parent folder. pathTo keeps
	 * the trailing separator. For example, /home/u/a.txt gives /home/u/.
	 */
	public void loadFile(File f, boolean showCreatedNewFileMessage) {
		// last.open.directory is updated before the read, so it changes even if the read fails.
		f = f.getAbsoluteFile();
		String pathIncludingFile = f.getPath();
		String pathTo = pathIncludingFile.substring(0, pathIncludingFile.length() - f.getName().length());
		Settings.set("last.open.directory", pathTo);
		File previousFile = currentWorkingFile;
		currentWorkingFile = f;
		if (!updateTextAreaFromFile()) {
			// the text is still the previous file's, so it stays tied to that file
			currentWorkingFile = previousFile;
		} else if (showCreatedNewFileMessage) {
			displayMessage("Created new file '" + f.getName() + "'", 2);
		} else {
			if (f.canWrite()) {
				displayMessage("Opened '" + f.getName() + "'", 2);
			} else {
				displayMessage("File is read-only: '" + f.getName() + "'", 5);
			}
		}
		applyMarginSizes();
	}

	/**
	 * Public so code outside the frame can trigger a backup. It is skipped when backups are
	 * disabled, while a help or settings screen is showing, or when the text has fewer than five
	 * characters.
	 */
	public void saveBackup() {
		if (!Settings.getAsBoolean("backups.enabled",true)) {
			return;
		}
		// While help or settings is shown in place of the document, the last backup stands.
		if (temporaryContentsBuffer != null) {
			return;
		}
		if (textArea.getText().length() < 5) {
			// Skip backing up very short text
			return;
		}
		String backupFilename = null;
		if (currentWorkingFile == null) {
			// Generate a backup file in the OS temp dir and save to that
			try {

				// createTempFile makes a new file on each call, so it is called once and later
				// backups overwrite that file. If that fails, the fallback path is relative to the
				// working directory.
				if (temporaryBackupFilename == null) {
					temporaryBackupFilename = File.createTempFile(".ixsalin-", ".tmp").getAbsolutePath();
				}
				backupFilename = temporaryBackupFilename;
			} catch (IOException e) {
				backupFilename = "./.ixsalin.tmp";
			}
		} else {
			// A loaded file is backed up beside itself as a hidden file: /home/u/a.txt gives
			// /home/u/.a.txt.backup.
			backupFilename = currentWorkingFile.getParent()+File.separatorChar+"."+currentWorkingFile.getName()+".backup";
		}
		File file = new File(backupFilename);
		// false keeps the save silent and leaves currentWorkingFile, the last-file settings and
		// the unsaved-changes flag untouched.
		saveFile(file, false);
	}

	/**
	 * properCopyRatherThanBackup selects between a user save, which shows messages and records the
	 * file as last opened and saved, and a silent backup write.
	 */
	private void saveFile(File file, boolean properCopyRatherThanBackup) {
		if (properCopyRatherThanBackup) {
			messageField.setText("Saving file...");
		}
		// Writes when the file is missing, or when it exists and is writable; otherwise only a
		// proper save reports it as read-only.
		if ((file.exists() && file.canWrite()) || !file.exists()) {
			BufferedWriter out = null;
			try {

				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
				String text = textArea.getText();
				// The platform separator is used unless line.endings holds one of the three known
				// names.
				String lineEndings = System.getProperty("line.separator");
				String endingsChoice = Settings.get("line.endings");
				if ("windows".equals(endingsChoice)) {
					lineEndings = new String(LINE_ENDING_WINDOWS);
				}
				if ("mac".equals(endingsChoice)) {
					lineEndings = new String(LINE_ENDING_MAC);
				}
				if ("unix".equals(endingsChoice)) {
					lineEndings = new String(LINE_ENDING_UNIX);
				}
				// split on line endings, blank lines included, so we can substitute with correct endings (if they're not already there)
				String[] lines = text.split("\r\n|\r|\n", -1);
				// the piece after a final line ending is empty, and is not a line
				int count = lines[lines.length - 1].length() == 0 ? lines.length - 1 : lines.length;
				for (int i = 0; i < count; i++) {
					out.write(lines[i]);
					out.write(lineEndings);
				}
				out.close();
				if (properCopyRatherThanBackup) {
					displayMessage("File saved '" + file.getName() + "'", 2);
					Settings.set("last.open.file", file.getAbsolutePath());
					Settings.set("last.open.directory", file.getParentFile().getPath());

					changeMadeButNotSaved = false;
				}

			} catch (IOException e) {
				// The writer is closed quietly on failure; only a proper save reports the error,
				// so a failed backup is silent.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException ex) {
				}
				if (properCopyRatherThanBackup) {
					displayMessage("Error writing file: " + e.getMessage(), 5);
				}
			}
		} else {
			if (properCopyRatherThanBackup) {
				displayMessage("File is read-only: '" + file.getName() + "'", 3);
			}
		}
	}

	/**
	 * The chooser starts in the last directory used, or the user's home directory. The chosen file
	 * becomes the current file before the save runs, so it stays current even if the write fails.
	 */
	private void saveFileAs() throws HeadlessException {
		messageField.setText("Saving file...");
		IxsaLin.moveMouseCentre();
		String userHome = System.getProperty("user.home");
		JFileChooser fc = new JFileChooser(new File(Settings.get("last.open.directory", userHome)));
		fc.requestFocus();
		fc.setDialogTitle("IxsaLin - Please choose or enter a filename for this file..");
		IxsaLin.tempSwitchOutOfFullScreen();
		int returnVal = fc.showSaveDialog(getFrame());
		IxsaLin.switchBackToFullScreen();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			currentWorkingFile = fc.getSelectedFile();
			saveFile(currentWorkingFile, true);
		} else {
			displayMessage("Save file cancelled.", 2);
		}
		IxsaLin.moveMouseAway();
	}

	/** returns false, with a message, when the file cannot be read */
	private boolean updateTextAreaFromFile() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(currentWorkingFile), "UTF8"));
			String str;
			StringBuffer allText = new StringBuffer();
			while ((str = in.readLine()) != null) {
				allText.append(str);
				allText.append("\n");
			}
			in.close();
			textArea.setText(allText.toString());
			Settings.set("last.open.file", currentWorkingFile.getAbsolutePath());
			changeMadeButNotSaved = false;
			return true;
		} catch (IOException e) {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
			displayMessage("Error reading file: " + e.getMessage(), 5);
			return false;
		}
	}

	/**
	 * Removes the character before the caret through the document. At offset 0 the removal raises
	 * BadLocationException, which is only printed.
	 */
	private void deleteOneCharacter() {
		int caretPosition = textArea.getCaretPosition();
		try {
			textArea.getDocument().remove(caretPosition - 1, 1);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}


	}

	/**
	 * Does nothing while a non-temporary message is up. An empty message is shown as a single
	 * space.
	 */
	private void displayMessage(String message, final int seconds) {
		if (showingNonTemporaryMessage) {
			return;
		}
		if (message.equals("")) {
			message = " ";
		}
		messageField.setText(message);
		final String shownMessage = message;
		// Each timed message starts its own thread. A value of zero or less leaves the message up
		// until something replaces it.
		if (seconds > 0) {
			new Thread() {

				@Override
				public void run() {
					// Polls every 200 ms until the expiry time, then blanks the field unless a
					// non-temporary or newer message is up by then. For example, seconds = 5 clears
					// the field about 5 s after the call.
					long expiryTime = System.currentTimeMillis() + (seconds * 1000);
					while (System.currentTimeMillis() < expiryTime) {
						try {
							sleep(200);
						} catch (InterruptedException ex) {
						}
					}

					// A newer message in the field, or a non-temporary one, is left as it is, so
					// only the message this thread was started for gets blanked.
					if (showingNonTemporaryMessage || !shownMessage.equals(messageField.getText())) {
						return;
					} else {
						messageField.setText(" ");
					}
				}
			}.start();
		}
	}

	/**
	 * Walks back from the caret to the separator before the word and deletes from just after it to
	 * the caret. In "foo bar" with the caret at 7 it stops on the space at 3 and deletes 4 to 7,
	 * leaving "foo ". If the character before the caret is a space or newline, that separator goes
	 * with the word: "foo bar " with the caret at 8 also leaves "foo ". Reaching offset 0 deletes
	 * from the start, and a caret at 0 deletes nothing.
	 */
	private void deletePreviousWord() {
		System.out.println("Deleting word - "+System.currentTimeMillis());
		try {
			int caret = textArea.getCaretPosition();
			boolean startFound = false;
			boolean endFound = false;
			int pos = caret;
			while (!startFound && (pos>0)) {
				pos--;
				String c = textArea.getText(pos, 1);
				if (!" ".equals(c) && !"\n".equals(c) && pos!=0) {

					// endFound becomes true once the walk is past the first character, so the next
					// separator it meets is taken as the start of the word.
					if (pos == caret - 1) {
						endFound = true;
					}
				} else {
					if (!endFound) {
						endFound = true;
					} else {
						// Start found
						// Allow loop to terminate
						startFound = true;
					}
				}
			}
			if (startFound) {

				// At offset 0 the stopping character belongs to the word itself, so pos is not
				// advanced.
				if (pos > 0) {
					// Skip past the separator
					pos++;
				}
				String substring = textArea.getText(pos, caret-pos);
				System.out.println("Deleting from "+pos+" to "+caret+" ("+substring+")");

				StringBuffer sb = new StringBuffer(textArea.getText());
				System.out.println("----------- BEFORE ------------");
				System.out.println(sb.toString());

				sb.replace(pos, caret, "");
				System.out.println("----------- AFTER ------------");
				System.out.println(sb.toString());
				// The whole text is replaced through setText, so undo sees a replacement of the
				// entire text rather than a small removal.
				textArea.setText(sb.toString());
				textArea.setCaretPosition(pos);
			}
		} catch (BadLocationException e) {
			e.printStackTrace(System.err);
		}

	}

	private void quit() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Steps one channel (0 red, 1 green, 2 blue) and clamps it to 0 to 255: green 250 with delta
	 * 10 becomes 255. Any other pos returns null.
	 */
	private Color tweakColor(Color c, int pos, int delta) {
		int current = 0;
		if (pos == 0) {
			current = c.getRed();
		}
		if (pos == 1) {
			current = c.getGreen();
		}
		if (pos == 2) {
			current = c.getBlue();
		}
		current += delta;
		if (current > 255) {
			current = 255;
		}
		if (current < 0) {
			current = 0;
		}
		if (pos == 0) {
			return new Color(current, c.getGreen(), c.getBlue());
		}
		if (pos == 1) {
			return new Color(c.getRed(), current, c.getBlue());
		}
		if (pos == 2) {
			return new Color(c.getRed(), c.getGreen(), current);
		}
		return null;
	}

	/**
	 * The pattern comes from timestamp.format. A pattern SimpleDateFormat rejects throws
	 * IllegalArgumentException out of this method. The text is inserted at the caret through the
	 * document, so it is undoable.
	 */
	private void insertTimestamp() {
		String format = Settings.get("timestamp.format", "yyyy/MM/dd @ HH:mm:ss z");
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String timestamp = sdf.format(new Date());
		textArea.insert(timestamp, textArea.getCaretPosition());
	}

	/** Builds and lays out the frame's components. */
	private void initComponents() {

		borderPanelTop = new JPanel();
		borderPanelBottom = new JPanel();
		commandReminder = new JLabel();
		borderPanelLeft = new JPanel();
		borderPanelRight = new JPanel();
		mainPanel = new JPanel();
		messageField = new JTextField();
		jScrollPane2 = new JScrollPane();
		// Built through createTextArea so it is the MyTextArea subclass with the key-swallowing
		// override, which the line-count cast also relies on.
		textArea = createTextArea();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setBackground(new java.awt.Color(0, 0, 0));
		setForeground(new java.awt.Color(0, 0, 0));
		setUndecorated(true);
		borderPanelTop.setBackground(new java.awt.Color(0, 0, 0));
		borderPanelTop.setPreferredSize(new java.awt.Dimension(100, 50));

		org.jdesktop.layout.GroupLayout borderPanelTopLayout = new org.jdesktop.layout.GroupLayout(borderPanelTop);
		borderPanelTop.setLayout(borderPanelTopLayout);
		borderPanelTopLayout.setHorizontalGroup(
			borderPanelTopLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 719, Short.MAX_VALUE)
		);
		borderPanelTopLayout.setVerticalGroup(
			borderPanelTopLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 50, Short.MAX_VALUE)
		);

		getContentPane().add(borderPanelTop, java.awt.BorderLayout.NORTH);

		borderPanelBottom.setBackground(new java.awt.Color(0, 0, 0));
		borderPanelBottom.setPreferredSize(new java.awt.Dimension(100, 50));

		commandReminder.setFont(new java.awt.Font("Courier New", 0, 14));
		commandReminder.setForeground(new java.awt.Color(0, 204, 0));
		commandReminder.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		commandReminder.setText("Available Commands");

		org.jdesktop.layout.GroupLayout borderPanelBottomLayout = new org.jdesktop.layout.GroupLayout(borderPanelBottom);
		borderPanelBottom.setLayout(borderPanelBottomLayout);
		borderPanelBottomLayout.setHorizontalGroup(
			borderPanelBottomLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(borderPanelBottomLayout.createSequentialGroup()
			.addContainerGap()
			.add(commandReminder, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 699, Short.MAX_VALUE)
			.addContainerGap())
		);
		borderPanelBottomLayout.setVerticalGroup(
			borderPanelBottomLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(org.jdesktop.layout.GroupLayout.TRAILING, commandReminder, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
		);

		getContentPane().add(borderPanelBottom, java.awt.BorderLayout.SOUTH);

		borderPanelLeft.setBackground(new java.awt.Color(0, 0, 0));
		borderPanelLeft.setMinimumSize(new java.awt.Dimension(100, 10));
		borderPanelLeft.setPreferredSize(new java.awt.Dimension(220, 100));

		org.jdesktop.layout.GroupLayout borderPanelLeftLayout = new org.jdesktop.layout.GroupLayout(borderPanelLeft);
		borderPanelLeft.setLayout(borderPanelLeftLayout);
		borderPanelLeftLayout.setHorizontalGroup(
			borderPanelLeftLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 220, Short.MAX_VALUE)
		);
		borderPanelLeftLayout.setVerticalGroup(
			borderPanelLeftLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 450, Short.MAX_VALUE)
		);

		getContentPane().add(borderPanelLeft, java.awt.BorderLayout.WEST);

		borderPanelRight.setBackground(new java.awt.Color(0, 0, 0));
		borderPanelRight.setMinimumSize(new java.awt.Dimension(100, 10));
		borderPanelRight.setPreferredSize(new java.awt.Dimension(280, 100));

		org.jdesktop.layout.GroupLayout borderPanelRightLayout = new org.jdesktop.layout.GroupLayout(borderPanelRight);
		borderPanelRight.setLayout(borderPanelRightLayout);
		borderPanelRightLayout.setHorizontalGroup(
			borderPanelRightLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 280, Short.MAX_VALUE)
		);
		borderPanelRightLayout.setVerticalGroup(
			borderPanelRightLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(0, 450, Short.MAX_VALUE)
		);

		getContentPane().add(borderPanelRight, java.awt.BorderLayout.EAST);

		mainPanel.setLayout(new java.awt.BorderLayout());

		mainPanel.setBackground(new java.awt.Color(0, 0, 0));
		mainPanel.setAutoscrolls(true);
		messageField.setBackground(new java.awt.Color(0, 0, 0));
		messageField.setFont(new java.awt.Font("Courier New", 0, 18));
		messageField.setForeground(new java.awt.Color(0, 204, 0));
		messageField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		messageField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		mainPanel.add(messageField, java.awt.BorderLayout.SOUTH);

		jScrollPane2.setBackground(new java.awt.Color(0, 0, 0));
		jScrollPane2.setBorder(null);
		jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Both scroll bars stay hidden, so the view moves only through the wheel handler and the
		// caret.
		jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		jScrollPane2.setPreferredSize(new java.awt.Dimension(700, 500));
		textArea.setBackground(new java.awt.Color(0, 0, 0));
		textArea.setColumns(20);
		textArea.setFont(new java.awt.Font("Courier", 0, 18));
		textArea.setForeground(new java.awt.Color(0, 204, 0));
		// Wraps at word boundaries, which is why getCountOfLines counts display rows rather than
		// newlines.
		textArea.setLineWrap(true);
		textArea.setTabSize(4);
		textArea.setText("Welcome to IxsaLin.");
		textArea.setWrapStyleWord(true);
		textArea.setAutoscrolls(false);
		textArea.setCaretColor(new java.awt.Color(51, 102, 0));
		textArea.setSelectedTextColor(new java.awt.Color(153, 255, 153));
		textArea.setSelectionColor(new java.awt.Color(34, 68, 0));
		jScrollPane2.setViewportView(textArea);

		mainPanel.add(jScrollPane2, java.awt.BorderLayout.CENTER);

		getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

		// Sizes the frame from the preferred sizes set above before any settings are applied.
		pack();
	}

	private JPanel borderPanelBottom;
	private JPanel borderPanelLeft;
	private JPanel borderPanelRight;
	private JPanel borderPanelTop;
	private JLabel commandReminder;
	private JScrollPane jScrollPane2;
	private JPanel mainPanel;
	private JTextField messageField;
	/**
	 * Holds the MyTextArea instance built by createTextArea.
	 */
	private JTextArea textArea;
}
