/*
 * Shows the document model's styled text in a read-only JTextPane under a formatting toolbar, and
 * colours word instances with three highlight painters: yellow for every holder of the list being
 * viewed, green for the selected holder, and pink for the selected instance on top. The view
 * registers with the model for instance, foreign-text and ignorable-text events and repaints or
 * restyles as they arrive. Between suppressChanges and unSuppressChanges it shows an empty
 * document and skips highlight work, then reinstalls the model's document and redoes every
 * highlight. Caret moves and right-clicks act only after setEnabled(true); edits they trigger are
 * posted to the shared UndoableEditSupport, and selection changes are pushed to
 * DocumentViewChangeListeners.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoableEditSupport;

import model.Capitalisation;
import model.ConfidenceWeights;
import model.Globals;
import model.SuggestedReplacement;
import model.doc.DocumentModel;
import model.doc.ForeignText;
import model.doc.ForeignTextListener;
import model.doc.HolderChangeListener;
import model.doc.IgnorableText;
import model.doc.IgnorableTextListener;
import model.doc.Instance;
import model.doc.InstanceHolder;
import model.doc.InvalidInstanceChangeException;
import model.doc.ReplacedInstance;
import model.doc.VariantInstance;
import model.doc.WordHolder;
import model.lookup.LookUpDictionary;

/**
 * Provides a view to one of the main document lists, such as the variants list.
 * This view also doubles as a direct view of the document model itself.
 */
