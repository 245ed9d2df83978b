package gui.sidebar;

import gui.DocumentView;
import gui.MainScreen;
import gui.QuestionAsker;
import gui.TBJButton;
import gui.ThreadedProcessEditHolder;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.UndoableEditSupport;

import model.ConfidenceWeights;
import model.Setup;
import model.doc.DocumentModel;
import model.doc.HolderChangeListener;
import model.doc.Instance;
import model.doc.InstanceHolder;
import model.doc.ProcessAllVariantsEdit;
import model.doc.WordHolder;
import model.lookup.LookUpDictionary;

/**
 * Sidebar for the open text: it lists the words of each type (variants, normalised and
 * non-variants), steps through their instances in the document view, and normalises every
 * variant scoring at least a threshold.
 */
public class DocumentSideBar extends SideBarPanel implements DocumentView.DocumentViewChangeListener,
		HolderChangeListener {
	private static final long serialVersionUID = -6109867437870466582L;

	private final HashMap<String, Action> actions;

	/** Chooses the list shown, one item for each of WordHolder.types, in the same order. */
	private final JComboBox<String> listComboBox;
	/** One list of holders for each of WordHolder.types, keyed by type. */
	private final TreeMap<Integer, JList<Object>> lists;
	/** The scrolled lists, keyed by type. */
	private final CardPanel<JScrollPane> cards;

	/** The number of words and of tokens in the list shown. */
	private final JLabel countLabel;

	private final JSpinner thresholdSpinner;

	private final DocumentModel docModel;
	private final ConfidenceWeights confidenceWeights;
	private final LookUpDictionary lud;
	private final UndoableEditSupport undoSupport;
	private final DocumentView documentView;

	/** The type of the list shown. Only used on the event thread. */
	private int shownType;
	/**
	 * Set while the side bar changes its own controls, so that their listeners do not call the
	 * document view back. Only used on the event thread.
	 */
	private boolean adjusting = false;
	/** Set between suppressChanges and unSuppressChanges, while a text is loaded. */
	private volatile boolean suppressed = false;
	/** The types whose lists wait to be redrawn. Also the lock for redrawQueued. */
	private final TreeSet<Integer> dirtyTypes;
	/** Whether a redraw is already queued on the event thread. */
	private boolean redrawQueued = false;

	/**
	 * constructor
	 * 
	 * @param docModel
	 *            the model of the open text
	 * @param confidenceWeights
	 *            the weights used in calculation
	 * @param lud
	 *            the look up dictionary
	 * @param undoSupport
	 *            where the edits made here are posted
	 * @param documentView
	 *            the view of the open text, which this side bar follows and steers
	 * @param questionAsker
	 *            asks the user questions
	 */
	public DocumentSideBar(DocumentModel docModel, ConfidenceWeights confidenceWeights, LookUpDictionary lud,
			UndoableEditSupport undoSupport, DocumentView documentView, QuestionAsker questionAsker) {
		super();
		this.docModel = docModel;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		this.undoSupport = undoSupport;
		this.documentView = documentView;
		dirtyTypes = new TreeSet<Integer>();
		shownType = documentView.getListSelected();

		actions = new HashMap<String, Action>();
		actions.put("Previous", MainScreen.fixAction(new PreviousAction(), "Previous", "resultset_previous",
				"Select the previous instance.", -1, null));
		actions.put("Next", MainScreen.fixAction(new NextAction(), "Next", "resultset_next",
				"Select the next instance.", -1, null));
		actions.put("Auto Normalise", MainScreen.fixAction(new AutoNormaliseAction(), "Auto normalise", null,
				"Normalise every variant whose best replacement scores at least the threshold.", -1, null));

		String[] typeStrings = new String[WordHolder.types.length];
		for (int i = 0; i < WordHolder.types.length; i++) {
			typeStrings[i] = WordHolder.getTypeString(WordHolder.types[i]);
		}
		listComboBox = new JComboBox<String>(typeStrings);
		listComboBox.setName("List");
		listComboBox.setEditable(false);
		// Selected before the listener is added, so this does not change the view's list.
		listComboBox.setSelectedIndex(indexOfType(shownType));
		listComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!adjusting) {
					int index = listComboBox.getSelectedIndex();
					if (index >= 0) {
						int type = WordHolder.types[index];
						showList(type);
						// The view tells its listeners, so currentListChanged follows.
						if (documentView.getListSelected() != type) {
							documentView.changeList(type);
						}
					}
				}
			}
		});

		lists = new TreeMap<Integer, JList<Object>>();
		cards = new CardPanel<JScrollPane>();
		for (int type : WordHolder.types) {
			final JList<Object> list = new JList<Object>();
			list.setName(WordHolder.getTypeString(type));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(15);
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting() && !adjusting) {
						holderChosen(list);
					}
				}
			});
			lists.put(type, list);
			cards.add(new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), type);
		}
		cards.show(shownType);

		JPanel listChoicePanel = new JPanel(new BorderLayout());
		JLabel listLabel = new JLabel("Show: ", JLabel.TRAILING);
		listLabel.setLabelFor(listComboBox);
		listChoicePanel.add(listLabel, BorderLayout.WEST);
		listChoicePanel.add(listComboBox, BorderLayout.CENTER);

		JToolBar navigationToolBar = new JToolBar(JToolBar.HORIZONTAL);
		navigationToolBar.setFloatable(false);
		navigationToolBar.add(new TBJButton(actions.get("Previous")));
		navigationToolBar.add(new TBJButton(actions.get("Next")));

		countLabel = new JLabel(" ");

		JPanel navigationPanel = new JPanel(new BorderLayout());
		navigationPanel.add(navigationToolBar, BorderLayout.WEST);
		navigationPanel.add(countLabel, BorderLayout.CENTER);

		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setBorder(BorderFactory.createTitledBorder("Words"));
		listPanel.add(listChoicePanel, BorderLayout.NORTH);
		listPanel.add(cards.getPanel(), BorderLayout.CENTER);
		listPanel.add(navigationPanel, BorderLayout.SOUTH);

		JPanel thresholdPanel = new JPanel(new GridBagLayout());
		JLabel thresholdLabel = new JLabel("Threshold (%):", JLabel.TRAILING);
		thresholdPanel.add(thresholdLabel);
		// As in the Batch tab: starts at 50, ranges from 0 to 99 and steps by 5, read as a
		// percentage.
		thresholdSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 99, 5));
		thresholdLabel.setLabelFor(thresholdSpinner);
		thresholdPanel.add(thresholdSpinner);

		JPanel autoPanel = new JPanel(new BorderLayout());
		autoPanel.setBorder(BorderFactory.createTitledBorder("Auto Normalisation"));
		autoPanel.add(thresholdPanel, BorderLayout.WEST);
		autoPanel.add(new JButton(actions.get("Auto Normalise")), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(listPanel, BorderLayout.CENTER);
		add(autoPanel, BorderLayout.SOUTH);

		docModel.addChangeListener(this);
		documentView.addChangeListener(this);
		for (int type : WordHolder.types) {
			redrawList(type);
		}
		updateLabels();
	}

	/**
	 * The index of a type in WordHolder.types, and so in the combo box, or -1.
	 */
	private static int indexOfType(int type) {
		for (int i = 0; i < WordHolder.types.length; i++) {
			if (WordHolder.types[i] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs at once on the event thread, or later on it from any other thread.
	 */
	private static void onEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Shows the list of a type, without telling the document view.
	 */
	private void showList(int type) {
		if (lists.containsKey(type)) {
			shownType = type;
			cards.show(type);
			updateLabels();
		}
	}

	/**
	 * The user chose a holder, or none, in a list.
	 */
	@SuppressWarnings("unchecked")
	private void holderChosen(JList<Object> list) {
		InstanceHolder<? extends Instance> holder = (InstanceHolder<? extends Instance>) list.getSelectedValue();
		if (holder != documentView.getSelectedHolder()) {
			documentView.changeSelectedType(holder);
		}
	}

	/**
	 * Selects the holder in the list holding it and clears the others, without telling the
	 * document view.
	 */
	private void selectHolder(InstanceHolder<? extends Instance> holder) {
		boolean wasAdjusting = adjusting;
		adjusting = true;
		try {
			for (int type : lists.keySet()) {
				// A holder not in a list clears that list's selection.
				lists.get(type).setSelectedValue(holder, type == shownType);
			}
		} finally {
			adjusting = wasAdjusting;
		}
	}

	/**
	 * Marks a list to be redrawn on the event thread. Events come in bursts, often from worker
	 * threads, so at most one redraw is queued at a time.
	 */
	private void queueRedraw(int type) {
		synchronized (dirtyTypes) {
			dirtyTypes.add(type);
			if (redrawQueued) {
				return;
			}
			redrawQueued = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				redrawQueuedLists();
			}
		});
	}

	private void queueRedrawAll() {
		for (int type : WordHolder.types) {
			queueRedraw(type);
		}
	}

	/**
	 * Redraws the lists marked by queueRedraw. Runs on the event thread.
	 */
	private void redrawQueuedLists() {
		Integer[] types;
		synchronized (dirtyTypes) {
			types = dirtyTypes.toArray(new Integer[dirtyTypes.size()]);
			dirtyTypes.clear();
			redrawQueued = false;
		}
		// While a text loads nothing is drawn; unSuppressChanges queues every list again.
		if (suppressed) {
			return;
		}
		for (int type : types) {
			redrawList(type);
		}
		updateLabels();
	}

	/**
	 * Fills a list from the model's holders of its type, keeping the view's selected holder
	 * selected. Runs on the event thread.
	 */
	private void redrawList(int type) {
		JList<Object> list = lists.get(type);
		if (list == null) {
			return;
		}
		Object[] holders;
		try {
			holders = docModel.getHolderList(type).toArray();
		} catch (ConcurrentModificationException ex) {
			// A worker thread is changing the list; try again once this redraw is done.
			queueRedraw(type);
			return;
		}
		boolean wasAdjusting = adjusting;
		adjusting = true;
		try {
			list.setListData(holders);
			InstanceHolder<? extends Instance> selected = documentView.getSelectedHolder();
			if (selected != null) {
				list.setSelectedValue(selected, type == shownType);
			}
		} finally {
			adjusting = wasAdjusting;
		}
	}

	/**
	 * Shows the counts of the list shown. Runs on the event thread.
	 */
	private void updateLabels() {
		if (suppressed) {
			return;
		}
		int holderCount = lists.get(shownType).getModel().getSize();
		countLabel.setText("Types: " + holderCount + ", Tokens: " + docModel.getTokenCount(shownType));
	}

	/**
	 * Selects the next (or previous) instance: within the view's selected holder if there is
	 * one, otherwise within all instances of the list shown. Both wrap around.
	 */
	private void step(boolean forward) {
		Instance current = documentView.getSelectedInstance();
		InstanceHolder<? extends Instance> holder = documentView.getSelectedHolder();
		Instance next;
		if (holder != null && !holder.isEmpty()) {
			// With no current instance these give the holder's first or last instance.
			next = forward ? holder.nextInstance(current) : holder.previousInstance(current);
		} else if (current == null) {
			next = forward ? docModel.getFirstInstance(shownType) : docModel.getLastInstance(shownType);
		} else {
			next = forward ? docModel.getNextInstance(shownType, current) : docModel.getPreviousInstance(
					shownType, current);
		}
		if (next != null) {
			documentView.changeSelectedInstance(next);
		}
	}

	private class NextAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 3148216962402458173L;

		@Override
		public void actionPerformed(ActionEvent e) {
			step(true);
		}
	}

	private class PreviousAction extends AbstractAction implements Action {
		private static final long serialVersionUID = -8003367791826290424L;

		@Override
		public void actionPerformed(ActionEvent e) {
			step(false);
		}
	}

	private class AutoNormaliseAction extends AbstractAction implements Action {
		private static final long serialVersionUID = 5437705914208136327L;

		@Override
		public void actionPerformed(ActionEvent e) {
			Integer thresholdInt = (Integer) thresholdSpinner.getValue();
			Double threshold = thresholdInt.doubleValue();
			// The edit runs on a worker thread with its own progress; the automatic normalisations
			// teach the confidence weights.
			ThreadedProcessEditHolder edit = new ThreadedProcessEditHolder(new ProcessAllVariantsEdit(threshold,
					true, docModel, confidenceWeights, lud));
			edit.execute();
			undoSupport.postEdit(edit);
		}
	}

	/**
	 * The lists are redrawn, since a new setup changes the dictionary; MainScreen reads the text
	 * again itself.
	 */
	@Override
	public void changeSetup(Setup setup) {
		queueRedrawAll();
	}

	/**
	 * Disables every action plus the lists, the list choice and the threshold.
	 */
	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		for (Action a : actions.values()) {
			a.setEnabled(e);
		}
		listComboBox.setEnabled(e);
		for (JList<Object> list : lists.values()) {
			list.setEnabled(e);
		}
		thresholdSpinner.setEnabled(e);
	}

	// DocumentViewChangeListener method implementations. The view may call these from worker
	// threads, e.g. when a file is opened, so the work is moved to the event thread.
	@Override
	public void selectedInstanceChanged(Instance newInstance) {
	}

	@Override
	public void selectedTypeChanged(final InstanceHolder<? extends Instance> newSelection) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				selectHolder(newSelection);
			}
		});
	}

	@Override
	public void currentListChanged(final int whichList) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				int index = indexOfType(whichList);
				if (index >= 0) {
					boolean wasAdjusting = adjusting;
					adjusting = true;
					try {
						listComboBox.setSelectedIndex(index);
						showList(whichList);
					} finally {
						adjusting = wasAdjusting;
					}
				}
			}
		});
	}

	@Override
	public void textCleared() {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				selectHolder(null);
				// The model may have been cleared without any holder events, e.g. by New.
				queueRedrawAll();
			}
		});
	}

	// DocumentViewChangeListener method implementations END

	// HolderChangeListener method implementations. Every change to a holder ends with
	// listChanged, so only that one redraws.
	@Override
	public void listChanged(InstanceHolder<? extends Instance> holderChanged, int type) {
		if (!suppressed) {
			queueRedraw(type);
		}
	}

	@Override
	public void instanceAboutToChange(Instance changing, int type) {
	}

	@Override
	public void instanceChanged(Instance instance, int type) {
	}

	@Override
	public void holderEmptied(InstanceHolder<? extends Instance> emptied, Instance lastRemoved, int type) {
	}

	@Override
	public void holderFilled(InstanceHolder<? extends Instance> filled, Instance lastAdded, int type) {
	}

	@Override
	public void suppressChanges() {
		suppressed = true;
	}

	@Override
	public void unSuppressChanges() {
		suppressed = false;
		queueRedrawAll();
	}

	// HolderChangeListener method implementations END
}
