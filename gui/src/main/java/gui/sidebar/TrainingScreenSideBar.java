package gui.sidebar;

import gui.MainScreen;
import gui.TBJButton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;

import model.ConfidenceWeights;
import model.Globals;
import model.Setup;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.lookup.LookUpDictionary;

/**
 * Sidebar for training: it collects texts whose normalisations are already tagged in XML and
 * reads them on a background thread, so that their normalised tags teach the confidence weights
 * and, if asked, their replacements join the dictionary.
 */
public class TrainingScreenSideBar extends SideBarPanel {
	private static final long serialVersionUID = 2795512493327385624L;

	private final HashMap<String, Action> actions;
	private final JList<Object> fileList;
	/**
	 * The sorted set keeps the texts ordered and without duplicates. The list only shows an array
	 * copy of it, so every change must be followed by setListData.
	 */
	private final TreeSet<File> files;

	private final JFileChooser fc;

	private final JCheckBox addToDictionaryCheckBox;

	private final Globals global;
	private final ConfidenceWeights confidenceWeights;

	private final LookUpDictionary lud;

	private Setup setup;

	private final JFrame owner;

	/**
	 * constructor
	 * 
	 * @param owner
	 *            the parent frame which has this side bar
	 * @param confidenceWeights
	 *            the weights which are trained
	 * @param lud
	 *            the look up dictionary
	 * @param setup
	 *            the setup the user has defined
	 */
	public TrainingScreenSideBar(JFrame owner, ConfidenceWeights confidenceWeights, LookUpDictionary lud, Setup setup) {
		super();
		this.owner = owner;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		this.setup = setup;
		global = Globals.getInstance();

		files = new TreeSet<File>();
		// The list is built from an array snapshot and does not follow later changes to the set.
		fileList = new JList<Object>(files.toArray());
		fileList.setVisibleRowCount(15);
		JScrollPane fileListSP = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		actions = new HashMap<String, Action>();

		actions.put("Add Files", MainScreen.fixAction(new AddFilesAction(), "Add File(s)", "page_add",
				"Add XML tagged file(s) to train from.", -1, null));
		actions.put("Remove Files",
				MainScreen.fixAction(new RemoveSelectedFromListAction(fileList, files), "Remove File(s)",
						"table_row_delete", "Remove selected file(s).", -1, null));
		actions.put("Clear List",
				MainScreen.fixAction(new ClearListAction(fileList, files), "Clear List", "table_delete", "Clear list.",
						-1, null));
		actions.put("Train", MainScreen.fixAction(new TrainAction(), "Train", null,
				"Train the confidence weights from all files.", -1, null));

		JToolBar inputButtonsToolBar = new JToolBar(JToolBar.VERTICAL);
		inputButtonsToolBar.setFloatable(false);
		inputButtonsToolBar.add(new TBJButton(actions.get("Add Files")));
		inputButtonsToolBar.add(new TBJButton(actions.get("Remove Files")));
		inputButtonsToolBar.add(new TBJButton(actions.get("Clear List")));

		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.setBorder(BorderFactory.createTitledBorder("XML Tagged Texts"));
		inputPanel.add(fileListSP, BorderLayout.CENTER);
		inputPanel.add(inputButtonsToolBar, BorderLayout.EAST);

		addToDictionaryCheckBox = new JCheckBox("Add replacements to the dictionary");
		addToDictionaryCheckBox.setToolTipText("Replacements from the tags which are not in the dictionary are added to it.");

		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.setBorder(BorderFactory.createTitledBorder("Training Control"));
		controlPanel.add(addToDictionaryCheckBox, BorderLayout.CENTER);

		fc = new JFileChooser();

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(controlPanel, BorderLayout.CENTER);
		bottomPanel.add(new JButton(actions.get("Train")), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(inputPanel, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	private class AddFilesAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -4904361470306573617L;

		@Override
		public void actionPerformed(ActionEvent e) {
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			int returnVal = fc.showOpenDialog(owner);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Only the chosen files are added, so this stays on the event thread.
				for (File file : fc.getSelectedFiles()) {
					files.add(file);
				}
				fileList.setListData(files.toArray());
			}
		}
	}

	private class TrainAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -2153940251467346211L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Checked before the thread starts, so no progress is shown for an invalid request.
			if (files.size() == 0) {
				global.showError("Please provide at least one file to train from.");
				return;
			}
			// The thread works on copies, so later changes to the list or the check box do not
			// affect a run that has started.
			final List<File> toTrain = new ArrayList<File>(files);
			final boolean addToDictionary = addToDictionaryCheckBox.isSelected();
			final Setup trainSetup = setup;
			new Thread() {
				@Override
				public void run() {
					global.startIndeterminateProgress();
					global.writeProgressMessage("Preparing to train from selected files...");
					// Paired with unlockFinishProgress in the finally block, so the progress of
					// each file does not end the progress of the whole run.
					global.lockFinishProgress();
					int totalFiles = toTrain.size();
					int fileCounter = 0;
					try {
						for (File file : toTrain) {
							global.setProgressMessagePrefix("Training from " + file.getName() + " ("
									+ (++fileCounter) + "/" + totalFiles + ")");
							// Each text is read into a model of its own, apart from the open
							// document. Reading with trainFromXML set is what teaches the weights.
							DocumentModel docModel = new DocumentModel(trainSetup, confidenceWeights, lud);
							docModel.processNewFile(file, true, addToDictionary);
						}
					} catch (InvalidInstanceChangeException ex) {
						global.showException("Error occurred reading xml tag.", ex);
					} catch (BadLocationException ex) {
						global.showException("Error occurred whilst training from file.", ex);
					} finally {
						global.unlockFinishProgress();
						global.finishProgress();
					}
				}
			}.start();
		}
	}

	@Override
	public void changeSetup(Setup setup) {
		this.setup = setup;
	}

	/**
	 * Disables every action, including Train, plus the inputs.
	 */
	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		for (Action a : actions.values()) {
			a.setEnabled(e);
		}
		fileList.setEnabled(e);
		addToDictionaryCheckBox.setEnabled(e);
	}
}