public class DocumentView extends JPanel implements HolderChangeListener,
		IgnorableTextListener, ForeignTextListener, CaretListener,
		MouseListener {
	private static final long serialVersionUID = 6486898205332289840L;
	/**
	 * Public so other views can match it; it is the colour of selectedHighlighter, which paints
	 * every instance of the selected holder.
	 */
	public static final Color SELECTION_COLOUR = new Color(120, 220, 120);
	/**
	 * Starts false and is changed only by setEnabled; caretUpdate and mouseReleased do nothing
	 * while it is false.
	 */
	private boolean allowEditing = false;
	/**
	 * True from suppressChanges until unSuppressChanges; while set, instanceAboutToChange,
	 * instanceChanged and reset skip all highlight work.
	 */
	private boolean ignoreUpdates = false;
	private final JTextPane textPane;
	private final JScrollPane textPaneSP;

	/**
	 * Carries the bold, italic, underline, font family and size at the current selection;
	 * insertText passes it to processNewText, so new text takes these attributes.
	 */
	private Style currentViewAttributes;
	/**
	 * ignored, foreign and blank are styles added on the pane and applied by the model-event
	 * callbacks; blank restores black text when a span stops being ignored or foreign.
	 */
	private Style ignored;
	private Style foreign;
	private Style blank;

	/**
	 * Painter precedence is kept by repainting in order: main for the viewed list, selected for
	 * the chosen holder, instance last so it stays visible.
	 */
	private Highlighter.HighlightPainter mainHighlighter;
	private Highlighter.HighlightPainter selectedHighlighter;
	private Highlighter.HighlightPainter instanceHighlighter;
	private Highlighter highlighter;

	private final JToggleButton boldToggle;
	private final JToggleButton italicToggle;
	private final JToggleButton underlineToggle;

	private final JComboBox fontComboBox;
	private final JComboBox sizeComboBox;

	/**
	 * FontComboBoxAction looks names up here with Arrays.binarySearch, which needs this array to
	 * be in sorted order.
	 */
	private final String[] systemFonts;

	/**
	 * Boxed Integers matter: SizeComboBoxAction accepts a selection only if it is an Integer.
	 */
	private final static Integer[] fontSizes = { 8, 9, 10, 11, 12, 14, 16, 18,
			20, 22, 24, 26, 28, 36, 48 };

	/**
	 * Keyed by the names used in the constructor; getActions hands out this same map, so enabling
	 * or disabling an entry here affects every button or menu built from it.
	 */
	private HashMap<String, Action> actions;

	private final DocumentModel docModel;
	private final ConfidenceWeights confidenceWeights;
	private final LookUpDictionary lud;
	/**
	 * The same object as docModel, held as a HolderChangeListener so insertText can bracket
	 * processNewText with suppressChanges and unSuppressChanges.
	 */
	private final HolderChangeListener holderChangeListener;

	private Globals global;

	/**
	 * The selected holder, the selected instance and the viewed list type are the three pieces of
	 * state every highlight decision reads.
	 */
	private InstanceHolder<? extends Instance> selectedHolder;
	private Instance selectedInstance;
	/**
	 * The view opens on the first entry of WordHolder.types until changeList picks another.
	 */
	private int listSelected = WordHolder.types[0];

	private final UndoableEditSupport undoSupport;
	private final QuestionAsker questionAsker;

	private List<DocumentViewChangeListener> changeListeners;

	/**
	 * Constructs a DocumentView.
	 * 
	 * @param docModel
	 * @param confidenceWeights
	 * @param lud
	 * @param undoSupport
	 * @param questionAsker
	 */
	public DocumentView(DocumentModel docModel,
			ConfidenceWeights confidenceWeights, LookUpDictionary lud,
			UndoableEditSupport undoSupport, QuestionAsker questionAsker) {
		super(new BorderLayout());
		this.docModel = docModel;
		// docModel is stored twice: as the model to read and as the listener whose change
		// suppression insertText controls.
		this.holderChangeListener = docModel;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		this.undoSupport = undoSupport;
		this.questionAsker = questionAsker;
		changeListeners = new ArrayList<>();

		global = Globals.getInstance();
		textPane = new JTextPane();
		textPane.setSelectedTextColor(Color.RED);
		// Styles are registered on the pane, so addStyle with an existing name replaces that
		// style.
		currentViewAttributes = textPane.addStyle("Current View", null);
		mainHighlighter = new DefaultHighlighter.DefaultHighlightPainter(
				Color.YELLOW);
		selectedHighlighter = new DefaultHighlighter.DefaultHighlightPainter(
				SELECTION_COLOUR);
		instanceHighlighter = new DefaultHighlighter.DefaultHighlightPainter(
				new Color(240, 160, 160));
		highlighter = textPane.getHighlighter();
		ignored = textPane.addStyle("Ignored", null);
		StyleConstants.setForeground(ignored, Color.LIGHT_GRAY);
		foreign = textPane.addStyle("Foreign Text", null);
		StyleConstants.setForeground(foreign, new Color(140, 180, 220));
		blank = textPane.addStyle("Blank", null);
		StyleConstants.setForeground(blank, Color.BLACK);

		// Each toolbar action is wrapped by MainScreen.fixAction with a label, a resource name, a
		// description, a key code and a keystroke; Join and Foreign get -1 and null for the last
		// two.
		actions = new HashMap<>();
		actions.put("Copy", MainScreen.fixAction(new CopyAction(), "Copy",
				"page_copy", "Copy selected text to clipboard", KeyEvent.VK_C,
				KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)));
		actions.put("Paste", MainScreen.fixAction(new PasteAction(), "Paste",
				"paste_plain", "Paste text from clipboard into document",
				KeyEvent.VK_P,
				KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)));
		actions.put("Bold", MainScreen.fixAction(new StyledEditorKit.BoldAction(),
				"Bold", "text_bold", "Toggle Bold on selected text", KeyEvent.VK_B,
				KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK)));
		actions.put("Italic", MainScreen.fixAction(new StyledEditorKit.ItalicAction(),
				"Italic", "text_italic", "Toggle Italic on selected text", KeyEvent.VK_I,
				KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK)));
		actions.put("Underline", MainScreen.fixAction(new StyledEditorKit.UnderlineAction(),
				"Underline", "text_underline", "Toggle Underline on selected text",
				KeyEvent.VK_U,
				KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK)));
		actions.put("Select All", MainScreen.fixAction(new SelectAllAction(),
				"Select All", "arrow_out", "Select All Text In Document",
				KeyEvent.VK_A,
				KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK)));
		actions.put("Join", MainScreen.fixAction(
				new JoinAction(), "Join", "arrow_join",
				"Join two or more words.", -1, null));
		actions.put("Foreign", MainScreen.fixAction(
				new ForeignAction(), "Mark as language",
				"page_world", "Mark selected span as a language.", -1, null));

		// The combo actions are stored unwrapped; they are bound to the combos with setAction
		// below.
		actions.put("FontComboBox", new FontComboBoxAction());

		actions.put("SizeComboBox", new SizeComboBoxAction());

		systemFonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames();
		fontComboBox = createCombo(systemFonts);
		fontComboBox.setEditable(false);
		// A prototype value fixes the combo's preferred width instead of letting the longest
		// family name set it.
		fontComboBox.setPrototypeDisplayValue("Lucida Grande ");
		// Bound as the combo's action, so each selection change fires FontComboBoxAction unless
		// the action command is "skip".
		fontComboBox.setAction(actions.get("FontComboBox"));

		sizeComboBox = createCombo(fontSizes);
		sizeComboBox.setEditable(false);
		sizeComboBox.setAction(actions.get("SizeComboBox"));

		JToolBar textToolBar = new JToolBar("Text");
		textToolBar.setFloatable(false);
		TBJButton foreignButton = new TBJButton(getActionByName("Foreign"));
		textToolBar.add(new TBJButton(getActionByName("Join")));
		textToolBar.add(foreignButton);
		textToolBar.addSeparator();
		textToolBar.add(new TBJButton(getActionByName("Copy")));
		textToolBar.add(new TBJButton(getActionByName("Paste")));
		textToolBar.add(new TBJButton(getActionByName("Select All")));
		textToolBar.addSeparator();
		textToolBar.add(fontComboBox);
		textToolBar.add(sizeComboBox);
		boldToggle = new TBJToggleButton(getActionByName("Bold"));
		textToolBar.add(boldToggle);
		italicToggle = new TBJToggleButton(getActionByName("Italic"));
		textToolBar.add(italicToggle);
		underlineToggle = new TBJToggleButton(getActionByName("Underline"));
		textToolBar.add(underlineToggle);

		// The pane is never edited directly; text only changes through the model, for example by
		// insertText.
		textPane.setEditable(false);
		textPaneSP = new JScrollPane(textPane,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Caret events drive the toolbar state and action enabling; mouse events drive the
		// right-click menu.
		textPane.addCaretListener(this);
		textPane.addMouseListener(this);

		add(textToolBar, BorderLayout.NORTH);
		add(textPaneSP, BorderLayout.CENTER);

		// From here on the model calls back into this view for instance changes, foreign spans and
		// ignorable spans.
		docModel.addChangeListener(this);
		docModel.addForeignTextListener(this);
		docModel.addIgnorableTextListener(this);
		// reset shows the model's text and queues a highlight pass; clearText then swaps in an
		// empty document, so a new view is blank until showText runs again through changeList or
		// unSuppressChanges.
		reset();
		clearText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only records the flag; it gates caret handling and the right-click menu and does not
		// pass the value to the panel itself.
		allowEditing = enabled;
	}

	private Action getActionByName(String name) {
		return actions.get(name);
	}

	public Map<String, Action> getActions() {
		// Returns the live map, not a copy, so callers share the very Action objects this view
		// enables and disables.
		return actions;
	}

	/**
	 * Resets the document view by deselecting things, resetting the edit menu
	 * and redisplaying the text.
	 */
	public void reset() {
		// Nothing is selected after a reset, so the actions that need a selection are disabled.
		getActionByName("Copy").setEnabled(false);
		getActionByName("Join").setEnabled(false);
		getActionByName("Foreign").setEnabled(false);
		// Cleared directly rather than through changeSelectedType, so the old holder is not
		// repainted and no selectedTypeChanged event is sent.
		selectedHolder = null;
		// Repaints the previous instance by its standing and tells listeners the instance is now
		// null.
		changeSelectedInstance(null);
		for (DocumentViewChangeListener l : changeListeners) {
			l.textCleared();
		}
		// Resets currentViewAttributes and the toolbar to the formatting found across the whole
		// document.
		this.textSelectionChanged(docModel.getStartOfDoc(),
				docModel.getEndOfDoc());
		this.showText();
		// While a text is loaded, unSuppressChanges renews the highlights once it is in.
		if (!ignoreUpdates) {
			renewHighlights();
		}
	}

	/**
	 * Sets the TransferHandler for the text pane.
	 * 
	 * @param handler
	 *            The new TransferHandler.
	 */
	@Override
	public void setTransferHandler(TransferHandler handler) {
		this.textPane.setTransferHandler(handler);
	}

	/**
	 * Clears the text by setting the document model to an empty default model.
	 */
	public void clearText() {
		// A fresh empty DefaultStyledDocument detaches the pane from the model's document;
		// highlight offsets then no longer refer to the model's text.
		textPane.setDocument(new DefaultStyledDocument());
	}

	/**
	 * Reshows the text after flushing the cached text model so that the layout
	 * is redone, allowing the highlights to be redrawn correctly.
	 */
	public void showText() {
		global.startIndeterminateProgress();
		global.writeProgressMessage("Displaying Text");
		// Installing the model's document again makes the pane rebuild its views, which highlights
		// need to be drawn at correct positions.
		textPane.setDocument(docModel.getDoc());
		global.finishProgress();
	}

	/**
	 * Redoes the highlights of the list shown, once the text shown is the model's again.
	 */
	private void renewHighlights() {
		// Deferred with invokeLater so it runs after the document swap that usually precedes it.
		// Order matters: clear everything, paint the viewed list, then paint the selected instance
		// last so its pink highlight is not covered.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				removeAllHighlights();
				giveAllHighlightsOfType(listSelected);
				if (selectedInstance != null) {
					doHighlight(selectedInstance, instanceHighlighter);
				}
			}
		});
	}

	/**
	 * Removes all highlights from the text document.
	 */
	void removeAllHighlights() {
		global.startIndeterminateProgress();
		global.writeProgressMessage("Removing highlights...");
		// Clears every highlight in the pane's highlighter, including the selected holder and
		// instance.
		highlighter.removeAllHighlights();
		global.finishProgress();
	}

	/**
	 * Renews all the highlights of one type (composed of classes). Used when
	 * the current type to be viewed is changed.
	 * 
	 * @param type
	 * @see #removeAllHighlights()
	 */
	void giveAllHighlightsOfType(int type) {
		// Only adds highlights; callers clear old ones first with removeAllHighlights. Progress
		// counts holders, e.g. 40 holders report 1 to 40.
		Collection<InstanceHolder<? extends Instance>> hl = docModel
				.getHolderList(type);
		global.startProgress(hl.size());
		global.writeProgressMessage("Renewing highlights...");
		int count = 0;
		for (InstanceHolder<? extends Instance> ih : hl) {
			// The selected holder is painted green even though it belongs to the list, every other
			// holder yellow.
			if (selectedHolder != null && selectedHolder.equals(ih)) {
				this.doHighlights(ih, selectedHighlighter);
			} else {
				this.doHighlights(ih, mainHighlighter);
			}
			global.setProgressCurrent(++count);
		}
		global.finishProgress();
	}

	/**
	 * Applies a single highlight to a word with the given highlight painter.
	 * 
	 * @param instance
	 * @param painter
	 */
	private void doHighlight(Instance instance,
			Highlighter.HighlightPainter painter) {
		try {
			// A BadLocationException is reported through global and not rethrown, so one bad
			// offset does not stop the caller.
			instance.changeHighlight(highlighter, painter);
		} catch (BadLocationException ex) {
			global.showException("Error occurred applying highlight.", ex);
		}
	}

	/**
	 * Removes a single highlight from a word
	 * 
	 * @param instance
	 */
	private void removeHighlight(Instance instance) {
		instance.removeHighlight(highlighter);
	}

	/**
	 * Applies the highlights of an entire instance holder with the given
	 * highlight painter.
	 * 
	 * @param ih
	 * @param painter
	 */
	private void doHighlights(InstanceHolder<? extends Instance> ih,
			Highlighter.HighlightPainter painter) {
		try {
			// Same error handling as doHighlight, for every instance of the holder at once.
			ih.changeHighlights(highlighter, painter);
		} catch (BadLocationException ex) {
			global.showException("Error occurred applying highlights.", ex);
		}
	}

	/**
	 * Removes all highlights from an instance holder.
	 * 
	 * @param ih
	 */
	private void removeHighlights(InstanceHolder<? extends Instance> ih) {
		// Clears only this holder's highlights; others in the pane stay.
		ih.removeHighlights(highlighter);
	}

	/**
	 * Update attributes to reflect formatting at this point, used after
	 * selection is changed to ensure the themes (represented by components
	 * above the document view) correctly reflect the formatting at the
	 * caret/mark.
	 * 
	 * @param start
	 * @param end
	 * @throws BadLocationException
	 */
	private void updateAttributesViewWithAttributesOfRange(int start, int end)
			throws BadLocationException {
		// font "" and size 0 mean the range mixes values; they are what the combos are set to
		// afterwards.
		String font = "";
		int size = 0;
		boolean boldDisagree = false;
		boolean italicDisagree = false;
		boolean underlineDisagree = false;
		boolean sizeDisagree = false;
		boolean fontDisagree = false;
		// find the first letter in the range.
		while (!this.docModel.isCharAtPosLetter(start) && start < (end - 1)) {
			start++;
		}

		// The first letter's attributes are the baseline every later letter is compared with.
		AttributeSet cas = docModel.getAttributesAtPos(start);
		boolean bold = StyleConstants.isBold(cas);
		boolean italic = StyleConstants.isItalic(cas);
		boolean underline = StyleConstants.isUnderline(cas);
		font = StyleConstants.getFontFamily(cas);
		size = StyleConstants.getFontSize(cas);
		// Only letters count, so spaces and punctuation with other formatting do not mark the
		// range as mixed.
		for (int i = start + 1; i < end; i++) {
			if (docModel.isCharAtPosLetter(i)) {
				cas = docModel.getAttributesAtPos(i);
				// The first disagreement clears the value and sets its flag, which stops further
				// checks; e.g. bold, bold, plain gives bold false. Italic, underline, font and
				// size follow the same rule.
				if (!boldDisagree && StyleConstants.isBold(cas) != bold) {
					bold = false;
					boldDisagree = true;
				}
				if (!italicDisagree && StyleConstants.isItalic(cas) != italic) {
					italic = false;
					italicDisagree = true;
				}
				if (!underlineDisagree
						&& StyleConstants.isUnderline(cas) != underline) {
					underline = false;
					underlineDisagree = true;
				}
				if (!fontDisagree && !StyleConstants.getFontFamily(cas)
						.equals(font)) {
					font = "";
					fontDisagree = true;
				}
				if (!sizeDisagree && StyleConstants.getFontSize(cas) != size) {
					size = 0;
					sizeDisagree = true;
				}
			}
		}
		// The "skip" command makes the combo actions ignore this programmatic change; "do it" is
		// restored right after so user choices act again.
		fontComboBox.setActionCommand("skip");
		fontComboBox.setSelectedItem(font);
		fontComboBox.setActionCommand("do it");
		sizeComboBox.setActionCommand("skip");
		// A mixed size shows as an empty entry instead of a number.
		if (size == 0) {
			sizeComboBox.setSelectedItem("");
		} else {
			sizeComboBox.setSelectedItem(size);
		}
		sizeComboBox.setActionCommand("do it");
		// Setting the button model only changes the toggle's look; it does not fire the bold,
		// italic or underline action.
		boldToggle.getModel().setSelected(bold);
		italicToggle.getModel().setSelected(italic);
		underlineToggle.getModel().setSelected(underline);
	}

	/**
	 * Generates a JMenu which has the popup content for a replacement.
	 * 
	 * @param replacement
	 * @param wh
	 * @param instance
	 * @param listType
	 * @param columnCapitalisation
	 * @return the JMenu to be used
	 */
	private JMenu getReplacementPopupMenu(SuggestedReplacement replacement,
			WordHolder wh, VariantInstance instance, int listType,
			Capitalisation.CapType columnCapitalisation) {
		// The weight is passed to each score update's toMenuString, so every method line uses the
		// same weighting.
		double weight = confidenceWeights.getFWeight();
		JMenu toReturn = new JMenu(
				replacement.toMenuString(columnCapitalisation));
		Set<String> methods = confidenceWeights.getScores().keySet();
		// Room for one line per scoring method plus the frequency line.
		Vector<JMenuItem> mis = new Vector<>(1 + methods.size());
		for (String method : methods) {
			mis.add(new JMenuItem(method
					+ ": "
					+ replacement.getScoreUpdate(method).getUpdate()
							.toMenuString(weight)));
		}
		mis.add(new JMenuItem("Frequency is " + replacement.getFreq()));

		// The single-instance action is added only when the instance itself has type 101.
		if (instance.getType() == 101) {
			AbstractAction a = new NormaliseVariantInstanceAction(instance,
					replacement, docModel, lud, undoSupport);
			toReturn.add(a);
		}
		// The apply-to-all action depends on the listType argument, not on the instance.
		if (listType == 101) {
			AbstractAction a = new NormaliseAllInstancesOfVariantAction(wh,
					101, replacement, docModel, lud,
					undoSupport);
			toReturn.add(a);
		}
		// Actions come first; the score and frequency lines follow the separator as disabled,
		// read-only information.
		toReturn.addSeparator();
		for (JMenuItem m : mis) {
			m.setEnabled(false);
			toReturn.add(m);
		}
		return toReturn;
	}

	/**
	 * Action which pops up a list of marked foreign languages allowing the user
	 * to choose the foreign language.
	 * 
	 */
	private class ForeignAction extends AbstractAction {

		private static final long serialVersionUID = -6650352543345466972L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Builds one menu item per language known to the model; with no languages nothing is
			// shown.
			JPopupMenu popup = new JPopupMenu();
			SortedSet<String> langs = docModel.getForeignLanguages();
			if (langs.size() > 0) {
				for (String lang : langs) {
					popup.add(new JMenuItem(MainScreen.fixAction(
							getMarkAsForeignAction(lang),
							"Mark as " + lang, null,
							"Mark selected span as " + lang, -1, null)));
				}
				// The event source is cast to JComponent to anchor the popup at its top-left
				// corner.
				JComponent source = (JComponent) e.getSource();
				popup.show(source, 0, 0);
			}
		}
	}

	/**
	 * Handles typed and selected font changes. If the entered font value cannot
	 * be found, asks the user if he/she wants to use it.
	 * 
	 */
	private class FontComboBoxAction extends AbstractAction {
		private static final long serialVersionUID = -4749472273813725546L;
		/**
		 * Tracks whether the unknown-font question was asked on the previous unknown-font event.
		 */
		private boolean shownOnce = false;

		/**
		 * Constructs the action.
		 */
		FontComboBoxAction() {
			super();
		}

		/**
		 * Handles font combo box events.
		 * 
		 * @param evt
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			// "skip" is set by updateAttributesViewWithAttributesOfRange while it syncs the combo
			// to the text.
			if (evt.getActionCommand().equals("skip")) {
				return;
			}
			String f = (String) fontComboBox.getSelectedItem();
			// A negative binarySearch result means the name is not among systemFonts.
			if (Arrays.binarySearch(systemFonts, f) < 0) {
				// Unknown fonts alternate: one event asks the question and sets the flag, the next
				// clears it and returns without asking or changing the font.
				if (shownOnce) {
					shownOnce = false;
					return;
				} else {
					shownOnce = true;
				}
				QuestionAsker.Answer answer = questionAsker
						.askYesNoQuestion(
								"' " + f + "' not found",
								"The font '"
										+ f
										+ "' is not available on this system, do"
										+ " you still wish to use it?");
				// Any answer other than No applies the unknown font.
				if (answer == QuestionAsker.Answer.No) {
					return;
				}
			}
			// Reached for a known font, or for an unknown one the user agreed to.
			changeFont(f);
		}
	}

	/**
	 * Handles typed and selected font size combo box events.
	 * 
	 */
	private class SizeComboBoxAction extends AbstractAction {
		private static final long serialVersionUID = -5262798822044239592L;
		/**
		 * Alternates like the font action: one invalid selection shows the error, the next clears
		 * the flag silently.
		 */
		private boolean shownOnce = false;

		SizeComboBoxAction() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getActionCommand().equals("skip")) {
				return;
			}
			Object selection = sizeComboBox.getSelectedItem();
			// Anything that is not an Integer, such as the empty entry for mixed sizes, is not
			// applied.
			if (!(selection instanceof Integer)) {
				if (shownOnce) {
					shownOnce = false;
				} else {
					global.showError("Not a valid font size");
					shownOnce = true;
				}
			} else {
				Integer s = (Integer) sizeComboBox.getSelectedItem();
				changeFontSize(s);
			}
		}
	}

	private class SelectAllAction extends AbstractAction {

		private static final long serialVersionUID = -8085670128620720543L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Uses the model's start and end offsets rather than the pane's own select-all.
			textPane.setSelectionStart(docModel.getStartOfDoc());
			textPane.setSelectionEnd(docModel.getEndOfDoc());
		}
	}

	private class CopyAction extends AbstractAction {

		private static final long serialVersionUID = -562300188506750751L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Copies the pane's selected text as plain text; Copy is enabled only while a
			// selection exists.
			MainScreen.ClipboardTextTransfer ctt = new MainScreen.ClipboardTextTransfer();
			ctt.setClipboardContents(DocumentView.this.textPane
					.getSelectedText());
		}
	}

	private class PasteAction extends AbstractAction {
		private static final long serialVersionUID = -4304408041448008546L;

		private String cbText;

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Reset on every paste so text from an earlier paste is never reused.
			cbText = "";
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Get the clipboard's current contents as a
			// Transferable object -- a chunk of data that
			// can be transferred somehow to some Java object.
			Transferable cbContents = cb.getContents(null);
			// Check if we can get a string from the clipboard contents.
			// It could be some other kind of data, like an image.
			if (cbContents != null
					&& cbContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// Get the data from the clipboard in the form of a string.
				try {
					cbText = (String) cbContents
							.getTransferData(DataFlavor.stringFlavor);
				} catch (UnsupportedFlavorException ex) {
					// Each failure is reported, the progress display is released and finished, and
					// nothing is inserted.
					global.showException(
							"Error occurred pasting from the clipboard.",
							ex);
					global.unlockFinishProgress();
					global.finishProgress();
					return;
				} catch (IOException ex) {
					global.showException("Error occurred pasting from the"
							+ " clipboard.", ex);
					global.unlockFinishProgress();
					global.finishProgress();
					return;
				}
				// Null or empty clipboard text is skipped, so no insert thread starts for it.
				if (cbText != null && !cbText.equals("")) {
					insertText(cbText);
				}
			} else {
				// Non-text clipboard contents, such as an image, only produce an error message.
				global.showError("Pasted text not supported");
			}
		}
	}

	/**
	 * Inserts new text into the document.
	 * 
	 * @param text
	 */
	public void insertText(final String text) {
		// Runs on a new thread so parsing does not block the event thread; the model's change
		// suppression spans the whole insert.
		new Thread() {
			@Override
			public void run() {
				try {
					global.startIndeterminateProgress();
					global.writeProgressMessage("Inserting text...");
					global.lockFinishProgress();
					// suppressChanges comes before processNewText; the finally block always lifts
					// it, even when a catch returns early.
					holderChangeListener.suppressChanges();
					// The text takes the attributes of currentViewAttributes, the formatting at
					// the current selection.
					docModel.processNewText(text, currentViewAttributes);
				} catch (InvalidInstanceChangeException e) {
					global.showException("Error occurred reading xml tag.", e);
					return;
				} catch (BadLocationException e) {
					global.showException("Error occurred parsing words.", e);
					return;
				} finally {
					holderChangeListener.unSuppressChanges();
					global.unlockFinishProgress();
					global.finishProgress();
				}
			}
		}.start();
	}

	/**
	 * Removes a marked span from being a foreign language.
	 * 
	 */
	private class RemoveForeignLanguageAction extends AbstractAction {
		private static final long serialVersionUID = 3706137750673058845L;
		/**
		 * The span whose language markup this action removes when chosen.
		 */
		private ForeignText foreignText;

		private RemoveForeignLanguageAction(ForeignText foreignText) {
			this.foreignText = foreignText;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The edit runs through ThreadedProcessEditHolder and is then posted so it can be
			// undone.
			DocumentModel.RemoveForeignEdit edit = docModel
					.getRemoveForeignEdit(foreignText);
			ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(
					edit);
			tEdit.execute();
			undoSupport.postEdit(tEdit);
		}
	}

	/**
	 * Changes a marked foreign language to another language in the list of
	 * foreign languages.
	 * 
	 */
	private class ChangeForeignLanguageAction extends AbstractAction {
		private static final long serialVersionUID = -5324066518544222055L;
		private String lang;
		private ForeignText foreignText;

		private ChangeForeignLanguageAction(String lang,
				ForeignText foreignText) {
			this.lang = lang;
			this.foreignText = foreignText;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DocumentModel.ChangeForeignTextLanguageEdit edit = docModel
					.getChangeForeignTextLanguageEdit(foreignText, lang);
			// An invalid edit is neither executed nor posted; the user sees the model's reason.
			if (edit.isValid()) {
				ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(
						edit);
				tEdit.execute();
				undoSupport.postEdit(tEdit);
			} else {
				global.showError(edit.getWhyInvalid());
			}
		}
	}

	/**
	 * Creates an action which marks the selected span as a foreign language
	 * string.
	 * 
	 * @param lang
	 * @return the action
	 */
	public MarkAsForeignAction getMarkAsForeignAction(String lang) {
		// Public so menus built outside this view can offer the same action per language.
		return new MarkAsForeignAction(lang);
	}

	/**
	 * Marks a selected span as the foreign language given in the constructor.
	 * 
	 */
	private class MarkAsForeignAction extends AbstractAction {
		private static final long serialVersionUID = 7833484066230877407L;
		private String lang;

		protected MarkAsForeignAction(String lang) {
			this.lang = lang;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int start = textPane.getSelectionStart();
			int end = textPane.getSelectionEnd();
			// An empty selection does nothing.
			if ((end - start) > 0) {
				try {
					DocumentModel.MarkSpanAsForeignEdit edit = docModel
							.getMarkAsForeignEdit(start, end, lang);
					// Same validity rule as language changes: run and post only a valid edit,
					// otherwise show why.
					if (edit.isValid()) {
						ThreadedProcessEditHolder tEdit = new ThreadedProcessEditHolder(
								edit);
						tEdit.execute();
						undoSupport.postEdit(tEdit);
					} else {
						global.showError(edit.getWhyInvalid());
					}
				} catch (BadLocationException ex) {
					global.showException("Mark span as language failed.", ex);
				}
			}
		}
	}

	/**
	 * Attempts to join the selected words.
	 * 
	 */
	private class JoinAction extends AbstractAction {
		private static final long serialVersionUID = 5061994287539564528L;

		@Override
		public void actionPerformed(ActionEvent e) {
			int start = textPane.getSelectionStart();
			int end = textPane.getSelectionEnd();
			// Joining needs a non-empty selection; nothing happens otherwise.
			if ((end - start) > 0) {
				try {
					DocumentModel.JoinEdit je = docModel.getJoinEdit(start,
							end);
					if (je.isValid()) {
						// Unlike the language edits, the join edit is executed on the calling
						// thread, not wrapped in ThreadedProcessEditHolder.
						je.execute();
						undoSupport.postEdit(je);
					} else {
						global.showError(je.getWhyInvalid());
					}
				} catch (BadLocationException ex) {
					global.showException("Join Failed.", ex);
				} catch (InvalidInstanceChangeException ex) {
					global.showException("Join Failed.", ex);
				}
			}
		}
	}

	/**
	 * Selects the list of the instance and highlights the instance which is
	 * passed to the constructor rather than the selected list item.
	 * 
	 */
	private class FindWordInListAction extends AbstractAction {
		private static final long serialVersionUID = 7144807205585186906L;
		Instance instance;

		private FindWordInListAction(Instance instance) {
			// The menu label is set here because the action is added to the popup directly.
			putValue(NAME, "Select type");
			this.instance = instance;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			int type = instance.getType();
			// Switches the viewed list only when needed, since changeList redisplays the text and
			// clears the selected holder.
			if (listSelected != type) {
				changeList(type);
			}
			// Must follow changeList, which sets the selected holder to null; selecting the holder
			// then the instance leaves the instance pink on top.
			changeSelectedType(instance.getInstanceHolder());
			changeSelectedInstance(instance);
		}
	}

	/**
	 * An interface which allows any component to listen to semantically
	 * significant events within the DocumentView such as new instances being
	 * selected or the viewed words being changed.
	 * 
	 */
	public static interface DocumentViewChangeListener {
		/**
		 * Receives the new instance, or null when the selection is cleared.
		 */
		void selectedInstanceChanged(Instance newInstance);

		/**
		 * Fired only when the holder actually changes, including to null.
		 */
		void selectedTypeChanged(InstanceHolder<? extends Instance> newSelection);

		/**
		 * Receives the list type that changeList switched to.
		 */
		void currentListChanged(int whichList);

		/**
		 * Fired by reset before the text is redisplayed.
		 */
		void textCleared();
	}

	/**
	 * Adds a listener to the DocumentView so they can listen to changes to the
	 * current viewed list and selected instances and types.
	 * 
	 * @param l
	 * @see DocumentViewChangeListener
	 */
	public void addChangeListener(DocumentViewChangeListener l) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		changeListeners.add(l);
	}

	/**
	 * Removes a previously added listener from the DocumentView.
	 * 
	 * @param l
	 */
	public void removeChangeListener(DocumentViewChangeListener l) {
		// Removes one registration of the listener.
		changeListeners.remove(l);
	}

	/**
	 * Changes the selected instance, updating highlights and notifying
	 * listeners.
	 * 
	 * @param newInstance
	 * @see DocumentViewChangeListener
	 */
	public void changeSelectedInstance(Instance newInstance) {
		// The outgoing instance is repainted by standing: green if in the selected holder, yellow
		// if its type is the viewed list, otherwise unhighlighted.
		if (selectedInstance != null) {
			if (selectedHolder != null && selectedHolder.contains(
					selectedInstance)) {
				this.doHighlight(selectedInstance, selectedHighlighter);
			} else if (selectedInstance != null
					&& (selectedInstance.getType() == listSelected)) {
				this.doHighlight(selectedInstance, mainHighlighter);
			} else {
				this.removeHighlight(selectedInstance);
			}
		}
		selectedInstance = newInstance;
		if (selectedInstance != null) {
			// The new instance is painted pink and the caret moved to its start, which the
			// deferred scroll reads.
			this.doHighlight(selectedInstance, instanceHighlighter);
			textPane.setCaretPosition(selectedInstance.getStartOffset());
			// Deferred so the caret's view rectangle exists. It centres the caret line: with r.y
			// 900, extent 400 and view 1000, y = max(0, 700) = 700, then min(700, 600) = 600.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						Rectangle r = textPane.modelToView(textPane
								.getCaretPosition());
						JViewport viewport = textPaneSP.getViewport();
						int extentHeight = viewport.getExtentSize().height;
						int viewHeight = viewport.getViewSize().height;
						int y = Math.max(0, r.y - extentHeight / 2);
						y = Math.min(y, viewHeight - extentHeight);
						viewport.setViewPosition(new Point(0, y));
					} catch (BadLocationException ex) {
						global.showException("Error occurred scrolling to"
								+ " instance.", ex);
					}

				}
			});
		}
		// Listeners are told on every call, even when the instance is unchanged or null.
		for (DocumentViewChangeListener l : changeListeners) {
			l.selectedInstanceChanged(newInstance);
		}
	}

	/**
	 * Changes the selected instance holder/type, updating highlights and
	 * notifying listeners.
	 * 
	 * @param newSelection
	 * @see DocumentViewChangeListener
	 */
	public void changeSelectedType(
			InstanceHolder<? extends Instance> newSelection) {
		// The comparison is by reference; passing the current holder again changes nothing and
		// fires no event.
		InstanceHolder<? extends Instance> oldSelection = selectedHolder;
		if (selectedHolder != newSelection) {
			selectedHolder = newSelection;
			if (oldSelection != null) {
				// The old holder goes back to yellow if it belongs to the viewed list, else its
				// highlights are removed.
				if (oldSelection.getType() == listSelected) {
					doHighlights(oldSelection, mainHighlighter);
				} else {
					removeHighlights(oldSelection);
				}
			}
			if (selectedHolder != null) {
				// The holder repaint also covers the selected instance, so the instance is painted
				// pink again afterwards.
				this.doHighlights(selectedHolder, selectedHighlighter);
				if (selectedInstance != null) {
					doHighlight(selectedInstance, instanceHighlighter);
				}
			}
			for (DocumentViewChangeListener l : changeListeners) {
				l.selectedTypeChanged(newSelection);
			}
		}
	}

	/**
	 * Changes the selected text, and changes styling that reflects what state
	 * the text is in.
	 * 
	 * @param start
	 * @param end
	 */
	public void textSelectionChanged(int start, int end) {
		// Only the start position sets bold, italic and underline for new text; font family and
		// size change only through the combos.
		AttributeSet cas = docModel.getAttributesAtPos(start);
		StyleConstants.setBold(currentViewAttributes,
				StyleConstants.isBold(cas));
		StyleConstants.setItalic(currentViewAttributes,
				StyleConstants.isItalic(cas));
		StyleConstants.setUnderline(currentViewAttributes,
				StyleConstants.isUnderline(cas));
		try {
			// The toolbar reflects the whole range; a failure is reported, not rethrown.
			updateAttributesViewWithAttributesOfRange(start, end);
		} catch (BadLocationException ex) {
			global.showException("Error occurred collecting formatting "
					+ "information for text.", ex);
		}
	}

	public void changeList(final int whichList) {
		// The lock brackets the nested progress calls from clearText, showText and the highlight
		// passes until the single finish at the end.
		global.lockFinishProgress();
		// The empty document is installed before the selection and list change, so their highlight
		// work does not land on the model's text while it is displayed.
		this.clearText();
		this.changeSelectedType(null);
		listSelected = whichList;
		// Queued with invokeLater; when changeList runs on the event thread the painting happens
		// after showText installs the model's document.
		renewHighlights();
		showText();
		for (DocumentViewChangeListener l : changeListeners) {
			l.currentListChanged(whichList);
		}
		global.unlockFinishProgress();
		global.finishProgress();
	}

	public Instance getSelectedInstance() {
		return selectedInstance;
	}

	public InstanceHolder<? extends Instance> getSelectedHolder() {
		return selectedHolder;
	}

	public int getListSelected() {
		return listSelected;
	}

	public void changeFont(String f) {
		// "Font " plus the name makes one style per family; adding it again replaces the previous
		// style of that name.
		Style style = textPane.addStyle("Font " + f, null);
		StyleConstants.setFontFamily(style, f);
		StyleConstants.setFontFamily(currentViewAttributes, f);
		// false merges the family into the selection's attributes instead of replacing them; the
		// same value goes into currentViewAttributes for new text.
		textPane.setCharacterAttributes(style, false);
		// Gives focus back from the combo to the text pane.
		textPane.requestFocus();
	}

	public void changeFontSize(int s) {
		// Same pattern as changeFont, with one style per size named "Size " plus the number.
		Style style = textPane.addStyle("Size " + s, null);
		StyleConstants.setFontSize(style, s);
		StyleConstants.setFontSize(currentViewAttributes, s);
		textPane.setCharacterAttributes(style, false);
		textPane.requestFocus();
	}

	private JComboBox createCombo(Object[] objects) {
		return new JComboBox(objects) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMaximumSize() {
				// Capping the maximum at the preferred size stops the toolbar from stretching the
				// combo.
				return getPreferredSize();
			}
		};
	}

	private MouseListener getChangeSelectionMouseListener(
			final ForeignText foreign, final Instance instance) {
		return new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Hovering the menu item selects the foreign span so the user sees which span it
				// affects.
				textPane.setSelectionStart(foreign.getStartOffset());
				textPane.setSelectionEnd(foreign.getEndOffset());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving restores the selection to the instance the menu was opened on.
				textPane.setSelectionStart(instance.getStartOffset());
				textPane.setSelectionEnd(instance.getEndOffset());
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		};
	}

	// Holder Change Listener method implementations
	@Override
	public void listChanged(InstanceHolder<? extends Instance> holder,
			int type) {
	}

	@Override
	public void instanceAboutToChange(Instance instance, int type) {
		// The old highlight is removed before the instance changes; instanceChanged paints it
		// again.
		if (!ignoreUpdates) {
			removeHighlight(instance);
		}
	}

	@Override
	public void instanceChanged(Instance instance, int type) {
		if (!ignoreUpdates) {
			// Same precedence as changeSelectedInstance, but based on the type argument; the pink
			// instance highlight is not painted here.
			if (selectedHolder != null && selectedHolder.contains(instance)) {
				doHighlight(instance, selectedHighlighter);
			} else if (listSelected == type) {
				doHighlight(instance, mainHighlighter);
			} else {
				removeHighlight(instance);
			}
		}
	}

	@Override
	public void holderEmptied(InstanceHolder<? extends Instance> holder,
			Instance lastRemoved, int type) {
	}

	@Override
	public void holderFilled(InstanceHolder<? extends Instance> holder,
			Instance lastAdded, int type) {
	}

	// Holder Change Listener method implementations END

	// IgnorableTextListener,ForeignTextListener method implementations
	@Override
	public void suppressChanges() {
		// While the flag is set, the empty document replaces the model's text and highlight
		// callbacks do nothing.
		ignoreUpdates = true;
		clearText();
	}

	@Override
	public void unSuppressChanges() {
		ignoreUpdates = false;
		// The model's document goes back in first; renewHighlights is then queued to paint every
		// highlight again.
		showText();
		renewHighlights();
	}

	// IgnorableTextListener,ForeignTextListener method implementations END

	// ForeignTextListener method implementations
	@Override
	public void showAsForeign(ForeignText ft) {
		// Styles are applied to the model's document, which may not be the one on screen while
		// changes are suppressed.
		ft.changeStyleAttributes(docModel.getDoc(), foreign);
	}

	@Override
	public void ignoreThatForeign(ForeignText ft) {
		// Foreign text that is no longer shown goes back to the blank style.
		ft.changeStyleAttributes(docModel.getDoc(), blank);
	}

	// ForeignTextListener method implementations END

	// IgnorableTextListener method implementations
	@Override
	public void ignore(IgnorableText it) {
		// Ignorable spans use the light-grey ignored style; unIgnore goes back to blank.
		it.changeStyleAttributes(docModel.getDoc(), ignored);
	}

	@Override
	public void unIgnore(IgnorableText it) {
		it.changeStyleAttributes(docModel.getDoc(), blank);
	}

	// IgnorableTextListener method implementations END

	// CaretListener method implementations
	@Override
	public void caretUpdate(CaretEvent evt) {
		if (allowEditing) {
			// The mark is where the selection began and the dot where the caret is; both may point
			// either way.
			int start = evt.getMark();
			int end = evt.getDot();
			// A collapsed caret reads formatting from the start of the document, not from the
			// caret, and disables the selection actions.
			if (start == end) {
				start = docModel.getStartOfDoc();
				end = start;
				getActionByName("Copy").setEnabled(false);
				getActionByName("Join").setEnabled(false);
				getActionByName("Foreign").setEnabled(false);
			} else {
				getActionByName("Copy").setEnabled(true);
				getActionByName("Join").setEnabled(true);
				getActionByName("Foreign").setEnabled(true);
			}
			// Backward selections are swapped: mark 10 and dot 4 give start 4, end 10.
			if (start > end) {
				start = evt.getDot();
				end = evt.getMark();
			}
			textSelectionChanged(start, end);
		}
	}

	// CaretListener method implementations END

	// MouseListener method implementations
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Only right-button releases while editing is allowed open the menu.
		if (allowEditing && e.getButton() == MouseEvent.BUTTON3) {
			Point point = e.getPoint();
			int caretPos = textPane.viewToModel(point);
			// The caret moves to the clicked point; instance and foreign span are looked up at
			// that offset.
			textPane.setCaretPosition(caretPos);
			try {
				Instance instance = docModel.getInstanceAt(caretPos);
				ForeignText foreign = docModel.getForeignAt(caretPos);
				// Clicking outside both an instance and a foreign span shows nothing.
				if (instance != null || foreign != null) {
					int showX = point.x;
					int showY = point.y;
					JPopupMenu popup = new JPopupMenu();

					if (instance != null) {
						// The instance is selected so the user sees the word the menu acts on.
						textPane.setSelectionStart(instance.getStartOffset());
						textPane.setSelectionEnd(instance.getEndOffset());
						WordHolder wh = instance.getHolder();
						// The menu opens at the bottom-right of the character rectangle at the
						// instance's end offset.
						Rectangle wordRect = textPane.modelToView(instance
								.getEndOffset());
						switch (instance.getType()) {
						case 101:
							// A disabled "Please Wait..." item is shown first while
							// findReplacementsForWord runs on this thread.
							JMenuItem wait = new JMenuItem("Please Wait...");
							wait.setEnabled(false);
							popup.add(wait);
							popup.show(textPane, wordRect.x + wordRect.width,
									wordRect.y + wordRect.height);
							JMenu more = new JMenu("More Suggestions...");
							int added = 0;
							// Called before getReplacements so the list read next holds that
							// lookup's results.
							this.docModel.findReplacementsForWord(wh, 25);
							List<SuggestedReplacement> reps = wh
									.getReplacements();
							for (SuggestedReplacement replacement : reps) {
								JMenu repPopup = getReplacementPopupMenu(
										replacement, wh,
										(VariantInstance) instance,
										101,
										instance.getCapitalisation());
								// The first five replacements go straight into the popup and the
								// rest into the submenu; with 7, five are top level and two sit
								// under More.
								if (added < 5) {
									popup.add(repPopup);
									added++;
								} else {
									more.add(repPopup);
									added++;
								}
							}
							// added counts every replacement, so zero means the list was empty.
							if (added == 0) {
								JMenuItem noneFound = new JMenuItem(
										"No Replacements found");
								noneFound.setEnabled(false);
								popup.add(noneFound);
							}
							// The submenu is added only when some replacements were put into it.
							if (added > 5) {
								popup.add(more);
							}
							popup.addSeparator();
							popup.add(new NormaliseToAction(
									(VariantInstance) instance, docModel, lud,
									confidenceWeights, undoSupport,
									questionAsker));
							popup.add(new MarkFInstanceAsTAction(
									instance,
									103, undoSupport));
							popup.addSeparator();
							popup.add(new FindWordInListAction(instance));
							popup.add(new MarkAllFInstancesAsTAction(wh,
									101, 103,
									docModel, undoSupport, questionAsker));
							// The interim popup is hidden and the wait item removed; the finished
							// menu is shown once at the end.
							popup.setVisible(false);
							popup.remove(wait);
							break;
						case 102:
							// Options for type 102 are built from the ReplacedInstance and its
							// replacement.
							popup.add(new RevertInstanceAction(
									(ReplacedInstance) instance, docModel,
									undoSupport));
							popup.addSeparator();
							popup.add(new FindWordInListAction(instance));
							popup.add(new RevertAllAction(
									wh,
									((ReplacedInstance) instance).getReplacement(),
									docModel, undoSupport));
							break;
						case 103:
							// Type 103 mirrors type 101: mark the instance or all instances with
							// the types swapped.
							popup.add(new MarkFInstanceAsTAction(
									instance,
									101, undoSupport));
							popup.addSeparator();
							popup.add(new FindWordInListAction(instance));
							popup.add(new MarkAllFInstancesAsTAction(wh,
									103, 101,
									docModel, undoSupport, questionAsker));
							break;
						default:
							break;
						}
						// The popup is anchored to the word instead of the click point whenever an
						// instance was found.
						showX = wordRect.x + wordRect.width;
						showY = wordRect.y + wordRect.height;
					}
					if (foreign != null) {
						// With an instance the foreign options follow a separator; with only a
						// foreign span that span is selected instead.
						if (instance != null) {
							popup.addSeparator();
						} else {
							textPane.setSelectionStart(foreign.getStartOffset());
							textPane.setSelectionEnd(foreign.getEndOffset());
						}
						JMenuItem info = new JMenuItem("Text marked as "
								+ foreign.getLanguage());
						info.setEnabled(false);
						// Hover listeners are added only when an instance exists, so hovering
						// swaps the selection between the span and the word.
						if (instance != null) {
							info.addMouseListener(getChangeSelectionMouseListener(
									foreign, instance));
						}
						popup.add(info);
						JMenu changeLang = new JMenu("Change language to...");
						if (instance != null) {
							changeLang
									.addMouseListener(getChangeSelectionMouseListener(
											foreign, instance));
						}
						Collection<String> langs = docModel
								.getForeignLanguages();
						// One entry per known language; choosing it changes the span through
						// ChangeForeignLanguageAction.
						for (String lang : langs) {
							JMenuItem langMenuItem = new JMenuItem(
									MainScreen.fixAction(
											new ChangeForeignLanguageAction(
													lang, foreign), lang, null,
											"Change selected span to " + lang,
											-1, null));
							if (instance != null) {
								langMenuItem
										.addMouseListener(getChangeSelectionMouseListener(
												foreign, instance));
							}
							changeLang.add(langMenuItem);
						}
						popup.add(changeLang);
						JMenuItem removeMenuItem = new JMenuItem(
								MainScreen.fixAction(
										new RemoveForeignLanguageAction(foreign),
										"Remove language markup", null,
										"Remove langauge markup from span", -1,
										null));
						if (instance != null) {
							removeMenuItem
									.addMouseListener(getChangeSelectionMouseListener(
											foreign, instance));
						}
						popup.add(removeMenuItem);
					}
					// Shown at the click point, or at the word's position when an instance was
					// found.
					popup.show(textPane, showX, showY);
				}
			} catch (BadLocationException ex) {
				// A failed lookup or position calculation is reported and no menu is shown.
				global.showException("Error occurred finding word.", ex);
			}
		}
	}
	// MouseListener method implementations END
}
