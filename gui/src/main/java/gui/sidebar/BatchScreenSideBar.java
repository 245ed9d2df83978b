/*
 * Swing side bar that gathers input files, a threshold, output formats and an output folder, then
 * runs batch processing on a background thread. Files arrive through the add-file and add-folder
 * chooser actions or by dropping them on the list. Those paths fill the shared sorted set on a
 * worker thread and then refresh the list on the event thread. Processing builds one DocumentModel
 * and handles each file in turn: it loads the file, applies ProcessAllVariantsEdit at the
 * threshold, writes the chosen outputs and appends a stats line. Output paths copy each input's
 * path relative to the inputs' common folder. Each worker reports progress through the Globals
 * singleton, opening with a start call and closing with finishProgress.
 */
package gui.sidebar;

import gui.MainScreen;
import gui.NoAction;
import gui.TBJButton;
import gui.TBJToggleButton;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;

import model.ConfidenceWeights;
import model.Globals;
import model.Setup;
import model.doc.CannotExecuteException;
import model.doc.DocumentModel;
import model.doc.InvalidInstanceChangeException;
import model.doc.ProcessAllVariantsEdit;
import model.lookup.LookUpDictionary;

public class BatchScreenSideBar extends SideBarPanel {
	private static final long serialVersionUID = -3733938112889329199L;

	/**
	 * Keyed by the labels given in the constructor; setEnabled walks every value, so an action put
	 * here is enabled and disabled with the rest of the panel.
	 */
	private final HashMap<String, Action> actions;
	private final JList fileList;
	/**
	 * The sorted set keeps inputs ordered and without duplicates, and may be changed by the worker
	 * threads while another reads it. The list only shows an array copy of it, so every change
	 * must be followed by setListData, on the event thread.
	 */
	private final ConcurrentSkipListSet<File> files;

	private final JTextField outputFolderTF;
	/**
	 * One chooser serves files, folders and the output folder, so each action sets the selection
	 * mode and multi-selection before showing it.
	 */
	private final JFileChooser fc;

	private final JSpinner thresholdSpinner;
	/**
	 * Read by the add workers on each folder: when selected, folders are walked recursively,
	 * otherwise only their direct, non-hidden files are taken.
	 */
	private final JToggleButton searchSubFoldersTB;
	private final JCheckBox xmlCheckBox;
	private final JCheckBox plainCheckBox;
	private final JCheckBox useCacheCheckBox;

	private final Globals global;
	private final ConfidenceWeights confidenceWeights;

	private final LookUpDictionary lud;

	/**
	 * Not final because changeSetup replaces it; processing reads it once, when it builds its
	 * DocumentModel.
	 */
	private Setup setup;

	private final JFrame owner;

