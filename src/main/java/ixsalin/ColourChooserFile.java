/*
 * Builds, once in the constructor, a fixed instruction text for adjusting a colour, with the given
 * name placed in the opening sentence. getText returns that text as newline-terminated lines.
 */
package ixsalin;

public class ColourChooserFile {

	StringBuffer text = new StringBuffer();

	public ColourChooserFile(String name) {
		appendLine("Colour Choice");
		appendLine("");
		// The name is joined in as it stands, so a null name prints as the word null.
		appendLine("Please choose your preferred " + name + " colour.  Your changes will take effect immediately.");
		appendLine("");
		appendLine("   A         more red");
		appendLine("   Z         less red");
		appendLine("");
		appendLine("   S         more green");
		appendLine("   X         less green");
		appendLine("");
		appendLine("   D         more blue");
		appendLine("   C         less blue");
		appendLine("");
		appendLine("   F         brighter");
		appendLine("   V         darker");
		appendLine("");
		appendLine("   G         revert to default");
		appendLine("");
		appendLine("");
		appendLine("When you have finished, press Escape to return to what you were doing.");
		appendLine("");
		appendLine("Your changes will be automatically saved when you quit.");
	}

	/**
	 * Each call adds the line plus a newline, so an empty string produces a blank line.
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
