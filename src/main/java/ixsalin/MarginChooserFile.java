/*
 * Builds the fixed text of the margin chooser screen once, in the constructor, as newline-ended
 * lines in a buffer that getText returns whole. The text only names the keys A/Z, S/X, D/C, F/V
 * and R; nothing here reads keys or changes margins.
 */
package ixsalin;

/**
 * Builds the fixed text of the margin settings screen.
 */
public class MarginChooserFile {

	StringBuffer text = new StringBuffer();

	public MarginChooserFile() {
		appendLine("Margin Choice");
		appendLine("");
		appendLine("Please adjust the margins.  Your changes will take effect immediately.");
		appendLine("");
		appendLine("   A         more top margin");
		appendLine("   Z         less top margin");
		appendLine("");
		appendLine("   S         more right margin");
		appendLine("   X         less right margin");
		appendLine("");
		appendLine("   D         more bottom margin");
		appendLine("   C         less bottom margin");
		appendLine("");
		appendLine("   F         more left margin");
		appendLine("   V         less left margin");
		appendLine("");
		appendLine("   R         revert to the defaults for this display");
		appendLine("");
		appendLine("");
		appendLine("When you have finished, press Escape to return to what you were doing.");
		appendLine("");
		appendLine("Your changes will be automatically saved when you quit.");
	}

	/**
	 * Every line, blank ones included, gets its own "\n", so the text always ends in a newline.
	 */
	private void appendLine(String line) {
		text.append(line);
		text.append("\n");
	}

	/** return the compiled text */
	public String getText() {
		return text.toString();
	}
}
