/*
 * Builds the settings screen text once, in the constructor: fixed lines plus one aligned row per
 * settings command, with the key name looked up in Keys and the value read from Settings at that
 * moment. The buffer is never rebuilt, so a new instance is needed to show changed values.
 */
package ixsalin;

/**
 * Builds the text of the settings screen: each settings command with its key, and the current
 * values that those commands change.
 */
public class SettingsFile {

	StringBuffer text = new StringBuffer();

	public SettingsFile() {
		appendLine("Settings");
		appendLine("");
		appendLine("Press a key to change a setting.  Your changes will take effect immediately.");
		appendLine("");
		appendAligned("set foreground colour",				"Foreground colour", "");
		appendAligned("set background colour",				"Background colour", "");
		appendAligned("set caret colour",					"Caret colour", "");
		appendAligned("set selection text colour",			"Selection text colour", "");
		appendAligned("set selection background colour",	"Selection background colour", "");
		appendAligned("restore colour defaults",			"Restore default colours", "");
		appendAligned("toggle colour chooser mode",		"Colour chooser mode", Settings.get("colour.chooser.mode", "text"));
		appendLine("");
		appendAligned("toggle caret thickness",			"Caret type", Settings.get("caret.type", "normal"));
		appendAligned("change font",						"Font", Settings.get("font.selected", "Monospaced") + " " + Settings.get("font.size", "18"));
		appendAligned("decrease font size",				"Smaller font", "");
		appendAligned("increase font size",				"Larger font", "");
		appendAligned("toggle antialiasing",				"Antialiasing", onOff(Settings.getAsBoolean("antialiasing", false)));
		appendAligned("change margins",					"Margins", "");
		appendAligned("toggle command reminder",			"Command reminder", onOff(Settings.getAsBoolean("command.reminder.display", false)));
		appendLine("");
		appendAligned("toggle autobackup",				"Automatic backups", onOff(Settings.getAsBoolean("backups.enabled", true)));
		appendAligned("change line endings",				"Line endings", Settings.get("line.endings"));
		appendAligned("dump debug info",					"Print debug information to the console", "");
		appendLine("");
		appendLine("");
		// The key name is looked up rather than written out, so the line follows KEY_MAP; with the
		// current map it reads "Escape".
		appendLine("When you have finished, press " + Keys.getEnglishKeyStringForCommand("exit settings screen") + " to return to what you were doing.");
		appendLine("");
		appendLine("Your changes will be automatically saved when you quit.");
	}

	private String onOff(boolean on) {
		return on ? "on" : "off";
	}

	private void appendLine(String line) {
		text.append(line);
		text.append("\n");
	}

	/** appends the command's key, padded to 10 characters, the description and, padded to 42, the value if there is one */
	private void appendAligned(String command, String description, String value) {
		// Example: for "toggle caret thickness" with "normal", "   K" (4 characters) is padded to
		// 13, "Caret type" brings it to 23, spaces bring it to 55, and "normal" starts in column
		// 56; a key name over 10 or a description over 42 characters just skips the padding.
		String line = "   " + Keys.getEnglishKeyStringForCommand(command);
		while (line.length() < 13) {
			line = line + " ";
		}
		line = line + description;
		// Padding runs only when there is a value, so rows with "" end right after the description
		// with no trailing spaces.
		while (value.length() > 0 && line.length() < 55) {
			line = line + " ";
		}
		appendLine(line + value);
	}

	/** return the compiled text */
	public String getText() {
		return text.toString();
	}
}
