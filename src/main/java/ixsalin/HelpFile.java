/*
 * Assembles the help screen text in the constructor: a greeting that uses the time of day and the
 * version, then the key binding for each editor command as looked up through Keys, then the
 * clipboard shortcuts. A check of the os.name property for macOS decides whether a Command-key
 * note appears and whether the clipboard rows say Command or Ctrl. Command rows go through
 * appendAligned, which pads the key text so the descriptions line up in one column. getText
 * returns the finished text.
 */
package ixsalin;

public class HelpFile {


	StringBuffer text = new StringBuffer();
	
	public HelpFile() {
		// The test is a case-insensitive substring match, so any os.name containing "mac" counts.
		// For example, "Mac OS X" matches and "Windows 10" does not.
		boolean onMacOS = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

		// The exit key is looked up by command name, so the instruction follows whatever binding
		// Keys holds for that command.
		appendLine("To leave this help screen, please press " + Keys.getEnglishKeyStringForCommand("exit help screen") + ".");
		appendLine("-----------------------------------------------");
		appendLine("");
		appendLine("Good " + DayBean.getTimeOfDayAsString() + " and welcome to IxsaLin version " + Version.getVersion() + ".");
		appendLine("");
		appendLine("IxsaLin is a very simple text file editor with none of the bells and whistles that might distract you from the job in hand.");
		appendLine("");
		if(onMacOS) {
		appendLine("In the following key combinations, the Command key is also known as the Apple (or clover) key.");
		appendLine("");
		}
		appendAligned(Keys.getEnglishKeyStringForCommand("quit"),						"Quit IxsaLin");
		appendAligned(Keys.getEnglishKeyStringForCommand("open file"),					"Open a text file, creates if new");
		appendAligned(Keys.getEnglishKeyStringForCommand("save file"),					"Save the current text file");
		appendAligned(Keys.getEnglishKeyStringForCommand("save file as"),				"Save the current text file under a new name");
		appendAligned(Keys.getEnglishKeyStringForCommand("new file"),					"Clear the screen and start a new file");
		appendAligned(Keys.getEnglishKeyStringForCommand("show help screen"),			"Return to this help screen");
		appendAligned(Keys.getEnglishKeyStringForCommand("switch from help to settings screen"),		"Change IxsaLin settings, including colours");
		appendAligned(Keys.getEnglishKeyStringForCommand("find"), "Find (search)");
		appendLine("");
		if(onMacOS) {
		appendAligned("Command-C",	"Copy selected text to the clipboard");
		appendAligned("Command-V",	"Paste text from the clipboard");
		appendAligned("Command-A",	"Select all text");
		appendAligned("Command-X",	"Cut selected text to the clipboard");
		} else {
		appendAligned("Ctrl-C",	"Copy selected text to the clipboard");
		appendAligned("Ctrl-V",	"Paste text from the clipboard");
		appendAligned("Ctrl-A",	"Select all text");
		appendAligned("Ctrl-X",	"Cut selected text to the clipboard");
		}
		// The redo binding is embedded in the undo description, so a single row covers both
		// commands.
		appendAligned(Keys.getEnglishKeyStringForCommand("undo"),	"Undo (" + Keys.getEnglishKeyStringForCommand("redo") + " to Redo)");
		appendAligned(Keys.getEnglishKeyStringForCommand("line and word count"),"Show line and word count");
		appendAligned(Keys.getEnglishKeyStringForCommand("insert timestamp"),	"Insert time/date");
		appendLine("");
        appendLine("To select text, hold down shift and use the arrow keys, or use the mouse.");
		appendLine("");
		appendLine("Thank you for using IxsaLin.  I hope it helps you to be more productive.  If you have any suggestions, or wish to donate, please visit this website:");
		appendLine("");
		appendLine("                www.writer-tools.example/ixsalin");
		appendLine("");
		appendLine("(c) 2006, 2007, 2008 Alex Sample.");
	}
	
	/** appends a single line to the document */
	private void appendLine(String line) {
		text.append(line);
		text.append("\n");
	}

	/** appends a line with the command first, padded with spaces to 18 characters, and then the description, to line up with the other commands */
	private void appendAligned(String command, String description) {
		// Spaces are appended until the line is 18 characters long. For example, "Ctrl-C" (6
		// characters) gets 12 spaces, so its description starts in the 19th column. A key string
		// already 18 or more characters long gets no padding and no separating space, so its
		// description runs straight on.
		String line = command;
		while(line.length() < 18) {
			line = line + " ";
		}
		line = line + description;
		appendLine(line);
	}
	
	/** return the compiled text */
	public String getText() {
		// Each call converts the whole buffer into a new String.
		return text.toString();
	}

}
