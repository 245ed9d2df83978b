package gui.sidebar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A faded prompt shown inside an empty text component, e.g. "Output folder". It is a label laid
 * over the component and is hidden as soon as the component holds any text.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {
	private static final long serialVersionUID = 6571254360374640582L;

	/**
	 * When the prompt is shown while its component is empty.
	 */
	public enum Show {
		/** Whether or not the component has the focus (the default). */
		ALWAYS,
		/** Only while the component does not have the focus. */
		FOCUS_LOST
	}

	private final JTextComponent component;
	private final Document document;
	private Show show;

	/**
	 * constructor
	 * 
	 * @param text
	 *            the prompt to show
	 * @param component
	 *            the text component the prompt is placed inside
	 */
	public TextPrompt(String text, JTextComponent component) {
		super(text);
		this.component = component;
		this.document = component.getDocument();
		this.show = Show.ALWAYS;

		setFont(component.getFont());
		setForeground(component.getForeground());
		setHorizontalAlignment(JLabel.LEADING);

		component.addFocusListener(this);
		document.addDocumentListener(this);

		// The component's layout places the label within its insets, where its text is drawn.
		component.setLayout(new BorderLayout());
		component.add(this);
		checkForPrompt(component.hasFocus());
	}

	/**
	 * Chooses when the prompt is shown while the component is empty.
	 */
	public void setShow(Show show) {
		this.show = show;
		checkForPrompt(component.hasFocus());
	}

	/**
	 * Fades the prompt by setting the alpha of its colour, from 0 (invisible) to 1 (opaque).
	 */
	public void changeAlpha(float alpha) {
		Color foreground = getForeground();
		setForeground(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(),
				Math.round(alpha * 255)));
	}

	/**
	 * Shows the prompt only while the document is empty and, for FOCUS_LOST, the component does
	 * not have the focus.
	 */
	private void checkForPrompt(boolean hasFocus) {
		if (document.getLength() > 0) {
			setVisible(false);
		} else if (show == Show.FOCUS_LOST && hasFocus) {
			setVisible(false);
		} else {
			setVisible(true);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		checkForPrompt(true);
	}

	@Override
	public void focusLost(FocusEvent e) {
		checkForPrompt(false);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkForPrompt(component.hasFocus());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkForPrompt(component.hasFocus());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
