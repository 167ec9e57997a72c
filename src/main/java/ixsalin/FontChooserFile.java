/*
 * Builds a font-choice instruction text in the constructor, with fixed header and footer lines
 * around a numbered entry for each font that GuiUtils.getFontList returns. Numbering starts at
 * zero and follows list order. getText returns the accumulated text.
 */
package ixsalin;

import java.util.Iterator;
import java.util.List;

public class FontChooserFile {

	StringBuffer text = new StringBuffer();

	public FontChooserFile() {
		appendLine("Font Choice");
		appendLine("");
		appendLine("Please choose your preferred font.  Your changes will take effect immediately.");
		appendLine("");
		// count supplies each entry's bracketed index. For example, the third font in the list
		// appears as " [2] - " followed by its name.
		int count = 0;
		List fonts = GuiUtils.getFontList();
		for(Iterator it = fonts.iterator(); it.hasNext(); ) {
			// The list is untyped, so each element is cast to String; a non-String element would
			// throw ClassCastException.
			String font = (String) it.next();
			appendLine(" [" + count + "] - " + font);
			count ++;
		}
		appendLine("");
		appendLine("");
		appendLine("When you have finished, press Escape to return to what you were doing.");
		appendLine("");
		appendLine("Your changes will be automatically saved when you quit.");
		appendLine("");
		appendLine("");
		appendLine("If the font you would like to use does not appear on this list, close IxsaLin, open the file conf/ixsalin.properties (in another editor), and edit the 'font.choices' entry.  Please note that only available fonts will be displayed here and that fixed-width fonts are recommended.");
	}

	private void appendLine(String line) {
		text.append(line);
		text.append("\n");
	}

	/** return the compiled text */
	public String getText() {
		return text.toString();
	}
	
	
}