	/**
	 * constructor
	 * 
	 * @param owner
	 *            the parent frame which has this side bar
	 * @param confidenceWeights
	 *            the weights used in calculation
	 * @param lud
	 *            the look up dictionary
	 * @param setup
	 *            the setup the user has defined
	 */
	public BatchScreenSideBar(JFrame owner, ConfidenceWeights confidenceWeights, LookUpDictionary lud, Setup setup) {
		super();
		this.owner = owner;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		this.setup = setup;
		global = Globals.getInstance();

		files = new ConcurrentSkipListSet<File>();
		// The list is built from an array snapshot of the still-empty set and is refreshed only
		// through setListData.
		fileList = new JList(files.toArray());
		fileList.setVisibleRowCount(15);
		fileList.setTransferHandler(new AddTransferHandler());
		JScrollPane fileListSP = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		actions = new HashMap<String, Action>();

		actions.put("Add Files", MainScreen.fixAction(new AddFilesAction(), "Add File(s)", "page_add", "Add file(s).",
				-1, null));
		actions.put("Add Folders", MainScreen.fixAction(new AddFoldersAction(), "Add Folder(s)", "folder_add",
				"Add folder(s).", -1, null));
		// Remove and Clear get the same list and set, so they change the set and redisplay it
		// themselves.
		actions.put("Remove Files",
				MainScreen.fixAction(new RemoveSelectedFromListAction(fileList, files), "Remove File(s)",
						"table_row_delete", "Remove selected file(s).", -1, null));
		actions.put("Clear List",
				MainScreen.fixAction(new ClearListAction(fileList, files), "Clear List", "table_delete", "Clear list.",
						-1, null));
		actions.put("Process List",
				MainScreen.fixAction(new ProcessListAction(), "Process list", null, "Process all files.", -1, null));
		actions.put("Output Browse", MainScreen.fixAction(new OutputBrowseAction(), "Browse", "folder_explore",
				"Browse for output folder.", -1, null));

		// The toggle button's selected state, not this action, decides whether subfolders are
		// searched.
		actions.put("Search Subfolders", MainScreen.fixAction(new NoAction(), "Search subfolders", "folder_find",
				"Search subfolders?", -1, null));

		JToolBar inputButtonsToolBar = new JToolBar(JToolBar.VERTICAL);
		inputButtonsToolBar.setFloatable(false);
		inputButtonsToolBar.add(new TBJButton(actions.get("Add Files")));
		inputButtonsToolBar.add(new TBJButton(actions.get("Add Folders")));
		inputButtonsToolBar.add(new TBJButton(actions.get("Remove Files")));
		inputButtonsToolBar.add(new TBJButton(actions.get("Clear List")));
		searchSubFoldersTB = new TBJToggleButton(actions.get("Search Subfolders"));
		inputButtonsToolBar.add(searchSubFoldersTB);

		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
		inputPanel.add(fileListSP, BorderLayout.CENTER);
		inputPanel.add(inputButtonsToolBar, BorderLayout.EAST);

		JPanel thresholdPanel = new JPanel(new GridBagLayout());

		JLabel thresholdLabel = new JLabel("Threshold (%):", JLabel.TRAILING);
		thresholdPanel.add(thresholdLabel);
		// Starts at 50 with bounds 0 to 99 and step 5; stepping up from 95 would give 100, which
		// is past the maximum, so the value stays at 95.
		thresholdSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 99, 5));
		thresholdLabel.setLabelFor(thresholdSpinner);
		thresholdPanel.add(thresholdSpinner);

		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.setBorder(BorderFactory.createTitledBorder("Normalisation Control"));
		controlPanel.add(thresholdPanel, BorderLayout.WEST);
		controlPanel.add(Box.createGlue(), BorderLayout.CENTER);
		useCacheCheckBox = new JCheckBox("Use normalisation cache");
		// Only pushed into the dictionary when processing starts, so changing it mid-run has no
		// effect on that run.
		useCacheCheckBox.setSelected(true);
		controlPanel.add(useCacheCheckBox, BorderLayout.SOUTH);

		JPanel outputTypePanel = new JPanel(new GridLayout(2, 1));

		// Both output types may be selected; with neither, processing still runs and writes only
		// the stats file.
		plainCheckBox = new JCheckBox("Changes Unmarked");

		xmlCheckBox = new JCheckBox("Changes Tagged");
		xmlCheckBox.setSelected(true);
		outputTypePanel.add(plainCheckBox);
		outputTypePanel.add(xmlCheckBox);

		JPanel outputFilePanel = new JPanel(new BorderLayout());

		outputFolderTF = new JTextField(15);
		TextPrompt tp = new TextPrompt("Output folder", outputFolderTF);
		tp.setShow(TextPrompt.Show.FOCUS_LOST);
		tp.changeAlpha(0.5f);
		// Dropping a file or folder here fills the field with a folder path instead of adding
		// inputs.
		outputFolderTF.setTransferHandler(new FolderTransferHandler());
		outputFilePanel.add(outputFolderTF, BorderLayout.CENTER);
		outputFilePanel.add(new TBJButton(actions.get("Output Browse")), BorderLayout.EAST);

		JPanel outputPanel = new JPanel(new BorderLayout());
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
		outputPanel.add(outputTypePanel, BorderLayout.NORTH);
		outputPanel.add(outputFilePanel, BorderLayout.SOUTH);

		fc = new JFileChooser();

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(controlPanel, BorderLayout.NORTH);
		bottomPanel.add(outputPanel, BorderLayout.CENTER);
		bottomPanel.add(new JButton(actions.get("Process List")), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(inputPanel, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	private class AddFilesAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 4326016666260935844L;

		@Override
		public void actionPerformed(ActionEvent e) {
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			// The open dialog blocks the event thread until closed; only the copying afterwards
			// moves to a worker.
			int returnVal = fc.showOpenDialog(owner);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				new Thread() {
					@Override
					public void run() {
						File[] filesSelected = fc.getSelectedFiles();
						global.startProgress(filesSelected.length);
						global.writeProgressMessage("Adding files...");
						int count = 0;
						for (File file : filesSelected) {
							// A file already in the set is ignored, but the count still advances
							// so progress reaches the total.
							files.add(file);
							global.setProgressCurrent(++count);
						}
						// Swing components must be changed on the event thread, so the refresh is
						// posted; finishProgress may run before the list has updated.
						SwingUtilities.invokeLater(() -> fileList.setListData(files.toArray()));
						global.finishProgress();
					}
				}.start();
			}
		}
	}

	private class AddFoldersAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -7212828610752565633L;

		@Override
		public void actionPerformed(ActionEvent e) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(true);
			int returnVal = fc.showOpenDialog(owner);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				new Thread() {
					@Override
					public void run() {
						// Starts indeterminate; each non-recursive folder then switches to a
						// determinate bar sized to that folder's entries.
						global.startIndeterminateProgress();
						File[] foldersSelected = fc.getSelectedFiles();
						int totalFolders = foldersSelected.length;
						int folderCount = 0;
						for (File folder : foldersSelected) {
							if (!searchSubFoldersTB.isSelected()) {
								File[] filesFromFolder = folder.listFiles();
								// listFiles gives null when the path cannot be listed, so an empty
								// array keeps the loop and progress calls working.
								if (filesFromFolder == null) {
									filesFromFolder = new File[0];
								}
								global.startProgress(filesFromFolder.length);
								// The counter shows position among chosen folders, e.g. "(2/3)"
								// for the second of three.
								global.writeProgressMessage("Adding files from " + folder.getName() + "("
										+ (++folderCount) + "/" + totalFolders + ")...");
								int fileCount = 0;
								for (File file : filesFromFolder) {
									// Only top-level regular files are taken; subfolders and
									// hidden files are skipped in this mode.
									if (!file.isDirectory() && !file.isHidden() && !files.contains(file)) {
										files.add(file);
									}
									global.setProgressCurrent(++fileCount);
								}
							} else {
								// This branch reports no per-file progress.
								walkFolder(files, folder);
							}
						}
						SwingUtilities.invokeLater(() -> fileList.setListData(files.toArray()));
						global.finishProgress();
					}
				}.start();
			}
		}
	}

	private class ProcessListAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 216582840693631371L;

		@Override
		public void actionPerformed(ActionEvent e) {
			String outputFolderString = outputFolderTF.getText();
			// Validation runs on the event thread so errors show before any thread starts or
			// folder is created.
			if (files.size() == 0) {
				global.showError("Please provide atleast one file to process.");
				return;
			}
			if (outputFolderString.equals("")) {
				global.showError("Please provide an output folder.");
				return;
			}
			File outputFolder = new File(outputFolderString);
			// Creates the folder and any parents; the result is ignored, so a failure surfaces
			// later when the stats file is created.
			outputFolder.mkdirs();
			new Thread() {
				@Override
				public void run() {
					global.startIndeterminateProgress();
					global.writeProgressMessage("Preparing to process selected files...");
					// The lock is released on both exit paths, just before finishProgress, so the
					// whole run counts as one progress session.
					global.lockFinishProgress();
					String outputFolderString = outputFolderTF.getText();
					Integer thresholdInt = (Integer) thresholdSpinner.getValue();
					Double threshold = thresholdInt.doubleValue();
					// With threshold 50 and folder "/out" this gives "/out/varded(50%) stats.txt".
					File statsFile = new File(outputFolderString + File.separator + "varded(" + thresholdInt + "%) stats.txt");
					PrintWriter statsWriter = null;
					try {
						statsFile.getParentFile().mkdirs();
						statsFile.createNewFile();
						// FileWriter without append truncates the file, so rerunning with the same
						// threshold overwrites the earlier stats.
						statsWriter = new PrintWriter(new FileWriter(statsFile));
						statsWriter.println("Threshold: " + thresholdInt.intValue() + "%");
						statsWriter.println("F-Score weight: " + confidenceWeights.getFWeight());
						statsWriter.println(DocumentModel.getStatsHeader());
					} catch (IOException ex) {
						global.showException("An error occurred creating stats file.", ex);
						global.unlockFinishProgress();
						global.finishProgress();
						return;
					}
					int totalFiles = files.size();
					int fileCounter = 0;
					// Computed once; stripping this prefix from each absolute path leaves a
					// relative path that keeps its leading separator.
					String commonFolder = getCommonFolderString();
					lud.setUseCache(useCacheCheckBox.isSelected());
					// The cache is cleared at the start of each run, so entries from an earlier
					// run are not reused.
					lud.resetCache();
					// One model is reused for every file; processNewFile loads each file into it
					// in turn.
					DocumentModel docModel = new DocumentModel(setup, confidenceWeights, lud);
					try {
						for (File file : files) {
							// With common folder "/in" and file "/in/a/b.txt" this yields
							// "/a/b.txt", so the unmarked output becomes "/out/varded(50%) -
							// Changes Unmarked/a/b.txt".
							String fileString = file.getAbsolutePath().substring(commonFolder.length());
							String fileProgress = "Processing " + fileString + " (" + (++fileCounter) + "/" + totalFiles
									+ ")";
							global.setProgressMessagePrefix(fileProgress);
							docModel.processNewFile(file, false, false);
							// The threshold is passed as a percentage double, e.g. 50.0, not a
							// fraction.
							new ProcessAllVariantsEdit(threshold, false, docModel, confidenceWeights, lud).execute();
							File newFile;
							if (plainCheckBox.isSelected()) {
								newFile = new File(outputFolderString + File.separator + "varded(" + thresholdInt
										+ "%) - Changes Unmarked" + fileString);
								// Parents are created per file because relative paths can carry
								// nested folders.
								newFile.getParentFile().mkdirs();
								newFile.createNewFile();
								docModel.saveToFile(newFile);
							}
							if (xmlCheckBox.isSelected()) {
								newFile = new File(outputFolderString + File.separator + "varded(" + thresholdInt
										+ "%) - Changes Tagged" + fileString);
								newFile.getParentFile().mkdirs();
								newFile.createNewFile();
								docModel.exportToXML(newFile);
							}
							// One tab-separated line per file, under the header written at the
							// start.
							statsWriter.println(fileString + "\t" + docModel.getStats());
						}
					} catch (IOException e) {
						global.showException("Error occurred whilst processing file.", e);
					} catch (InvalidInstanceChangeException e) {
						global.showException("Error occurred reading xml tag.", e);
					} catch (BadLocationException e) {
						global.showException("Error occurred whilst processing file.", e);
					} catch (CannotExecuteException e) {
						global.showException("Error occurred whilst processing file.", e);
					} finally {
						lud.setUseCache(false);
						global.unlockFinishProgress();
						global.finishProgress();
						statsWriter.close();
					}
				}
			}.start();
		}
	}

	private class OutputBrowseAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -4484055645720417160L;

		@Override
		public void actionPerformed(ActionEvent e) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			// A save dialog in directory mode with single selection; this runs wholly on the event
			// thread.
			int saveReturnVal = fc.showSaveDialog(owner);
			if (saveReturnVal == JFileChooser.APPROVE_OPTION) {
				outputFolderTF.setText(fc.getSelectedFile().getPath());
			}
		}
	}

	// finds the deepest folder that contains every file in the list
	private String getCommonFolderString() {
		// Starts from the parent folder of the first file, then trims one path component at a time
		// until every path starts with it plus a separator: "/in/a/x.txt" gives "/in/a", and then
		// "/in/b/y.txt" trims it to "/in". first() throws on an empty set, so callers check for
		// files first.
		String latest = files.first().getAbsolutePath();
		latest = latest.substring(0, latest.lastIndexOf(File.separator));
		for (File file : files) {
			String currentFileString = file.getAbsolutePath();
			while (!currentFileString.startsWith(latest + File.separator)) {
				latest = latest.substring(0, latest.lastIndexOf(File.separator));
			}
		}
		return latest;
	}

	@Override
	public void changeSetup(Setup setup) {
		this.setup = setup;
	}

	@Override
	public void setEnabled(boolean e) {
		// Disabling the actions also disables their buttons, including the subfolder toggle and
		// Process.
		for (Action a : actions.values()) {
			a.setEnabled(e);
		}
		fileList.setEnabled(e);
		useCacheCheckBox.setEnabled(e);
		thresholdSpinner.setEnabled(e);
		// The output field is made non-editable rather than disabled.
		outputFolderTF.setEditable(e);
		xmlCheckBox.setEnabled(e);
		plainCheckBox.setEnabled(e);
	}

	/**
	 * Depth-first walk; hidden files are skipped, but hidden folders are still descended into,
	 * since the hidden check applies only to files.
	 */
	private static void walkFolder(ConcurrentSkipListSet<File> toAddTo, File folder) {
		File[] filesFromFolder = folder.listFiles();
		// A folder that cannot be listed contributes nothing.
		if (filesFromFolder == null) {
			return;
		}
		for (File file : filesFromFolder) {
			if (!file.isDirectory()) {
				if (!file.isHidden() && !toAddTo.contains(file)) {
					toAddTo.add(file);
				}
			} else {
				walkFolder(toAddTo, file);
			}
		}

	}

	/**
	 * Accepts any drop in file-list form; dropped folders are expanded by the subfolder toggle,
	 * while dropped files are added as they are, hidden or not.
	 */
	private class AddTransferHandler extends TransferHandler {
		private static final long serialVersionUID = -3375927171804520959L;

		@Override
		public boolean canImport(TransferHandler.TransferSupport info) {
			if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport info) {
			// Only drops are accepted; pastes return false.
			if (!info.isDrop()) {
				return false;
			}

			Transferable t = info.getTransferable();
			@SuppressWarnings("unchecked")
			final List<File> filesAdded;
			try {
				filesAdded = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// An empty drop imports nothing.
			if (filesAdded.isEmpty()) {
				return false;
			}
			new Thread() {
				@Override
				public void run() {
					// A dropped folder in non-recursive mode calls startProgress again with its
					// own file count before the outer count resumes.
					global.startProgress(filesAdded.size());
					global.writeProgressMessage("Adding files...");
					int count = 0;
					for (File file : filesAdded) {
						if (file.isDirectory()) {
							if (!searchSubFoldersTB.isSelected()) {
								File[] filesFromFolder = file.listFiles();
								if (filesFromFolder == null) {
									filesFromFolder = new File[0];
								}
								global.startProgress(filesFromFolder.length);
								global.writeProgressMessage("Adding files from " + file.getName());
								int fileCount = 0;
								for (File f : filesFromFolder) {
									if (!f.isDirectory() && !f.isHidden() && !files.contains(f)) {
										files.add(f);
									}
									global.setProgressCurrent(++fileCount);
								}
							} else {
								walkFolder(files, file);
							}
						} else {
							files.add(file);
						}
						global.setProgressCurrent(++count);
					}
					SwingUtilities.invokeLater(() -> fileList.setListData(files.toArray()));
					global.finishProgress();
				}
			}.start();
			// Returns as soon as the worker starts, so the drop completes before the files are
			// added.
			return true;
		}
	}

	private class FolderTransferHandler extends TransferHandler {
		private static final long serialVersionUID = -260318740428503951L;

		@Override
		public boolean canImport(TransferHandler.TransferSupport info) {
			if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport info) {
			if (!info.isDrop()) {
				return false;
			}

			Transferable t = info.getTransferable();
			// This local list shadows the input set; the input set is never touched here.
			@SuppressWarnings("unchecked")
			List<File> files;
			try {
				files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (UnsupportedFlavorException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error occurred selecting output folder.\n\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (files.isEmpty()) {
				return false;
			}
			// Only the first dropped item is used; a file stands for its parent folder, so
			// dropping "/data/in.txt" sets "/data".
			File folder = files.get(0);
			if (!folder.isDirectory()) {
				folder = folder.getParentFile();
			}
			outputFolderTF.setText(folder.getAbsolutePath());
			return true;
		}
	}
}
