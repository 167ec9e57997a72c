package ixsalin;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class GuiUtils {

	/** written into font.choices when it is unset, so the user finds the entry to edit */
	private static final String DEFAULT_FONT_CHOICES = "Monospaced,Courier New,Courier,DejaVu Sans Mono,Liberation Mono,Lucida Console,Consolas,Andale Mono,Monaco,FreeMono";

	public static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println("IxsaLin: failed to set native look & feel: " + e);
		}
	}

	public static void minimize(JFrame frame) {
		frame.setState(Frame.ICONIFIED);
	}

	/** the fonts named in the comma-separated font.choices setting that this machine has, in that order */
	public static List<String> getFontList() {
		if (Settings.get("font.choices") == null) {
			Settings.set("font.choices", DEFAULT_FONT_CHOICES);
		}
		List<String> available = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		List<String> fonts = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(Settings.get("font.choices"), ",");
		while (st.hasMoreTokens()) {
			String font = st.nextToken().trim();
			if (available.contains(font)) {
				fonts.add(font);
			}
		}
		return fonts;
	}
}
