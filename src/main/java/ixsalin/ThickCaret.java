package ixsalin;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * A caret drawn as a bar several pixels wide.
 */
public class ThickCaret extends DefaultCaret {

	private static final int WIDTH = 3;

	public void paint(Graphics g) {
		JTextComponent component = getComponent();
		if (component == null || !isVisible()) {
			return;
		}
		try {
			Rectangle r = component.modelToView(getDot());
			if (r == null) {
				return;
			}
			g.setColor(component.getCaretColor());
			g.fillRect(r.x, r.y, WIDTH, r.height);
		} catch (BadLocationException e) {
		}
	}

	/** the area to repaint is the one that paint draws on */
	protected synchronized void damage(Rectangle r) {
		if (r == null) {
			return;
		}
		x = r.x;
		y = r.y;
		width = WIDTH;
		height = r.height;
		repaint();
	}
}
