package gui;

import gui.sidebar.BatchScreenSideBar;
import gui.sidebar.DocumentSideBar;
import gui.sidebar.RulesSideBar;
import gui.sidebar.SetupSideBar;
import gui.sidebar.SideBarPanel;
import gui.sidebar.TrainingScreenSideBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model.ConfidenceWeights;
import model.ErrorMessageHandler;
import model.Globals;
import model.ProgressListener;
import model.Setup;
import model.doc.DocumentModel;
import model.doc.HolderChangeListener;
import model.doc.InvalidInstanceChangeException;
import model.lookup.LookUpDictionary;

/**
 * The main screen of the application
 * 
 */
public class MainScreen implements ProgressListener, ErrorMessageHandler,
		LookUpDictionary.DataChangeListener, ConfidenceWeights.ChangeListener, QuestionAsker,
		SetupSideBar.SetupChangeListener {

	/** The title of the program */
	private static final String PROGRAM_TITLE = "VARD 2.5";

	/** An identifier of xml as a format */
	private static final int XML = 66;

	/** An identifier of txt as a format */
	private static final int TXT = 88;

	/** The working setup of the application, will change over time */
	private Setup setup;

	/** The model for the currently open document */
	private final DocumentModel docModel;

	/** The weights given to the different confidence levels */
	private final ConfidenceWeights confidenceWeights;

	/** The dictionary of words */
	private final LookUpDictionary lud;

	/** A listener for editor changes in the document */
	private final HolderChangeListener holderChangeListener;

	/** Global progress and error reporting */
	private final Globals global;

	/** A file selector */
	private final JFileChooser fileChooser;

	/** The main screen frame */
	private final JFrame frame;

	/** The list of actions used in the interface, e.g. undo */
	private final HashMap<String, Action> actions;

	/** The currently open file */
	private File currentFile;

	/** The currently last loaded file */
	private File lastLoadedFile;

	/** The type (identifier) of the currently open file */
	private int currentFileType;

	/** Labels the current file */
	private final JLabel currentFileLabel;

	/** An undo manager to handle general undo and redo tasks across the entire program */
	private final UIUpdatingUndoManager undoManager = new UIUpdatingUndoManager();

	/**
	 * An undoable edit support to store edits in the document across the entire program
	 */
	private final UndoableEditSupport undoSupport = new UndoableEditSupport();

	/**
	 * The combo box labelling the current setup folder and allowing others to be selected
	 */
	private final JComboBox setupComboBox;

	/** The action associated with changing the setup folder */
	private final ChangeSetupAction changeSetupAction;

	/**
	 * The setup file chooser, used when 'browse' is clicked next to 'change
	 * setup' to locate a setup file
	 */
	private final JFileChooser setupFC;

	/** The slider controlling the F-Score weighting */
	private final JSlider fScoreSlider;

	/** A panel containing the document view of the text and associated controls */
	private final DocumentView documentView;

	/** The tabbed pane on the right hand side of the Interactive mode */
	private final JTabbedPane tabbedPane;

	/**
	 * The panels loaded into tabs in the right hand side tabbed pane of
	 * Interactive mode
	 */
	private final LinkedHashMap<String, SideBarPanel> sideBarPanels;

	/** A progress bar for loading tasks */
	private final JProgressBar progressBar;

	/** A label on the progress bar describing progress */
	private final JLabel progressBarLabel;

	/**
	 * Launches the general VARD Interactive User Interface.
	 * 
	 * @param args
	 *            Command line arguments - have no effect.
	 */
	public static void main(String[] args) {
		try {
			// A failure is reported, but startup continues with the default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null,
					"Error occurred setting look and feel.\n\n"
							+ ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// Puts the menu bar into the macOS screen menu bar; it must be set before any frame is
		// created.
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		// Set before the frame exists so that startup errors go to ErrorDisplay; the constructor
		// later replaces it with this screen.
		Globals global = Globals.getInstance();

		// assigns the error handler for the application
		global.setErrorHandler(ErrorDisplay.getInstance());

		// launches the interactive form at the earliest moment
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Built on the event dispatch thread, as Swing requires.
				new MainScreen();
			}
		});
	}

	/**
	 * Launches the main, interactive screen of the interface,
	 * also creating and assigning important components, e.g. actions.
	 * The call to this method is on the event dispatch thread.
	 */
	private MainScreen() {
		global = Globals.getInstance();

		global.startIndeterminateProgress();
		global.writeProgressMessage("Loading user interface...");
		// Held for the whole constructor and released only at its end, just before the last
		// finishProgress; new startup steps belong between the two.
		global.lockFinishProgress();

		actions = new HashMap<String, Action>();

		// NEW
		actions.put(
				"New",
				fixAction(new NewAction(), "New", "page_white_text",
						"Create a new file", KeyEvent.VK_N,
						KeyStroke.getKeyStroke(KeyEvent.VK_N,
								ActionEvent.CTRL_MASK)));

		// OPEN
		actions.put(
				"Open",
				fixAction(new OpenAction(), "Open", "folder_page",
						"Open a file to analyse", KeyEvent.VK_O,
						KeyStroke.getKeyStroke(KeyEvent.VK_O,
								ActionEvent.CTRL_MASK)));

		// SAVE
		actions.put(
				"Save",
				fixAction(new SaveAction(), "Save", "disk", "Save current file",
						KeyEvent.VK_S,
						KeyStroke.getKeyStroke(KeyEvent.VK_S,
								ActionEvent.CTRL_MASK)));

		// SAVE AS PLAIN
		actions.put("Save As Plain", fixAction(
				new SaveAsPlainAction(),
				"Save Without XML Tags",
				"script_save",
				"Save the file in it's original format, but with variants replaced (unmarked).",
				KeyEvent.VK_T, null));

		// SAVE AS XML
		actions.put(
						"Save As XML",
						fixAction(
								new ExportToXMLAction(),
								"Save With XML Tags",
								"script_code_red",
								"Saves the file with variants replaced and marked. No formatting will be saved.",
								KeyEvent.VK_X, null));

		// SAVE DICTIONARY
		actions.put("Save Dictionary", fixAction(new SaveDictionaryAction(),
						"Save Dictionary", "book_go",
						"Save changes to dictionary", KeyEvent.VK_D, null));

		// SAVE VARIANTS
		actions.put("Save Variant List", fixAction(new SaveVariantsAction(),
						"Save Variant List", "table_go",
						"Save changes to known variants list", KeyEvent.VK_V,
						null));

		// SAVE CONFIDENCE WEIGHTS
		actions.put("Save Confidence Weights", fixAction(new SaveConfidenceWeightsAction(),
						"Save Confidence Weights", "chart_curve_go",
						"Save changes to replacement method confidence weights",
						KeyEvent.VK_C, null));

		// SAVE ALL
		actions.put("Save All", fixAction(new SaveAllAction(),
						"Save All",
						"disk_multiple",
						"Save document, dictionary, variant list, rule list and confidence weights",
						KeyEvent.VK_A, null));

		// EXIT
		actions.put("Exit", fixAction(new ExitAction(), "Exit", "door",
				null, KeyEvent.VK_X, null));

		// UNDO
		actions.put(
				"Undo",
				fixAction(new UndoAction(), "Undo", "arrow_undo", "Undo",
						KeyEvent.VK_U, KeyStroke.getKeyStroke(KeyEvent.VK_Z,
								ActionEvent.CTRL_MASK)));

		// REDO
		actions.put(
				"Redo",
				fixAction(new RedoAction(), "Redo", "arrow_redo", "Redo",
						KeyEvent.VK_R, KeyStroke.getKeyStroke(KeyEvent.VK_Y,
								ActionEvent.CTRL_MASK)));

		// SETUP - BROWSE
		actions.put("Setup Browse",
				fixAction(new SetupBrowseAction(), "Browse", "folder_explore",
						"Browse for setup folder", -1, null));

		// SETUP PANEL (CONTAINS AN EDITABLE COMBO BOX)
		JPanel setupPanel = new JPanel(new BorderLayout());
		setupPanel.setBorder(new TitledBorder("Setup"));
		setupPanel.setToolTipText("Change setup folder");
		Vector<String> previousSetups = new Vector<String>();
		try {
			previousSetups = Setup.getPreviousSetupsList();
		} catch (IOException e) {
			global.showException(
					"Error occurred collecting list of previous setups", e);
		}
		setupComboBox = createCombo(new DefaultComboBoxModel(previousSetups));
		setupComboBox.setEditable(true);
		// Dropping a folder on the panel or the text field selects that setup.
		setupPanel.setTransferHandler(new SetupFolderTransferHandler());
		final JTextField comboBoxTF = new JTextField(20);
		comboBoxTF.setTransferHandler(new SetupFolderTransferHandler());
		comboBoxTF.setEditable(false);
		// The editor is a read-only text field. The box can show any setup string and accepts
		// folder drops through its transfer handler, but nothing can be typed into it.
		setupComboBox.setEditor(new ComboBoxEditor() {
			@Override
			public void addActionListener(ActionListener l) {
				comboBoxTF.addActionListener(l);
			}

			@Override
			public Component getEditorComponent() {
				return comboBoxTF;
			}

			@Override
			public Object getItem() {
				return comboBoxTF.getText();
			}

			@Override
			public void removeActionListener(ActionListener l) {
				comboBoxTF.removeActionListener(l);
			}

			@Override
			public void selectAll() {
				comboBoxTF.selectAll();
			}

			@Override
			public void setItem(Object item) {
				if (item == null) {
					comboBoxTF.setText("");
				} else {
					comboBoxTF.setText(item.toString());
				}
			}
		});
		changeSetupAction = new ChangeSetupAction();
		setupComboBox.setAction(changeSetupAction);
		// The box width comes from this sample text rather than from the longest entry.
		setupComboBox.setPrototypeDisplayValue("setup-eebo trained");
		setupPanel.add(setupComboBox, BorderLayout.CENTER);
		setupPanel.add(new TBJButton(getActionByName("Setup Browse")),
				BorderLayout.EAST);
		setupFC = new JFileChooser();
		setupFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setupFC.setMultiSelectionEnabled(false);
		// Browsing starts from the working directory.
		setupFC.setCurrentDirectory(new File(System.getProperty("user.dir")));

		// SETUP - LOADING INITIAL VALUES
		setup = new Setup();
		// Starts with whichever entry the combo box selects at creation, which for a non-empty
		// list is the first previous setup. With no usable entry, it starts with the default setup.
		String setupFolderString = Setup.getFolderFromListString((String) setupComboBox.getSelectedItem());
		if (setupFolderString == null) {
			global.showError("Error occurred loading from setup folder.");
			setupFolderString = Setup.DEFAULT_SETUP_FOLDER.getPath();
		}
		File setupFolder = new File(setupFolderString);
		try {
			setup.readFromFolder(setupFolder);
		} catch (IOException e) {
			global.showException("Error occurred loading from setup folder.", e);
		}

		lud = new LookUpDictionary(setup);
		confidenceWeights = new ConfidenceWeights(setup);
		docModel = new DocumentModel(setup, confidenceWeights, lud);
		// The document model is also the listener whose notifications openFile suppresses while
		// loading.
		holderChangeListener = docModel;
		// Edits posted to undoSupport by the document view and the Text side bar all land in this
		// one manager.
		undoSupport.addUndoableEditListener(undoManager);

		// FORMATTED DOCUMENT VIEW PANEL
		documentView = new DocumentView(docModel, confidenceWeights, lud,
				undoSupport, this);
		documentView
				.setTransferHandler(new InteractiveTransferHandler());
		// Merged after this class's own actions, so an entry from documentView with the same name
		// replaces one put above. "Join", "Foreign", "Copy", "Paste", "Select All", "Bold",
		// "Italic" and "Underline" are looked up below and can only come from here.
		actions.putAll(documentView.getActions());

		// Only affects frames created afterwards, so it must stay before the JFrame constructor
		// below.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JPanel main = new JPanel(new BorderLayout());

		currentFile = null; // no file is loaded to start
		
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// MENU BAR

		JMenuBar menuBar = new JMenuBar();

		// FILE MENU
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(getActionByName("New"));
		fileMenu.add(getActionByName("Open"));
		fileMenu.addSeparator();
		fileMenu.add(getActionByName("Save"));
		fileMenu.add(getActionByName("Save As XML"));
		fileMenu.add(getActionByName("Save As Plain"));

		fileMenu.addSeparator();
		fileMenu.add(getActionByName("Save Dictionary"));
		fileMenu.add(getActionByName("Save Variant List"));
		fileMenu.add(getActionByName("Save Confidence Weights"));
		fileMenu.add(getActionByName("Save All"));

		fileMenu.addSeparator();
		fileMenu.add(getActionByName("Exit"));
		menuBar.add(fileMenu);

		// switches off the save variant list, save dictionary and save confidence weights options by default
		getActionByName("Save Variant List").setEnabled(false);
		// These stay disabled until a change callback or setEnabled(true) reports unsaved data.
		getActionByName("Save Dictionary").setEnabled(false);
		getActionByName("Save Confidence Weights").setEnabled(false);

		// EDIT MENU
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		editMenu.add(getActionByName("Undo"));
		editMenu.add(getActionByName("Redo"));

		editMenu.addSeparator();
		editMenu.add(getActionByName("Join"));
		final JMenu foreignMenu = new JMenu(getActionByName("Foreign"));
		foreignMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuCanceled(MenuEvent e) {
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				// The submenu is rebuilt each time it opens, listing the languages the document
				// knows at that moment.
				foreignMenu.removeAll();
				SortedSet<String> langs = docModel.getForeignLanguages();
				for (String lang : langs) {
					foreignMenu.add(fixAction(documentView.getMarkAsForeignAction(lang), "Mark as " + lang, null, "Mark selected span as " + lang, -1, null));
				}
			}});
		editMenu.add(foreignMenu);
		editMenu.addSeparator();
		editMenu.add(getActionByName("Copy"));
		editMenu.add(getActionByName("Paste"));
		editMenu.addSeparator();
		editMenu.add(getActionByName("Select All"));
		menuBar.add(editMenu);

		// STYLE MENU
		JMenu styleMenu = new JMenu("Style");
		styleMenu.setMnemonic(KeyEvent.VK_S);
		styleMenu.add(getActionByName("Bold"));
		styleMenu.add(getActionByName("Italic"));
		styleMenu.add(getActionByName("Underline"));
		menuBar.add(styleMenu);

		// MAIN TOOL BAR
		JToolBar mainToolBar = new JToolBar("Functions");
		mainToolBar.setFloatable(false);
		mainToolBar.add(new TBJButton(getActionByName("New")));
		mainToolBar.add(new TBJButton(getActionByName("Open")));
		mainToolBar.add(new TBJButton(getActionByName("Save")));
		mainToolBar.add(new TBJButton(getActionByName("Save All")));
		mainToolBar.addSeparator();
		mainToolBar.add(new TBJButton(getActionByName("Undo")));
		mainToolBar.add(new TBJButton(getActionByName("Redo")));

		// F-SCORE (OVERALL PRECISION/RECALL) PANEL
		JPanel fScorePanel = new JPanel(new BorderLayout());
		fScorePanel.setBorder(new TitledBorder("F-Score"));
		fScorePanel.setToolTipText("Change F-Score Precision/Recall weight");
		fScorePanel.add(new JLabel("P"), BorderLayout.WEST);
		// Range -4..4 in steps of one, default 0. A tick v >= 0 is labelled v+1 and v < 0 is
		// labelled 1/(1-v), e.g. -3 reads ¼ and 3 reads 4. The weight passed on is whatever
		// ConfidenceWeights.calculateFWeight returns for the tick value.
		fScoreSlider = new JSlider(-4, 4, 0);
		fScoreSlider.setToolTipText("Change F-Score Precision/Recall weight");
		fScoreSlider.setMaximumSize(new Dimension(180, 50));
		fScoreSlider.setMajorTickSpacing(1);
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		labelTable.put(0, new JLabel("1"));
		labelTable.put(1, new JLabel("2"));
		labelTable.put(2, new JLabel("3"));
		labelTable.put(3, new JLabel("4"));
		labelTable.put(4, new JLabel("5"));
		labelTable.put(-1, new JLabel("\u00bd"));
		labelTable.put(-2, new JLabel("\u2153"));
		labelTable.put(-3, new JLabel("\u00bc"));
		labelTable.put(-4, new JLabel("\u2155"));
		fScoreSlider.setLabelTable(labelTable);
		fScoreSlider.setPaintLabels(true);
		fScoreSlider.setSnapToTicks(true);
		fScorePanel.add(fScoreSlider, BorderLayout.CENTER);
		fScorePanel.add(new JLabel("R"), BorderLayout.EAST);
		fScorePanel.add(Box.createGlue(), BorderLayout.NORTH);
		fScorePanel.add(Box.createGlue(), BorderLayout.SOUTH);

		fScoreSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(
					@SuppressWarnings("unused") ChangeEvent e) {
				// JSlider fires while the knob is dragged, so the weight may be set several times
				// in one gesture.
				confidenceWeights.setFWeight(ConfidenceWeights
						.calculateFWeight(fScoreSlider.getValue()));
			}
		});

		// CONFIDENCE WEIGHTS PANEL

		ConfidenceWeightsTableModel tableModel = new ConfidenceWeightsTableModel(
				confidenceWeights);
		JTable confidenceWeightsTable = new JTable(tableModel);
		// Display only; the table can be neither edited nor selected.
		confidenceWeightsTable.setEnabled(false);
		confidenceWeightsTable.setOpaque(false);
		confidenceWeightsTable.setShowHorizontalLines(true);
		confidenceWeightsTable.setShowVerticalLines(false);
		confidenceWeightsTable.setGridColor(Color.LIGHT_GRAY);

		// sets fixed column width based on length of 'Phonetic Matching' and '00.00%'
		FontMetrics cellMetrics = confidenceWeightsTable
				.getFontMetrics(confidenceWeightsTable.getFont());

		TableColumn col1 = confidenceWeightsTable.getColumnModel().getColumn(0);
		// Column 0 fits the widest label plus 5 px, and the value columns fit "00.00%" plus 10 px.
		// No column can be resized.
		col1.setPreferredWidth(cellMetrics.stringWidth("Phonetic Matching")
				+ 5);
		col1.setResizable(false);
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		for (int i = 1; i < tableModel.getColumnCount(); i++) {
			TableColumn col = confidenceWeightsTable.getColumnModel()
					.getColumn(i);
			int width = cellMetrics.stringWidth("00.00%")
					+ 10;
			col.setPreferredWidth(width);
			col.setResizable(false);
			col.setCellRenderer(rightRenderer);
		}

		JTableHeader confidenceWeightsTableHeader = confidenceWeightsTable
				.getTableHeader();

		JPanel cwPanel = new JPanel(new BorderLayout());
		cwPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// A JTable shows its header by itself only inside a JScrollPane, so the header is placed
		// above the table by hand.
		cwPanel.add(confidenceWeightsTableHeader, BorderLayout.NORTH);
		cwPanel.add(confidenceWeightsTable, BorderLayout.CENTER);

		// ARRANGES THE MAIN TOOL BAR, SETUP BAR, F-SCORE AND CONFIDENCE WEIGHTS PANELS
		JPanel topPanel = new JPanel(new GridBagLayout());

		GridBagConstraints toolBarConstraints = new GridBagConstraints();
		toolBarConstraints.anchor = GridBagConstraints.NORTHWEST;
		toolBarConstraints.fill = GridBagConstraints.NONE;
		topPanel.add(mainToolBar, toolBarConstraints);

		GridBagConstraints setupConstraints = new GridBagConstraints();
		setupConstraints.gridx = 0;
		setupConstraints.gridy = 1;
		setupConstraints.weightx = 2;
		setupConstraints.anchor = GridBagConstraints.SOUTHWEST;
		setupConstraints.fill = GridBagConstraints.HORIZONTAL;
		topPanel.add(setupPanel, setupConstraints);

		GridBagConstraints glueConstraints = new GridBagConstraints();
		glueConstraints.gridheight = 2;
		glueConstraints.weightx = 1;
		glueConstraints.weighty = 1;
		glueConstraints.fill = GridBagConstraints.BOTH;
		topPanel.add(Box.createGlue(), glueConstraints);

		GridBagConstraints fScoreConstraints = new GridBagConstraints();
		fScoreConstraints.gridheight = 2;
		fScoreConstraints.weighty = 1;
		fScoreConstraints.anchor = GridBagConstraints.NORTHEAST;
		fScoreConstraints.fill = GridBagConstraints.VERTICAL;
		topPanel.add(fScorePanel, fScoreConstraints);

		GridBagConstraints cwConstraints = new GridBagConstraints();
		cwConstraints.gridheight = 2;
		cwConstraints.anchor = GridBagConstraints.NORTHEAST;
		cwConstraints.fill = GridBagConstraints.NONE;
		topPanel.add(cwPanel, cwConstraints);

		main.add(topPanel, BorderLayout.NORTH);

		frame = new JFrame(PROGRAM_TITLE);

		// LEFT - DOCUMENT VIEW PANEL (BODY)
		currentFileLabel = new JLabel("  > ");
		JPanel textPanel = new JPanel(new BorderLayout());
		textPanel.add(documentView, BorderLayout.CENTER);
		textPanel.add(currentFileLabel, BorderLayout.SOUTH);

		// RIGHT - SIDE BAR
		sideBarPanels = new LinkedHashMap<String, SideBarPanel>();
		sideBarPanels.put("Text", new DocumentSideBar(docModel, confidenceWeights,
				lud, undoSupport, documentView, this));
		// The frame must already exist here; the Batch, Train and Setup side bars receive it.
		sideBarPanels.put("Batch", new BatchScreenSideBar(frame, confidenceWeights,
				lud, setup));
		sideBarPanels.put("Train", new TrainingScreenSideBar(frame, confidenceWeights,
				lud, setup));
		sideBarPanels.put("Setup", new SetupSideBar(setup, frame, this, this));
		sideBarPanels.put("Rules", new RulesSideBar(lud));

		tabbedPane = new JTabbedPane();
		tabbedPane.setTabPlacement(JTabbedPane.TOP);

		for (Map.Entry<String, SideBarPanel> entry : sideBarPanels.entrySet()) {
			tabbedPane.addTab(entry.getKey(), entry.getValue());
		}

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle maxWinSize = ge.getMaximumWindowBounds();

		// splits the text view with sidebar at divider location
		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				textPanel, tabbedPane);
		splitPane.setOneTouchExpandable(true);
		// All extra width goes to the document side when the split pane grows.
		splitPane.setResizeWeight(1);
		main.add(splitPane, BorderLayout.CENTER);
		main.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(
					@SuppressWarnings("unused") ComponentEvent event) {
			}

			@Override
			public void componentMoved(
					@SuppressWarnings("unused") ComponentEvent event) {
			}

			@Override
			public void componentResized(
					@SuppressWarnings("unused") ComponentEvent event) {
				Dimension dims = main.getSize();
				// Keeps the divider 310 px from the right edge on every resize, e.g. a 1600 px
				// wide panel puts it at 1290, so the side bar keeps a constant width.
				splitPane.setDividerLocation(dims.width - 310);
			}

			@Override
			public void componentShown(ComponentEvent event) {
				// Applies the same placement the first time the panel is shown.
				componentResized(event);
			}
		});

		// PROGRESS BAR (BOTTOM OF SCREEN)
		JLayeredPane progressBarPane = new JLayeredPane();
		// A JLayeredPane has no layout manager, so bar and label are sized and placed by hand. The
		// label on layer 1 sits above the bar on layer 0, so its text draws over the bar.
		progressBarPane.setPreferredSize(new Dimension(maxWinSize.width, 20));
		// Maximum 0 until startProgress sets the real count.
		progressBar = new JProgressBar(0, 0);
		progressBar.setValue(0);
		// The bar spans x 5 to width-5 and the label x 10 to width-5; for a 1000 px pane the bar
		// is 990 and the label 985 wide. The listener below keeps these widths on resize.
		progressBar.setSize(new Dimension(maxWinSize.width - 10, 20));
		progressBar.setLocation(5, 0);
		progressBarLabel = new JLabel();
		resetProgressBarLabel();
		progressBarLabel.setSize(new Dimension(maxWinSize.width - 15, 20));
		progressBarLabel.setLocation(10, 0);
		progressBarLabel.setFont(new Font(progressBarLabel.getFont().getName(),
				Font.BOLD, progressBarLabel.getFont().getSize()));
		progressBarPane.add(progressBar, JLayeredPane.DEFAULT_LAYER);
		progressBarPane.add(progressBarLabel, new Integer(1));

		progressBarPane.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(
					@SuppressWarnings("unused") ComponentEvent event) {
			}

			@Override
			public void componentMoved(
					@SuppressWarnings("unused") ComponentEvent event) {
			}

			@Override
			public void componentResized(
					@SuppressWarnings("unused") ComponentEvent event) {
				Dimension dims = progressBarPane.getSize();
				progressBarLabel.setSize(new Dimension(dims.width - 15,
						dims.height));
				progressBar
						.setSize(new Dimension(dims.width - 10, dims.height));
			}

			@Override
			public void componentShown(
					@SuppressWarnings("unused") ComponentEvent event) {

			}
		});

		// FRAME SETTINGS

		frame.getContentPane().setLayout(new BorderLayout());
		// Closing the window does nothing by itself; windowClosing routes through doExit so
		// unsaved changes are offered for saving first.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		frame.addWindowListener(new java.awt.event.WindowListener() {
			@Override
			public void windowActivated(
					@SuppressWarnings("unused") WindowEvent e) {
			}

			@Override
			public void windowClosed(@SuppressWarnings("unused") WindowEvent e) {
			}

			@Override
			/**
			 * Controls what happens if the frame is closed, i.e. when the
			 * user clicks on the 'x' to quit.
			 */
			public void windowClosing(@SuppressWarnings("unused") WindowEvent e) {
				doExit();
			}

			@Override
			public void windowDeactivated(
					@SuppressWarnings("unused") WindowEvent e) {
			}

			@Override
			public void windowDeiconified(
					@SuppressWarnings("unused") WindowEvent e) {
			}

			@Override
			public void windowIconified(
					@SuppressWarnings("unused") WindowEvent e) {
			}

			@Override
			public void windowOpened(@SuppressWarnings("unused") WindowEvent e) {
			}
		});

		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(main, BorderLayout.CENTER);
		frame.add(progressBarPane, BorderLayout.SOUTH);
		frame.setMaximizedBounds(maxWinSize);

		// Fills the maximum window bounds obtained above.
		frame.setBounds(maxWinSize.x, maxWinSize.y, maxWinSize.width,
				maxWinSize.height);
		// Startup progress is finished on the previous handler before this screen takes over
		// progress and error reporting. From here on, Globals reports into this frame's progress
		// bar and dialogs.
		global.finishProgress();
		global.setProgressHandler(this);
		global.setErrorHandler(this);
		show();
		global.startIndeterminateProgress();
		global.writeProgressMessage("Completing startup...");
		// From here on, dictionary and weight changes toggle the Save actions through
		// wordsChanged, variantsChanged and weightsChanged.
		lud.addDataChangeListener(this);
		confidenceWeights.addChangeListener(this);
		global.unlockFinishProgress();
		global.finishProgress();
	}

	/**
	 * Sets up a pre-existing action,
	 * intended to provide additional information about the action 
	 * in the context of its function in the interface
	 * 
	 * @param action
	 *            The action to be set up
	 * @param name
	 *            The text label associated with the action
	 * @param icon
	 *            An iconic representation
	 * @param description
	 *            A description
	 * @param mnemonic
	 *            A generic keyboard shortcut
	 * @param keyStroke
	 *            A key stroke keyboard shortcut
	 * @return The clarified action
	 */
	public static Action fixAction(Action action, String name, String icon,
			String description, int mnemonic, KeyStroke keyStroke) {
		// Every argument after action is optional: null, or -1 for the mnemonic, leaves that
		// property unchanged. Icons load from icons/<icon>.png next to this class, e.g. "disk"
		// resolves gui/icons/disk.png; a missing file leaves the action without an icon.
		if (name != null) {
			action.putValue(Action.NAME, name);
		}
		if (icon != null) {
			URL iconURL = MainScreen.class.getResource("icons/"
					+ icon + ".png");
			if (iconURL != null) {
				action.putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
			}
		}
		if (description != null) {
			action.putValue(Action.SHORT_DESCRIPTION, description);
		}
		if (mnemonic != -1) {
			action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		}
		if (keyStroke != null) {
			action.putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		return action;
	}

	/**
	 * Returns the action specified by the name
	 * 
	 * @param name
	 *            The name of the action
	 * @return The action associated with that name
	 */
	private Action getActionByName(String name) {
		return actions.get(name);
	}

	/**
	 * Initialisation method to show the frame and set the document view text
	 */
	private void show() {
		frame.setVisible(true);
		documentView.textSelectionChanged(0, 0);
		documentView.requestFocus();
	}

	/**
	 * Resets the progress bar label to an empty message
	 */
	private void resetProgressBarLabel() {
		progressBarLabel.setText("");
	}

	/**
	 * Sets the progress bar label, which provides a message along the lines of
	 * "Loading data..."
	 * 
	 * @param text
	 *            The text label to set on the progress bar
	 */
	private void setProgressBarLabelLoading(String text) {
		progressBarLabel.setText(text);
	}

	/**
	 * Checks whether changes have been made to the document, dictionary, etc under consideration,
	 * asking as appropriate if these should be saved.
	 * 
	 * @return {@code true} iff nothing needs saving, the changes are saved successfully
	 *         or the user chooses to discard them
	 */
	private boolean checkSave() {
		JPanel savePanel = new JPanel(new GridLayout(0, 1));
		final JCheckBox docCB = new JCheckBox("Current Document", false);
		final JCheckBox cwCB = new JCheckBox("Confidence Weights", false);
		final JCheckBox dCB = new JCheckBox("Dictionary", false);
		final JCheckBox vCB = new JCheckBox("Variant list", false);
		final JCheckBox rCB = new JCheckBox("Letter replacement rules", false);

		savePanel.add(new JLabel("Tick changes to save:"));

		// Only items with unsaved changes are listed, each ticked; unticking one skips it while
		// the rest are still saved. If nothing changed, the method returns true without asking.
		boolean saveNeeded = false;
		if (docModel.hasDocumentChanged()) {
			docCB.setSelected(true);
			savePanel.add(docCB);
			saveNeeded = true;
		}

		if (confidenceWeights.hasChanged()) {
			cwCB.setSelected(true);
			savePanel.add(cwCB);
			saveNeeded = true;
		}

		if (lud.isWordsChanged()) {
			dCB.setSelected(true);
			savePanel.add(dCB);
			saveNeeded = true;
		}

		if (lud.isVariantsChanged()) {
			vCB.setSelected(true);
			savePanel.add(vCB);
			saveNeeded = true;
		}

		if (lud.isRulesChanged()) {
			rCB.setSelected(true);
			savePanel.add(rCB);
			saveNeeded = true;
		}

		if (!saveNeeded) {
			return true;
		}

		Object[] options = { "Save changes", "Discard changes", "Cancel" };
		int choice = JOptionPane.showOptionDialog(frame, savePanel,
				"Save changes?", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options,
				options[0]);

		// Index 0 is "Save changes" and 1 is "Discard changes". Cancel or closing the dialog (-1)
		// returns false, so callers abandon their operation.
		if (choice == 0) {
			// The document is saved first; if that fails or the user backs out of its prompts,
			// nothing else is written. The first IOException stops the remaining writes.
			if ((docCB.isSelected()) && !save()) {
				return false;
			}
			try {
				if (dCB.isSelected()) {
					lud.writeWordsToFile();
				}
				if (vCB.isSelected()) {
					lud.writeVariantsToFile();
				}
				if (rCB.isSelected()) {
					lud.writeRulesToFile();
				}
				if (cwCB.isSelected()) {
					confidenceWeights.save(setup);
				}
				return true;
			} catch (IOException ex) {
				global.showException("Error writing file.", ex);
				return false;
			}
		} else if (choice == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether changes have not been saved and if not, presents options.
	 * This is called when the user wishes to exit the application.
	 */
	private void doExit() {
		// checkSave shows dialogs and may write files, so it runs on its own thread and the window
		// listener or Exit action returns at once. The process exits only when checkSave reports
		// nothing unsaved, all saved or all discarded; Cancel or a failed save keeps the
		// application open.
		new Thread(new Runnable(){

			@Override
			public void run() {
				if (checkSave()) {
					System.exit(0);
				}
			}}).start();
	}

	/**
	 * Resets and refreshes both document data and the UI
	 */
	private void reset() {
		undoManager.discardAllEdits();
		undoManager.refreshUndoRedoUI();
		currentFile = null;
		// -1 matches neither TXT nor XML, so the next Save asks for a format.
		currentFileType = -1;
		documentView.reset();
	}

	/**
	 * Enables or disables all of the main UI when the application is loading (or finished loading)
	 * 
	 * @param enabled
	 *            {@code true} iff all components are enabled, otherwise they are disabled
	 */
	private void setEnabled(boolean enabled) {
		for (Action action : actions.values()) {
			action.setEnabled(enabled);
		}
		documentView.setEnabled(enabled);
		for (SideBarPanel sidebar : sideBarPanels.values()) {
			sidebar.setEnabled(enabled);
		}

		fScoreSlider.setEnabled(enabled);
		setupComboBox.setEnabled(enabled);
		// Enabling does not turn everything on. Undo and redo follow the undo manager, the three
		// data Save actions follow the dirty flags, and the selection-based Copy, Join and Foreign
		// start disabled.
		if (enabled) {
			undoManager.refreshUndoRedoUI();
			getActionByName("Copy").setEnabled(false);
			getActionByName("Join").setEnabled(false);
			getActionByName("Foreign").setEnabled(false);
			getActionByName("Save Variant List").setEnabled(
					lud.isVariantsChanged());
			getActionByName("Save Dictionary").setEnabled(lud.isWordsChanged());
			getActionByName("Save Confidence Weights").setEnabled(confidenceWeights.hasChanged());
		}
	}

	/**
	 * Places text on the system clipboard, e.g. for the 'Copy' operation.
	 */
	public static final class ClipboardTextTransfer implements ClipboardOwner {
		@Override
		public void lostOwnership(
				@SuppressWarnings("unused") Clipboard aClipboard,
				@SuppressWarnings("unused") Transferable aContents) {
			// Does nothing.
		}

		/**
		 * Sets specified text to clipboard.
		 */
		public void setClipboardContents(String text) {
			try {
				StringSelection stringSelection = new StringSelection(text);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// setContents throws IllegalStateException while the clipboard is unavailable;
				// this is reported rather than propagated.
				clipboard.setContents(stringSelection, this);
			} catch (IllegalStateException ex) {
				Globals global = Globals.getInstance();
				global.showException("Error occurred whilst copying to clipboard.", ex);
			}
		}
	}

	/**
	 * Action to create a new document
	 */
	private class NewAction extends AbstractAction implements Action {

		private static final long serialVersionUID = -6218890096674492767L;

		@Override
		public void actionPerformed(ActionEvent e) {
			currentFile = null;
			lastLoadedFile = null;
			docModel.clear();
			// Both file references are cleared, so neither Save nor a later setup change reopens
			// the previous file.
			currentFileLabel.setText("  > ");
			reset();
		documentView.clearText();
		}
	}

	/**
	 * Handles the dragging and dropping of document text
	 */
	private class InteractiveTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 6231756482449647494L;

		@Override
		public boolean canImport(TransferSupport info) {
			if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			}

			if (info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return true;
			}

			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean importData(final TransferSupport info) {

			// Only drag-and-drop is accepted, not a paste routed through this handler.
			if (!info.isDrop()) {
				return false;
			}

			Transferable transferable = info.getTransferable();

			if (transferable
					.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				final List<File> files;
				try {
					files = (List<File>) transferable
							.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (UnsupportedFlavorException ex) {
					JOptionPane.showMessageDialog(null,
							"Error occurred selecting setup folder.\n\n"
									+ ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					return false;
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null,
							"Error occurred selecting setup folder.\n\n"
									+ ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}

				if (files.isEmpty()) {
					return false;
				}

				// Only one regular file may be dropped; several files or a folder are refused with
				// a pointer to Batch mode.
				if (files.size() > 1) {
					JOptionPane
							.showMessageDialog(
									null,
									"The interactive mode can only be used with one file at a time. Please use the Batch mode to process multiple texts.",
									"Warning", JOptionPane.WARNING_MESSAGE);
					return false;
				}

				final File file = files.get(0);

				if (file.isDirectory()) {
					JOptionPane
							.showMessageDialog(
									null,
									"The interactive mode can only be used with one file at a time. Please use the Batch mode to process multiple texts.",
									"Warning", JOptionPane.WARNING_MESSAGE);
					return false;
				}

				// Loading runs on a worker thread after the save prompt. The drop reports success
				// at once, before the file is read.
				new Thread() {
					public void run() {
						if (checkSave()) {
							openFile(file);
						}
					}
				}.start();

				return true;
			} else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String text;
				try {
					text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				} catch (UnsupportedFlavorException ex) {
					global.showException(
							"Error occurred dragging and dropping text.",
							ex);
					global.unlockFinishProgress();
					global.finishProgress();
					return false;
				} catch (IOException ex) {
					global.showException(
							"Error occurred dragging and dropping text.",
							ex);
					global.unlockFinishProgress();
					global.finishProgress();
					return false;
				}

				// Null or empty dropped text is refused.
				if (text != null && !text.equals("")) {
					documentView.insertText(text);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Method to open a particular file
	 * 
	 * @param file
	 *            The file to open
	 */
	private void openFile(File file) {
		try {
			global.lockFinishProgress();
			// Document change notifications are suppressed while the file replaces the content,
			// and restored in the finally block even if loading throws.
			holderChangeListener.suppressChanges();
			docModel.processNewFile(file, false, false);
			// reset clears currentFile, so after an open the file is remembered only as
			// lastLoadedFile. A later Save therefore asks for a format and destination rather than
			// writing over the source.
			reset();
			lastLoadedFile = file;
			currentFileLabel.setText("  > "
					+ file.getAbsolutePath()
					+ " (charset: " + docModel.getCharset().displayName()
					+ ")");
		} catch (InvalidInstanceChangeException e) {
			global.showException("Error occurred reading xml tag.",
					e);
			return;
		} catch (BadLocationException e) {
			global.showException("Error occurred parsing words in text",
					e);
			return;
		} finally {
			// Runs on every path, including the two reported exceptions; the unlock precedes
			// finishProgress, the same order used at the end of the constructor.
			holderChangeListener.unSuppressChanges();
			global.unlockFinishProgress();
			global.finishProgress();
		}
	}

	/**
	 * Action to open a file from a standard file chooser
	 */
	private class OpenAction extends AbstractAction implements Action {

		private static final long serialVersionUID = -2167496422726054143L;

		@Override
		public void actionPerformed(ActionEvent e) {
			new Thread() {
				public void run() {
					if (checkSave()) {
						int returnVal = fileChooser.showOpenDialog(frame);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File fileSelected = fileChooser
									.getSelectedFile();

							if (fileSelected != null) {
								openFile(fileSelected);
							} else {
								global.showError("No file selected");
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Stores the currently selected file locally
	 * 
	 * @return {@code true} iff the file is saved
	 */
	private boolean save() {
		if (currentFile != null) {
			if (currentFileType == TXT) {
				// The view text is cleared and shown again around the write, whether or not it
				// succeeds. For rtf targets, highlights are also removed before writing and
				// re-applied for the current list selection afterwards.
				documentView.clearText();
				if (currentFile.getName().endsWith("rtf")) {
					documentView.removeAllHighlights();
				}
				try {
					return docModel.saveToFile(currentFile);
				} catch (BadLocationException e) {
					global.showException(
							"An error occurred saving the file", e);
				} catch (IOException e) {
					global.showException(
							"An error occurred saving the file", e);
				} finally {
					if (currentFile.getName().endsWith("rtf")) {
						documentView.giveAllHighlightsOfType(documentView.getListSelected());
					}
					documentView.showText();
				}
			} else if (currentFileType == XML) {
				if (currentFile.getName().endsWith("rtf")) {
					global.showError("You cannot save an rtf file with xml tags, please save as plain text (i.e. .txt) or without tags");
					// Clearing the file makes the next save ask for format and target again.
					currentFile = null;
					return false;
				}
				try {
					documentView.clearText();
					return docModel.exportToXML(currentFile);
				} catch (BadLocationException e) {
					global.showException(
							"An error occurred saving the file", e);
				} catch (IOException e) {
					global.showException(
							"An error occurred saving the file", e);
				} catch (InvalidInstanceChangeException e) {
					global.showException(
							"An error occurred saving the file", e);
				} finally {
					documentView.showText();
				}
			}
		}

		// Reached when no file is set, its type is neither TXT nor XML, or a direct save above
		// threw. The user then picks a format and target; closing the dialog returns null and
		// nothing is saved.
		Object[] options = { "Save with XML tags", "Save without XML tags" };
		Object choice = JOptionPane.showInputDialog(frame,
				"How would you like to save the file?",
				"Save as?",
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (choice == null) {
			return false;
		} else if (choice.equals(options[0])) {
			return this.exportToXML();
		} else if (choice.equals(options[1])) {
			return this.saveAs();
		} else {
			return false;
		}
	}

	/**
	 * Saves the current file as plain text without tags
	 * 
	 * @return {@code true} iff the file is saved successfully
	 */
	private boolean saveAs() {
		int returnVal = fileChooser.showSaveDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File fileSelected = fileChooser.getSelectedFile();

			if (fileSelected.exists()) {
				int yn = JOptionPane.showConfirmDialog(frame,
						"You are overwriting an existing file, continue?",
						"Overwrite?",
						JOptionPane.OK_CANCEL_OPTION);
				if (yn != JOptionPane.OK_OPTION) {
					return false;
				}
			}
			// currentFile and currentFileType are set before save(), so the call below takes the
			// TXT branch instead of returning to the format prompt.
			currentFile = fileSelected;
			currentFileType = TXT;
			currentFileLabel.setText("  > "
					+ fileSelected.getAbsolutePath()
					+ " (charset: "
					+ docModel.getCharset().displayName()
					+ ")");
			return save();
		} else {
			return false;
		}
	}

	/**
	 * Saves the current file as plain text without tags
	 */
	private class SaveAsPlainAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 3551298055490692028L;

		@Override
		public void actionPerformed(@SuppressWarnings("unused") ActionEvent evt) {
			new Thread() {
				public void run() {
					saveAs();
				}
			}.start();
		}
	}

	/**
	 * Exports the file with tags, i.e. in XML format
	 */
	private class ExportToXMLAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 2998037746672741986L;

		@Override
		public void actionPerformed(@SuppressWarnings("unused") ActionEvent evt) {
			new Thread() {
				public void run() {
					exportToXML();
				}
			}.start();
		}
	}

	/**
	 * Exports the document with tags
	 * 
	 * @return {@code true} iff the file is successfully exported
	 */
	private boolean exportToXML() {
		int returnVal = fileChooser.showSaveDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File fileSelected = fileChooser.getSelectedFile();

			if (fileSelected.exists()) {
				int yn = JOptionPane.showConfirmDialog(frame,
						"You are overwriting an existing file, continue?",
						"Overwrite?",
						JOptionPane.OK_CANCEL_OPTION);
				if (yn != JOptionPane.OK_OPTION) {
					return false;
				}
			}
			// Set before save(), so the call below takes the XML branch instead of returning to
			// the format prompt.
			currentFile = fileSelected;
			currentFileType = XML;
			currentFileLabel.setText("  > "
					+ fileSelected.getAbsolutePath()
					+ " (charset: "
					+ docModel.getCharset().displayName()
					+ ")");
			return save();
		} else {
			return false;
		}
	}

	/**
	 * Saves the current document
	 */
	private class SaveAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 1035721027447348802L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs off the event thread so progress updates posted with invokeLater can be drawn
			// while saving.
			new Thread() {
				public void run() {
					save();
				}
			}.start();
		}
	}

	/**
	 * Saves the words list locally
	 */
	private class SaveDictionaryAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 7397383512576562239L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Written on a worker thread for the same reason as the document save.
						lud.writeWordsToFile();
					} catch (IOException ex) {
						global.showException(
								"Error writing words.txt.", ex);
					}
				}
			}).start();
		}
	}

	/**
	 * Saves the variants list locally
	 */
	private class SaveVariantsAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 7397383512576562239L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						lud.writeVariantsToFile();
					} catch (IOException ex) {
						global.showException(
								"Error writing variants.txt.", ex);
					}
				}
			}).start();
		}
	}

	/**
	 * Saves the confidence weights locally
	 */
	private class SaveConfidenceWeightsAction extends
			AbstractAction implements Action {

		private static final long serialVersionUID = -7275830361201799128L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						confidenceWeights.save(setup);
					} catch (IOException ex) {
						global.showException(
								"Error writing confidence weights.", ex);
					}
				}
			}).start();
		}
	}

	/**
	 * Offers to save all unsaved changes
	 */
	private class SaveAllAction extends
	AbstractAction implements Action {

private static final long serialVersionUID = -7275830361201799128L;

@Override
public void actionPerformed(
		@SuppressWarnings("unused") ActionEvent e) {
	// Save All is this same prompt, so it lists only changed items and lets the user untick them.
	checkSave();
}
}

	/**
	 * Attempts to exit the application, saving any unsaved changes when allowed to do so 
	 */
	private class ExitAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 6496262943261420464L;

		@Override
		public void actionPerformed(ActionEvent ev) {
			doExit();
		}
	}

	/**
	 * Undoes the last action
	 */
	private class UndoAction extends AbstractAction implements Action {

		private static final long serialVersionUID = -4167460240567150171L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent evt) {
			undoManager.undo();
		}
	}

	/**
	 * Redoes the last action undone
	 */
	private class RedoAction extends AbstractAction implements Action {

		private static final long serialVersionUID = -7714793221124041484L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent evt) {
			undoManager.redo();
		}
	}

	/**
	 * Provides a means to manage user-side undos, their capacity 
	 * and the interface feedback on them
	 */
	private class UIUpdatingUndoManager extends UndoManager {

		private static final long serialVersionUID = -4525959504955190941L;

		private StackListModel<String> undoList, redoList;

		private UIUpdatingUndoManager() {
			// Undo history holds at most 1000 edits. undoList and redoList mirror the names of the
			// edits on each side.
			setLimit(1000);
			undoList = new StackListModel<String>();
			redoList = new StackListModel<String>();
		}

		@Override
		public void discardAllEdits() {
			// The name lists are cleared with the edits so they stay in step.
			undoList.clear();
			redoList.clear();
			super.discardAllEdits();
		}

		@Override
		public void undo() throws CannotUndoException {
			// Guarded so Undo with nothing to undo does nothing instead of throwing
			// CannotUndoException.
			if (canUndo()) {
				super.undo();
				undoList.remove();
				// After super.undo() the redo name is that of the edit just undone, so the name
				// moves to redoList.
				redoList.add(getRedoPresentationName());
				refreshUndoRedoUI();
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			if (canRedo()) {
				super.redo();
				redoList.remove();
				undoList.add(getUndoPresentationName());
				refreshUndoRedoUI();
			}
		}

		@Override
		public boolean addEdit(UndoableEdit edit) {
			boolean toReturn = super.addEdit(edit);
			refreshUndoRedoUI();
			undoList.add(getUndoPresentationName());
			// A new edit drops the redo history in UndoManager, so the mirrored redo names are
			// cleared too.
			redoList.clear();
			return toReturn;
		}

		private void refreshUndoRedoUI() {
			Action undoAction = getActionByName("Undo");
			// Tooltips show the next undo or redo name, or "Nothing to undo"/"Nothing to redo"
			// while disabled.
			undoAction.setEnabled(canUndo());
			if (canUndo()) {
				undoAction.putValue(Action.SHORT_DESCRIPTION,
						getUndoPresentationName());
			} else {
				undoAction.putValue(Action.SHORT_DESCRIPTION, "Nothing to undo");
			}

			Action redoAction = getActionByName("Redo");
			redoAction.setEnabled(canRedo());
			if (canRedo()) {
				redoAction.putValue(Action.SHORT_DESCRIPTION,
						getRedoPresentationName());
			} else {
				redoAction.putValue(Action.SHORT_DESCRIPTION, "Nothing to redo");
			}
		}
	}

	@Override
	public void showException(String message, Throwable e) {
		JOptionPane.showMessageDialog(frame, message + "\n\n" + e.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showError(String message) {
		JOptionPane.showMessageDialog(frame, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void writeProgressMessage(String message) {
		setProgressBarLabelLoading(message);
	}

	@Override
	public void rulesChanged(
			@SuppressWarnings("unused") boolean changed) {
		// does nothing
	}

	@Override
	public void variantsChanged(boolean changed) {
		getActionByName("Save Variant List").setEnabled(changed);
	}

	@Override
	public void wordsChanged(boolean changed) {
		getActionByName("Save Dictionary").setEnabled(changed);
	}

	@Override
	public void weightsChanged(boolean changed) {
		getActionByName("Save Confidence Weights").setEnabled(changed);
	}

	@Override
	public void setProgressCurrent(final int current) {
		// Posted to the event thread because progress is reported from worker threads.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(current);
			}
		});
	}

	@Override
	public void terminateProgressDisplay() {
	}

	@Override
	public void startIndeterminateProgress() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Every indeterminate or counted task locks the whole interface until
				// finishProgress re-enables it.
				progressBar.setIndeterminate(true);
				MainScreen.this.setEnabled(false);
			}
		});
	}

	@Override
	public void finishProgress() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainScreen.this.resetProgressBarLabel();
				progressBar.setIndeterminate(false);
				MainScreen.this.setEnabled(true);
			}
		});
	}

	@Override
	public void startProgress(final int max) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setMaximum(max);
				MainScreen.this.setEnabled(false);
			}
		});
	}

	/**
	 * Handles the dragging and dropping of setup information
	 */
	private class SetupFolderTransferHandler extends TransferHandler {

		private static final long serialVersionUID = -260318740428503951L;

		@Override
		public boolean canImport(TransferSupport info) {
			if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean importData(TransferSupport info) {
			if (!info.isDrop()) {
				return false;
			}

			Transferable transferable = info.getTransferable();
			List<File> files;
			try {
				files = (List<File>) transferable
						.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException ex) {
				global.showException(
						"Error occurred selecting setup folder.", ex);
				return false;
			} catch (IOException ex) {
				global.showException(
						"Error occurred selecting setup folder.", ex);
				return false;
			}

			if (files.isEmpty()) {
				return false;
			}

			File folder = files.get(0);

			// A dropped file stands for the folder that holds it. Only the first dropped item is
			// used.
			if (!folder.isDirectory()) {
				folder = folder.getParentFile();
			}

			try {
				// JComboBox.setSelectedItem always fires the box's action, so a successful drop
				// starts ChangeSetupAction and loads the dropped setup.
				setupComboBox.setSelectedItem(Setup.getListStringFromFolder(folder));
			} catch (IOException ex) {
				global.showException(
						"Error occurred selecting setup folder.", ex);
				return false;
			}

			return true;
		}
	}

	/**
	 * Action to search for a setup
	 */
	private class SetupBrowseAction extends AbstractAction implements Action {

		private static final long serialVersionUID = 29075498098392224L;

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent e) {
			int setupReturnVal = setupFC.showSaveDialog(frame);
			if (setupReturnVal == JFileChooser.APPROVE_OPTION) {
				File folder = setupFC.getSelectedFile();
				try {
					// Only folders can be picked. If the folder cannot be turned into a list
					// string, the error is shown and the selection is left unchanged.
					setupComboBox.setSelectedItem(Setup.getListStringFromFolder(folder));
				} catch (IOException ex) {
					global.showError("Error occurred selecting setup folder.");
				}
			}
		}
	}

	/**
	 * Action to allow a change to the setup, i.e. the location of the dictionary, rules, etc
	 */
	private class ChangeSetupAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 7624514418560494295L;

		private boolean performAction = true;

		public ChangeSetupAction() {}

		/**
		 * Sets the action to not be performed
		 */
		private void turnOff() {
			performAction = false;
		}

		/**
		 * Sets the action to be performed
		 */
		private void turnOn() {
			performAction = true;
		}

		@Override
		public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent e) {
			if (performAction) {
				new Thread() {
					public void run() {
						// Switched off first so that restoring the previous entry at the end, or
						// any selection made while this thread runs, does not start another setup
						// change. It is switched back on at the end.
						turnOff();
						if (checkSave()) {
							// The setup in use is kept until the new one has been read.
							Setup newSetup = new Setup();
							final String name = setupComboBox.getSelectedItem().toString();
							String setupFolderString = Setup.getFolderFromListString(name);
							if (setupFolderString == null) {
								global.showError("Error occurred loading from setup folder.");
								turnOn();
								return;
							}
							File setupFolder = new File(setupFolderString);
							try {
								newSetup.readFromFolder(setupFolder);
								// The list is rebuilt only after a successful read, so the new
								// setup appears in it.
								setupComboBox.setModel(new DefaultComboBoxModel(Setup.getPreviousSetupsList()));
							} catch (IOException ex) {
								global.showException("Error occurred loading from setup folder.", ex);
								turnOn();
								return;
							}
							setup = newSetup;

							lud.changeSetup(setup);
							confidenceWeights.changeSetup(setup);
							
							docModel.changeSetup(setup);

							for (SideBarPanel sidebar : sideBarPanels.values()) {
								sidebar.changeSetup(setup);
							}

							// The open or last loaded document is reloaded after every component
							// has switched, so it is reprocessed under the new setup.
							if (currentFile != null) {
								openFile(currentFile);
							} else if (lastLoadedFile != null) {
								openFile(lastLoadedFile);
							}
						} else {
							// When the user cancels the save prompt, the combo box is put back to
							// the setup still in use.
							setupComboBox.setSelectedItem(setup.getListString());
						}

						turnOn();
					}
				}.start();
			}
		}
	}

	/**
	 * Creates a combo box based on the data model provided
	 * 
	 * @param comboBoxModel
	 *            The {@code ComboBoxModel} for the box
	 * @return The combo box
	 */
	private JComboBox createCombo(ComboBoxModel comboBoxModel) {
		return new JComboBox(comboBoxModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMaximumSize() {
				// Capping the maximum at the preferred size keeps layouts that honour maximum size
				// from stretching the box.
				return getPreferredSize();
			}
		};
	}

	/**
	 * Asks a yes/no question and returns the answer
	 * 
	 * @param title
	 *            The title of the question
	 * @param message
	 *            The question to be asked
	 * @return The user's answer
	 */
	@Override
	public Answer askYesNoQuestion(String title, String message) {
		int option = JOptionPane.showOptionDialog(frame, message, title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		// Closing the dialog counts as No.
		switch (option) {
		case JOptionPane.YES_OPTION:
			return Answer.Yes;
		default:
			return Answer.No;
		}

	}

	/**
	 * Asks a yes/no/cancel question and returns the answer
	 * 
	 * @param title
	 *            The title of the question
	 * @param message
	 *            The question to be asked
	 * @return The user's answer
	 */
	@Override
	public Answer askYesNoCancelQuestion(String title, String message) {
		int option = JOptionPane.showOptionDialog(frame, message, title,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		// Closing the dialog counts as Cancel.
		switch (option) {
		case JOptionPane.YES_OPTION:
			return Answer.Yes;
		case JOptionPane.NO_OPTION:
			return Answer.No;
		case JOptionPane.CANCEL_OPTION:
		default:
			return Answer.Cancel;
		}
	}

	/**
	 * Presents a form asking a question of more detail than a mere yes/no/cancel decision
	 * 
	 * @param component
	 *            The form
	 * @param title
	 *            The title of the form
	 * @return The user's response to the form
	 */
	@Override
	public Answer askFormQuestion(JComponent component, String title) {
		// A plain message shows no icon. Closing the dialog counts as Cancel.
		int option = JOptionPane.showConfirmDialog(frame, component, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		switch (option) {
		case JOptionPane.OK_OPTION:
			return Answer.OK;
		case JOptionPane.CANCEL_OPTION:
		default:
			return Answer.Cancel;
		}
	}

	/**
	 * Change the setup, i.e. the location of the words file, variants, etc
	 * 
	 * @return {@code true} iff the setup is successfully changed
	 */
	@Override
	public boolean changeSetup(Setup setup) {
		// Returns false, changing nothing, when the user cancels the save prompt.
		if (checkSave()) {
			lud.changeSetup(setup);
			confidenceWeights.changeSetup(setup);

			docModel.changeSetup(setup);

			for (SideBarPanel sidebar : sideBarPanels.values()) {
				sidebar.changeSetup(setup);
			}

			if (currentFile != null) {
				openFile(currentFile);
			} else if (lastLoadedFile != null) {
				openFile(lastLoadedFile);
			}
			// setSelectedItem below fires the combo box action. Switching the action off around it
			// stops the new setup from being loaded a second time.
			changeSetupAction.turnOff();
			try {
				setupComboBox.setModel(new DefaultComboBoxModel(Setup.getPreviousSetupsList()));
			} catch (IOException e) {
				global.showException("An error occurred loading previous setup lists", e);
			}
			setupComboBox.setSelectedItem(setup.getListString());
			changeSetupAction.turnOn();
			return true;
		} else {
			return false;
		}
	}
}
