/*
 * Holds a Swing styled document together with indexed lists of the regions found in it: word
 * instances, joins, ignored spans, foreign-language spans and decoded entities. Loading a file or
 * text runs a fixed pipeline of stages. Ignore patterns come first, then the XML tags named in the
 * setup are stripped and their contents recorded, then entities are decoded, and last the
 * remaining words are read against the dictionary; each stage skips what earlier ones claimed.
 * Each distinct spelling shares one WordHolder, whose events are relayed to per-type and all-type
 * listeners. Inner undoable edits change foreign markup, joins and the user dictionary, and saving
 * reverts entities and inserts tags, writes, then parses them back.
 */
package model.doc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.CharsetToolkit;
import model.ConfidenceWeights;
import model.Globals;
import model.IgnoreCaseComparator;
import model.MethodScores;
import model.MethodScoresUpdate;
import model.Setup;
import model.SuggestedReplacement;
import model.lookup.LookUpDictionary;
import model.lookup.Word;

import vardwrapper.NormalisationStats;

/**
 * Besides holding the model, the class is the callback target for its own parts: it relays holder
 * events as a HolderChangeListener, does text edits for entities and joins as a
 * TextReplacementHandler, and notes changes to its element lists as a ListChangeListener.
 */
public class DocumentModel
	implements HolderChangeListener, TextReplacementHandler,
	DocumentElementList.ListChangeListener {
	
	/**
	 * Matches exactly one opening or closing tag and captures its name in group 1, ending the name
	 * at the first space or '>'; for example "<foo a=1>" and "</foo>" both give "foo". ignoreText
	 * uses it to tell whether an ignore match is a lone tag.
	 */
	private static final Pattern XML_TAG_PATTERN = 
		Pattern.compile("</?([^> ]+)(?: [^>]*)?>");
	/**
	 * Encoding used to read and write files. clear and changeSetup set it from the setup, using
	 * the platform default when the setup says "detect"; readFile replaces that default with a
	 * guess made from the file.
	 */
	private Charset charset;

	/**
	 * One WordHolder per distinct spelling, kept unique by getReferenceTo; the statistics methods
	 * count over it.
	 */
	private final TreeSet<WordHolder> words;
	/**
	 * For each holder type, the holders that currently hold at least one instance of that type, in
	 * alphabetical order. The anonymous listener registered in the constructor adds a holder on
	 * holderFilled and removes it on holderEmptied.
	 */
	private final TreeMap<Integer, TreeSet<InstanceHolder<? extends Instance>>>
		holderLists = new TreeMap<>();
	/**
	 * Listeners for a single holder type; every relay calls these before the all-types listeners
	 * below.
	 */
	private final TreeMap<Integer, ArrayList<HolderChangeListener>>
		changeListeners = new TreeMap<>();
	private final List<HolderChangeListener>
		allTypesChangeListeners = new ArrayList<>();

	/**
	 * Told when a foreign span of a not-processed language has its contents hidden, and again when
	 * they are shown.
	 */
	private final List<ForeignTextListener> foreignTextListeners;
	private final List<IgnorableTextListener> ignorableTextListeners;

	private StyledDocument doc;

	private Setup setup;
	private final ConfidenceWeights confidenceWeights;
	private final LookUpDictionary lud;
	private String[] shortCounts = new String[5];
	private static Globals global;
	/**
	 * Set by listChanged when the instance, join or foreign lists change, and cleared by clear, by
	 * loading a file, by saving and by exporting, whose own list changes would otherwise leave it
	 * set.
	 */
	private boolean documentChanged;

	// DocList variables
	private final InstanceList instances;
	private final DocumentElementList<JoinInstance> allJoins;
	private final DocumentElementList<IgnorableText> ignored;
	private final DocumentElementList<ForeignText> allForeign;
	private final DocumentElementList<Entity> entities;

	/**
	 * All five element lists, so that insertText and replaceText can look through each one for
	 * elements touching the offsets they change.
	 */
	private final Collection<DocumentElementList<? extends DocumentElement>>
		elementLists;
	
	/**
	 * Every language known to the document, compared without regard to case so "Latin" and "latin"
	 * count once; reset to the setup's languages by clear and changeSetup and extended by
	 * addForeign.
	 */
	private final SortedSet<String> foreignLanguages;
	
	/**
	 * Fields and lists are built before any listener is registered, and clear runs last because it
	 * reads the setup and empties the lists and holder sets made here.
	 */
	public DocumentModel(Setup setup, ConfidenceWeights confidenceWeights, LookUpDictionary lud) {

		global = Globals.getInstance();
		this.setup = setup;
		this.confidenceWeights = confidenceWeights;
		this.lud = lud;
		words = new TreeSet<>();

		instances = new InstanceList();
		allJoins = new DocumentElementList<>();
		allForeign = new DocumentElementList<>();
		ignored = new DocumentElementList<>();
		entities = new DocumentElementList<>();

		// DocList file change listeners
		instances.addChangeListener(this);
		allJoins.addChangeListener(this);
		allForeign.addChangeListener(this);

		// so all lists can be accessed all at once
		elementLists = new ArrayList<>();
		elementLists.add(instances);
		elementLists.add(allJoins);
		elementLists.add(ignored);
		elementLists.add(allForeign);
		elementLists.add(entities);

		foreignTextListeners = new ArrayList<>();
		ignorableTextListeners = new ArrayList<>();

		foreignLanguages = new TreeSet<>(new IgnoreCaseComparator());
		// set up holderlists
		for (int type : WordHolder.types) {
			holderLists.put(type, new TreeSet<InstanceHolder<? extends Instance>>(
							new InstanceHolder.AlphaComparator()));
			changeListeners.put(type, new ArrayList<HolderChangeListener>());
		}
		// Keeps the instance index and holderLists in step with holder events. An instance is
		// taken out of the index under its current start on instanceAboutToChange and put back
		// under its start on instanceChanged, so senders must fire the two in that order around
		// any move.
		addChangeListener(new HolderChangeListener(){
			public void listChanged(InstanceHolder<? extends Instance> holder, int type) {}
			public void instanceAboutToChange(Instance instance, int type) {
				instances.remove(instance.getStart());
			}
			public void instanceChanged(Instance instance, int type) {
				instances.put(instance.getStart(), instance);
			}
			public void holderEmptied(InstanceHolder<? extends Instance> holder, 
				Instance i, int type) {
				holderLists.get(type).remove(holder);
			}
			public void holderFilled(InstanceHolder<? extends Instance> holder,
				Instance i, int type) {
				holderLists.get(type).add(holder);
			}
			public void suppressChanges() {}
			public void unSuppressChanges() {}
		});
		
		// confidenceWeights hears only events of type 102, the type JoinEdit refuses to join.
		addChangeListener(confidenceWeights, 102);

		clear();
	}
	
	public void addChangeListener(HolderChangeListener hcl){
		allTypesChangeListeners.add(hcl);
	}
	
	/**
	 * Creates the list for a type that has none yet, so a listener can be registered for a type
	 * outside WordHolder.types; such a type still gets no holder set in holderLists.
	 */
	public void addChangeListener(HolderChangeListener hcl, int type){
		ArrayList<HolderChangeListener> hcls = changeListeners.get(type);
		if (hcls == null){
			hcls = new ArrayList<>();
			changeListeners.put(type, hcls);
		}
		hcls.add(hcl);
	}
	
	public StyledDocument getDoc(){
		return doc;
	}
	
	private int getDocLength(){
		return doc.getLength();
	}

	/**
	 * Returns the live set, not a copy, or null for a type outside WordHolder.types.
	 */
	public TreeSet<InstanceHolder<? extends Instance>> getHolderList(int type) {
		return holderLists.get(type);
	}

	/**
	 * Reads in the text of a file, finds the variants,
	 * evaluates them all so is ready to normalise.
	 *
	 * @param file Text file to read
	 * @param trainFromXML whether normalised xml tags update the confidence weights
	 * @param addXMLRepsToDictionary whether replacements from xml tags are added to the dictionary
	 * @throws BadLocationException
	 */
	public void processNewFile(File file, boolean trainFromXML, 
		boolean addXMLRepsToDictionary
		) 
		throws BadLocationException, InvalidInstanceChangeException {

		// Each stage below calls finishProgress in its own finally; those calls fall between this
		// lock and the unlock in the finally below, which then calls finishProgress once itself.
		global.lockFinishProgress();
		try {
			// clear gives a fresh empty document and readFile replaces it with the file's text
			// plus a leading newline; if reading fails the error is shown and the stages run over
			// the empty document, each doing nothing.
			this.clear();
			this.readFile(file);

			// The order matters: ignored spans are found first so tag and word parsing skip them,
			// tags are stripped next so their contents become instances, entities are decoded
			// after that, and words are read last so offsets already holding an instance are
			// passed over.
			ignoreText(this.getStartOfDoc(), this.getEndOfDoc());
			parseXMLTags(this.getStartOfDoc(), this.getEndOfDoc(), 
				trainFromXML, addXMLRepsToDictionary);
			parseSpecialEntities(this.getStartOfDoc(), this.getEndOfDoc());
			this.newReadWords(this.getStartOfDoc(), this.getEndOfDoc());

			// Reset because the list puts made while loading fire listChanged.
			documentChanged = false;
		} finally{
			global.unlockFinishProgress();
			global.finishProgress();
		}
	}

	/**
	 * Appends the text after a separator and runs the same stages over only the appended part,
	 * leaving earlier instances as they are. XML tags in it are read with training and dictionary
	 * additions both off.
	 */
	public void processNewText(String text, AttributeSet atts) 
		throws BadLocationException, InvalidInstanceChangeException {
		global.lockFinishProgress();
		try {
			// The offset where the appended text begins; if insertion fails it is the document
			// end, so every stage sees an empty span.
			int start = insertText(text, atts);
			ignoreText(start, getEndOfDoc());
			parseXMLTags(start, getEndOfDoc(), false, false);
			parseSpecialEntities(start, getEndOfDoc());
			this.newReadWords(start, this.getEndOfDoc());
			
		} finally{
			global.unlockFinishProgress();
			global.finishProgress();
		}
	}

	/**
	 * Reruns the stages over text already in the document; offsets already holding ignored text,
	 * entities or instances are skipped, so only what is missing there is added.
	 */
	public void processSpan(int start, int end)
		throws BadLocationException, InvalidInstanceChangeException {
		
		global.lockFinishProgress();
		try {
			ignoreText(start, end);
			parseXMLTags(start, end, false, false);
			parseSpecialEntities(start, end);
			this.newReadWords(start, end);
		} finally{
			global.unlockFinishProgress();
			global.finishProgress();
		}
	}

	/**
	 * Replaces the document with an empty one, so Positions taken from the old one no longer refer
	 * to this document, and empties every word, element and holder collection.
	 */
	public void clear() {
		doc = new DefaultStyledDocument();

		words.clear();
		instances.clear();
		entities.clear();
		ignored.clear();
		allForeign.clear();
		allJoins.clear();
		
		setForeignLanguages(setup.getLanguages());
		
		for (TreeSet<InstanceHolder<? extends Instance>> ts : holderLists.values()){
			ts.clear();
		}
		
		// With "detect" the charset stays the platform default until readFile guesses one for a
		// file.
		if (setup.getEncoding().equals("detect")){
			charset = Charset.defaultCharset();
		} else {
			charset = Charset.forName(setup.getEncoding());
		}

		documentChanged = false;
	}

	/**
	 * Returns the single holder for a spelling. TreeSet.add refuses a holder equal to one present,
	 * and floor then returns that present holder, as it is the greatest element not above the new
	 * one. Only a newly added holder gets a dictionary lookup; the second "the" in a text reuses
	 * the first one's holder and its lookup.
	 */
	private WordHolder getReferenceTo(String word) {
		WordHolder newWH = new WordHolder(word, this);
		if (!words.add(newWH)) {
			return words.floor(newWH);
		} else {
			newWH.setDictionaryRef(lud.checkWords(word));
			return newWH;
		}
	}
	
	public SortedSet<String> getForeignLanguages(){
		return foreignLanguages;
	}
	
	/**
	 * Empties the set first, so languages missing from the given collection are dropped.
	 */
	private void setForeignLanguages(Collection<String> langs){
		foreignLanguages.clear();		
		for (String lang : langs){
			foreignLanguages.add(lang);
		}
	}
	
	private void addForeignLanguage(String lang){
		foreignLanguages.add(lang);
	}
	
	/**
	 * Indexes the span by its start and records its language; a language the setup does not
	 * process has its contents hidden at once.
	 */
	private void addForeign(ForeignText foreignText) {
		allForeign.put(foreignText.getStart(), foreignText);
		addForeignLanguage(foreignText.getLanguage());
		if (!setup.isLanguageToProcess(foreignText.getLanguage())){
			displayForeignAsNotAllowedLanguage(foreignText);
		}
	}

	/**
	 * Shows the contents again whatever the language; for a span never hidden this just reruns the
	 * stages over it.
	 */
	private void removeForeign(ForeignText foreignText)
		throws BadLocationException, InvalidInstanceChangeException {
		allForeign.remove(foreignText.getStart());
		removeForeignDisplayAsNotAllowedLanguage(foreignText);
	}
	
	/**
	 * Takes the span's instances and joins out, keeping them on the foreign text for restoring,
	 * and drops its ignored spans without keeping them, because processSpan finds those again when
	 * the span is shown.
	 */
	private void displayForeignAsNotAllowedLanguage(ForeignText foreignText){
		Collection<Instance> instancesHidden = 
			removeInstances(
				foreignText.getStart(), 
				foreignText.getEnd(),
				false
			);
		Collection<JoinInstance> joinInstancesHidden =
			removeJoins(
				foreignText.getStart(),
				foreignText.getEnd(),
				false
			);
		removeIgnored(
			foreignText.getStart(),
			foreignText.getEnd()
		);
		foreignText.setHiddenInstances(instancesHidden, joinInstancesHidden);
		for (ForeignTextListener ftl : foreignTextListeners){
			ftl.showAsForeign(foreignText);
		}
	}
	
	/**
	 * Listeners are told first, then hidden instances and joins go back, then processSpan rebuilds
	 * ignored spans and reads words that were not instances before. For that last step the span
	 * must be gone from allForeign, as removeForeign arranges, or have a processed language, as
	 * doChange arranges; otherwise isForeignAndNotAllowedLanguage makes every stage skip it.
	 */
	private void removeForeignDisplayAsNotAllowedLanguage(ForeignText foreignText)
		throws BadLocationException, InvalidInstanceChangeException {
		for (ForeignTextListener ftl : foreignTextListeners){
			ftl.ignoreThatForeign(foreignText);
		}
		if (foreignText.getInstancesHidden() != null){
			restoreInstances(foreignText.getInstancesHidden());
		}
		if (foreignText.getJoinInstancesHidden() != null){
			restoreJoins(foreignText.getJoinInstancesHidden());
		}
		processSpan(
			foreignText.getStartOffset(), 
			foreignText.getEndOffset()
		);
	}

	public void addForeignTextListener(ForeignTextListener ftl){
		foreignTextListeners.add(ftl);
	}
	
	public void removeForeignTextListener(ForeignTextListener ftl){
		foreignTextListeners.remove(ftl);
	}
	
	/**
	 * Undoable change of one foreign span's language. The contents are hidden or shown only when
	 * the old and new languages fall on different sides of setup.isLanguageToProcess.
	 */
	public class ChangeForeignTextLanguageEdit 
		extends AbstractUndoableEdit
		implements ThreadableEdit{
		
		private static final long serialVersionUID = 549160119967919009L;
		private boolean executed = false;
		private boolean undone = false;
		private boolean valid = false;
		private String whyInvalid;
		
		private final String prevLang;
		private final String newLang;
		private final ForeignText foreignText;
		private boolean newLangAllowed;
		private boolean prevLangAllowed;
		private boolean langAllowedChanged;
		
		private ChangeForeignTextLanguageEdit(ForeignText foreignText, String newLang){
			this.foreignText = foreignText;
			this.newLang = newLang;
			// String concatenation turns a null language into the text "null".
			this.prevLang = "" + foreignText.getLanguage();
			this.newLangAllowed = setup.isLanguageToProcess(newLang);
			this.prevLangAllowed = setup.isLanguageToProcess(prevLang);
			// True only when exactly one of the two languages is processed; two processed
			// languages give false, and then only the stored language changes.
			this.langAllowedChanged = (newLangAllowed ^ prevLangAllowed);
			this.valid = true;
		}
		
		/**
		 * The language is set before the display changes because processSpan, reached through
		 * removeForeignDisplayAsNotAllowedLanguage, reads the span's language to decide whether to
		 * skip it.
		 */
		private void doChange()
			throws BadLocationException, InvalidInstanceChangeException {
			foreignText.setLanguage(newLang);
			if (langAllowedChanged){
				try {
					global.startIndeterminateProgress();
					if (newLangAllowed){
						global.writeProgressMessage(
							"Setting foreign text to allowed language.");
						removeForeignDisplayAsNotAllowedLanguage(foreignText);
					} else {
						global.writeProgressMessage(
							"Setting foreign text to not allowed language.");
						displayForeignAsNotAllowedLanguage(foreignText);
					}
				} finally{
					global.finishProgress();
				}
			}
		}
		
		/**
		 * Mirror of doChange: the previous language goes back first, then the display is switched
		 * the other way.
		 */
		private void undoChange()
			throws BadLocationException, InvalidInstanceChangeException {
			foreignText.setLanguage(prevLang);
			if (langAllowedChanged){
				try {
					global.startIndeterminateProgress();
					if (newLangAllowed){
						global.writeProgressMessage(
							"Setting foreign text to not allowed language.");
						displayForeignAsNotAllowedLanguage(foreignText);
					} else {
						global.writeProgressMessage(
							"Setting foreign text to allowed language.");
						removeForeignDisplayAsNotAllowedLanguage(foreignText);
					}
				} finally{
					global.finishProgress();
				}
			}
		}
		
		/**
		 * Refuses a second call. When the change fails it tries undoChange to roll back and throws
		 * with the original message, or with the rollback's message if that fails too.
		 */
		public void execute() 
			throws CannotExecuteException{
			if (executed || !valid){
            	throw new CannotExecuteException("Change of language invalid");
        	}
			try {
				doChange();
				executed = true;
			} catch (BadLocationException ex){
				try {
					undoChange();
					throw new CannotExecuteException(ex.getMessage());
				} catch (BadLocationException e){
					throw new CannotExecuteException(e.getMessage());
				} catch (InvalidInstanceChangeException e){
					throw new CannotExecuteException(e.getMessage());
				}
			} catch (InvalidInstanceChangeException ex){
				try {
					undoChange();
					throw new CannotExecuteException(ex.getMessage());
				} catch (BadLocationException e){
					throw new CannotExecuteException(e.getMessage());
				} catch (InvalidInstanceChangeException e){
					throw new CannotExecuteException(e.getMessage());
				}
			}
		}
		
		/**
		 * If undoing fails, doChange runs again to return to the executed state before throwing.
		 */
		public void undo() throws CannotUndoException {
			if (!canUndo()){
				throw new CannotUndoException();
			}
			try {
				undoChange();
				undone = true;
			} catch (BadLocationException e) {
				try {
					doChange();
				} catch (BadLocationException retryEx) {
					throw new CannotUndoException();
				} catch (InvalidInstanceChangeException retryEx) {
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			} catch (InvalidInstanceChangeException e) {
				try {
					doChange();
				} catch (BadLocationException retryEx) {
					throw new CannotUndoException();
				} catch (InvalidInstanceChangeException retryEx) {
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			}
		}
		
		/**
		 * If redoing fails, undoChange runs to return to the undone state before throwing.
		 */
		public void redo() throws CannotRedoException {
			if (!canRedo()){
				throw new CannotRedoException();
			}
			try {
				doChange();
				undone = false;
			} catch (BadLocationException ex) {
				try {
					undoChange();
					throw new CannotRedoException();
				} catch (BadLocationException e){
					throw new CannotRedoException();
				} catch (InvalidInstanceChangeException e){
					throw new CannotRedoException();
				}
			} catch (InvalidInstanceChangeException ex) {
				try {
					undoChange();
					throw new CannotRedoException();
				} catch (BadLocationException e){
					throw new CannotRedoException();
				} catch (InvalidInstanceChangeException e){
					throw new CannotRedoException();
				}
			}
		}
		
		public boolean canUndo() {
			if (!executed || !valid){
				return false;
			}
			return true;
		}
		
		public boolean canRedo() {
			if (!undone || !valid){
				return false;
			}
			return true;
		}
		
		public String getPresentationName() {
			return "Change language from " + prevLang + " to " + newLang;
		}
		
		public boolean isValid(){
			return valid;
		}
		
		public String getWhyInvalid(){
			return whyInvalid;
		}
	}
	
	/**
	 * Undoable removal of all foreign markup in a span. The span is held as Positions so it
	 * follows later edits, and the removed ForeignText objects are kept so undo can add the same
	 * objects back.
	 */
	public class RemoveForeignEdit
		extends AbstractUndoableEdit
		implements ThreadableEdit {
		
		private static final long serialVersionUID = 894544678116951608L;
		
		private boolean executed = false;
		private boolean undone = false;
		private Position startPos;
		private Position endPos;

		
		private Collection<ForeignText> removedForeign;
		
		private RemoveForeignEdit(Position startPos, Position endPos){
			this.startPos = startPos;
			this.endPos = endPos;
		}
		
		private void doRemoveForeign() 
			throws BadLocationException, 
			InvalidInstanceChangeException {
			try {
				global.startIndeterminateProgress();
				global.writeProgressMessage("Removing foreign language markup...");
				// saveStart is false, so the removed elements are kept as they stand and re-added
				// by restoreForeign without moving them.
				removedForeign = removeForeign(startPos, endPos, false);
			} finally {
				global.finishProgress();
			}
		}
		
		private void undoRemoveForeign()
			throws BadLocationException {
			try {
				global.startIndeterminateProgress();
				global.writeProgressMessage("Restoring foreign language markup...");
				// restoreForeign re-adds each span through addForeign, which hides its contents
				// again when the language is not processed.
				restoreForeign(removedForeign);
			} finally {
				global.finishProgress();
			}
		}
		
		public void execute() 
			throws CannotExecuteException {
			if (executed){
				throw new CannotExecuteException("Remove foreign text invalid");
			}
			try {
				doRemoveForeign();
				executed = true;
			
			} catch (BadLocationException ex){
				try {
					undoRemoveForeign();
					throw new CannotExecuteException(ex.getMessage());
				} catch (BadLocationException e){
					throw new CannotExecuteException(e.getMessage());
				}
			} catch (InvalidInstanceChangeException ex){
				try {
					undoRemoveForeign();
					throw new CannotExecuteException(ex.getMessage());
				} catch (BadLocationException e){
					throw new CannotExecuteException(e.getMessage());
				}
			}
		}
		
		public void undo() throws CannotUndoException {
			if (!canUndo()){
				throw new CannotUndoException();
			}
			try {
				undoRemoveForeign();
				undone = true;
			} catch (BadLocationException ex){
				try {
					doRemoveForeign();
				} catch (BadLocationException e){
					throw new CannotUndoException();
				} catch (InvalidInstanceChangeException e){
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			}
		}
		
		public void redo() throws CannotRedoException {
			if (!canRedo()){
				throw new CannotRedoException();
			}
			try {
				doRemoveForeign();
				undone = false;
			} catch (BadLocationException ex){
				throw new CannotRedoException();
			} catch (InvalidInstanceChangeException e){
				throw new CannotRedoException();
			}
		}
		
		public boolean canUndo() {
			return executed;
		}
		
		public boolean canRedo() {
			return undone;
		}
		
		public String getPresentationName() {
			return "Remove foreign text markup";
		}
	}
	
	public RemoveForeignEdit getRemoveForeignEdit(Position startPos, Position endPos){
		return new RemoveForeignEdit(startPos, endPos);
	}
	
	/**
	 * Offsets become Positions at once; an offset outside the document makes createPosition throw
	 * BadLocationException.
	 */
	public RemoveForeignEdit getRemoveForeignEdit(int start, int end)
		throws BadLocationException {
		return new RemoveForeignEdit(
			doc.createPosition(start), 
			doc.createPosition(end)
		);
	}
	
	/**
	 * Uses the span's own Positions, so the edit covers exactly that foreign text and whatever
	 * else lies inside it.
	 */
	public RemoveForeignEdit getRemoveForeignEdit(ForeignText foreignText){
		return new RemoveForeignEdit(
			foreignText.getStart(),
			foreignText.getEnd()
		);
	}
	
	/**
	 * Undoable marking of a span as one language. The constructor refuses spans already holding
	 * foreign markup and widens the span to whole words; after an undo, redo re-adds the same
	 * ForeignText instead of building a new one.
	 */
	public class MarkSpanAsForeignEdit
		extends AbstractUndoableEdit
		implements ThreadableEdit {
		
		private static final long serialVersionUID = -4160798596355297203L;
		private boolean executed = false;
		private boolean undone = false;
		private boolean valid = false;
		private String whyInvalid;
		private Position startPos;
		private Position endPos;
		private String lang;
		
		private Collection<ForeignText> undoneForeign;
		
		private MarkSpanAsForeignEdit(Position startPos, Position endPos,
			String lang) throws BadLocationException{
			this.lang = lang;
			this.startPos = startPos;
			this.endPos = endPos;
			// Any foreign markup inside the span makes the edit invalid, with the reason kept for
			// the caller.
			if (allForeign.areThereAnyElementsBetween(startPos, endPos)){
				valid = false;
				whyInvalid = "Text already marked as foreign language.";
				return;
			}
			
			// The span is only widened, never narrowed, to the first and last instance
			// getElementsInSpan returns; if those are words at 10 to 14 and 18 to 23 for a
			// selection from 12 to 20, the span becomes 10 to 23.
			List<Instance> wordsInSpan = instances.getElementsInSpan(startPos, endPos);
			if (!wordsInSpan.isEmpty()){
				int newStart = wordsInSpan.get(0).getStartOffset();
				int newEnd = wordsInSpan.get(wordsInSpan.size() - 1).getEndOffset();
				int start = startPos.getOffset();
				int end = endPos.getOffset();
				if (newStart < start){
					this.startPos = doc.createPosition(newStart);
				}
				if (newEnd > end){
					this.endPos = doc.createPosition(newEnd);
				}
			}
			
			valid = true;
		}
		
		private void doMarkAsForeign() 
			throws BadLocationException {
			try {
				global.startIndeterminateProgress();
				// undoneForeign is set only by an undo, so a first execution builds the
				// ForeignText and a redo restores the one that was removed.
				if (undoneForeign != null){
					global.writeProgressMessage("Restoring foreign language markup...");
					restoreForeign(undoneForeign);
				} else {
					global.writeProgressMessage("Marking span as foreign language...");
					int start = startPos.getOffset();
					int end = endPos.getOffset();
					ForeignText foreign = new ForeignText(
						startPos,
						endPos,
						doc.getText(start, end - start),
						lang
					);
					addForeign(foreign);
				}
			} finally {
				global.finishProgress();
			}
		}
		
		private void undoMarkAsForeign() 
			throws BadLocationException,
			InvalidInstanceChangeException {
			try {
				global.startIndeterminateProgress();
				global.writeProgressMessage("Removing foreign language markup...");
				// Removes every foreign element now in the span, which after a successful
				// execution includes the one just added.
				undoneForeign = removeForeign(startPos, endPos, false);
			} finally {
				global.finishProgress();
			}
		}
		
		/**
		 * Only BadLocationException can come from doMarkAsForeign; on it any marking already made
		 * is removed again before throwing.
		 */
		public void execute() 
			throws CannotExecuteException {
			if (executed || !valid){
				throw new CannotExecuteException("Mark as foreign language invalid");
			}
			try {
				doMarkAsForeign();
				executed = true;
			} catch (BadLocationException ex){
				try {
					undoMarkAsForeign();
					throw new CannotExecuteException(ex.getMessage());
				} catch (BadLocationException e){
					throw new CannotExecuteException(e.getMessage());
				} catch (InvalidInstanceChangeException e){
					throw new CannotExecuteException(e.getMessage());
				}
			} 
		}
		
		public void undo() throws CannotUndoException {
			if (!canUndo()){
				throw new CannotUndoException();
			}
			try {
				undoMarkAsForeign();
				undone = true;
			} catch (BadLocationException ex){
				try {
					doMarkAsForeign();
				} catch (BadLocationException e){
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			} catch (InvalidInstanceChangeException ex){
				try {
					doMarkAsForeign();
				} catch (BadLocationException e){
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			}
		}
		
		public void redo() throws CannotRedoException {
			if (!canRedo()){
				throw new CannotRedoException();
			}
			try {
				doMarkAsForeign();
				undone = false;
			} catch (BadLocationException ex){
				try {
					undoMarkAsForeign();
					throw new CannotRedoException();
				} catch (BadLocationException e){
					throw new CannotRedoException();
				}  catch (InvalidInstanceChangeException e){
					throw new CannotRedoException();
				}
			}
		}
		
		public boolean canUndo() {
			if (!executed || !valid){
				return false;
			}
			return true;
		}
		
		public boolean canRedo() {
			if (!undone || !valid){
				return false;
			}
			return true;
		}
		
		public String getPresentationName() {
			return "Mark text as " + lang;
		}
		
		public boolean isValid(){
			return valid;
		}
		
		public String getWhyInvalid(){
			return whyInvalid;
		}
	}
	public MarkSpanAsForeignEdit getMarkAsForeignEdit(int start, int end, String lang)
		throws BadLocationException{
		return new MarkSpanAsForeignEdit(
			doc.createPosition(start),
			doc.createPosition(end),
			lang
		);
	}
	
	public ChangeForeignTextLanguageEdit getChangeForeignTextLanguageEdit(ForeignText foreignText, String newLang) {
		return new ChangeForeignTextLanguageEdit(foreignText, newLang);
	}
	public JoinEdit getJoinEdit(int start, int end) throws BadLocationException {
		return new JoinEdit(start, end, this);
	}

	/**
	 * Undoable joining of adjacent word instances into one JoinInstance. The constructor does
	 * every check and builds the instance; execute, undo and redo only add or remove it and let it
	 * rewrite the text through the handler.
	 */
	public class JoinEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		private boolean executed = false;
		private boolean undone = false;
		private boolean valid = false;
		private String whyInvalid = "";

		private final JoinInstance joinInstance;
		private final TextReplacementHandler textReplacementHandler;
		
		private JoinEdit(int startInt, int endInt, TextReplacementHandler textReplacementHandler) 
			throws BadLocationException {
			this.textReplacementHandler = textReplacementHandler;
			// The offsets are turned into Positions in the current document to pick the instances
			// to join.
			List<Instance> wordsInSpan = instances.getElementsInSpan(doc.createPosition(startInt), doc.createPosition(endInt));
			// Each failed check leaves joinInstance null, valid false and a reason in whyInvalid.
			if (wordsInSpan.size() < 2){
				valid = false;
				whyInvalid = "At least 2 words need to be selected to join.";
				joinInstance = null;
				return;
			}
			for (Instance instance : wordsInSpan){
				// Instances of type 102 cannot be part of a join.
				if (instance.getType() == 102){
					valid = false;
					whyInvalid = "Cannot join a normalised string.";
					joinInstance = null;
					return;
				}
			}
			
			Position start = wordsInSpan.get(0).getStart();
			Position end = wordsInSpan.get(wordsInSpan.size() - 1).getEnd();
			// At most one foreign span may meet the joined range, and it must reach over the whole
			// range, starting at or before the first word and ending at or after the last.
			List<ForeignText> foreignInSpan = allForeign.getElementsInSpan(start, end);
			if (foreignInSpan.size() > 1){
				valid = false;
				whyInvalid = "Cannot join across foreign text markup.";
				joinInstance = null;
				return;
			}
			else if (!foreignInSpan.isEmpty()){
				ForeignText ft = foreignInSpan.get(0);
				if (ft.getStartOffset() > start.getOffset() ||
					ft.getEndOffset() < end.getOffset()){
					valid = false;
					whyInvalid = "Cannot join across foreign text markup.";
					joinInstance = null;
					return;
				}
			}
			
			String replacementTextXML = "";
			String replacementTextDisplay = "";
			
			// Texts are concatenated word by word. After each word a trailing hyphen of the
			// running text is dropped, then a leading one, with the display text cut in step; for
			// example "-to-" and "day" give "to" after the first word and "today" after the
			// second.
			for (Instance word : wordsInSpan) {
				replacementTextXML += word.getText();
				replacementTextDisplay += word.getDisplayString();
				
				// drop hyphens at the points where words are joined
				if (replacementTextXML.endsWith("-")) {
					replacementTextXML = replacementTextXML.substring(0, replacementTextXML.length() - 1);
					replacementTextDisplay = replacementTextDisplay.substring(0, replacementTextDisplay.length() - 1);
				}
				if (replacementTextXML.startsWith("-")) {
					replacementTextXML = replacementTextXML.substring(1);
					replacementTextDisplay = replacementTextDisplay.substring(1);
				}
			}
			
			// The check runs on the display text, so a result of "-" or one containing "--" is
			// refused.
			if (!isValidWord(replacementTextDisplay)){
				valid = false;
				whyInvalid = "Joined word (" + replacementTextDisplay + ") produced is invalid.";
				joinInstance = null;
				return;
			}

			// The original XML text gets its entity markup back from the entity list, while the
			// display text is the span as it now reads.
			String originalXMLText = getTextWithRevertedEntities(start, end);
			String originalDisplayText = doc.getText(start.getOffset(), 
				end.getOffset() - start.getOffset());
			
			joinInstance = new JoinInstance(
				start,
				end,
				replacementTextXML,
				replacementTextDisplay,
				originalXMLText,
				originalDisplayText
			);
			
			valid = true;
		}

		/**
		 * Joins already inside the span are removed with their starts saved and passed to
		 * setupInText together with the handler, which is this model.
		 */
		private void doJoin() 
			throws BadLocationException {
			Collection<JoinInstance> removedJoins = 
				removeJoins(
					joinInstance.getStart(), 
					joinInstance.getEnd(),
					true
				);
			allJoins.put(joinInstance.getStart(), joinInstance);
			joinInstance.setupInText(
				textReplacementHandler,
				removedJoins
			);
		}

		/**
		 * The text is reverted before the join leaves the list, where its start Position keys it.
		 */
		private void undoJoin() 
			throws BadLocationException {
			
			joinInstance.revertInText(textReplacementHandler);
			allJoins.remove(joinInstance.getStart());
		}

		/**
		 * Unlike the other edits, this one reports an invalid or repeated call with
		 * InvalidInstanceChangeException, and rethrows a BadLocationException after undoJoin.
		 */
		public void execute() 
			throws BadLocationException, 
			InvalidInstanceChangeException {
			if (executed || !valid){
				throw new InvalidInstanceChangeException("Join is invalid");
			}
			try{
				doJoin();
				executed = true;
			} catch (BadLocationException ex) {
				undoJoin();
				throw ex;
			}
		}

		@Override
		public void undo() throws CannotUndoException {
			if (!canUndo()) {
				throw new CannotUndoException();
			}
			try {
				undoJoin();
				undone = true;
			} catch (BadLocationException ex) {
				try {
					doJoin();
				} catch (BadLocationException e) {
					throw new CannotUndoException();
				}
				throw new CannotUndoException();
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			if (!canRedo()) {
				throw new CannotRedoException();
			}
			try {
				doJoin();
				undone = false;
			} catch (BadLocationException ex) {
				throw new CannotRedoException();
			}
		}

		public boolean canUndo() {
			if (!executed || !valid) {
				return false;
			}
			return true;
		}

		public boolean canRedo() {
			if (!undone || !valid) {
				return false;
			}
			return true;
		}

		@Override
		public String getPresentationName() {
			return "Join words (" + joinInstance.toString() + ")";
		}
		
		public boolean isValid(){
			return valid;
		}
		
		public String getWhyInvalid(){
			return whyInvalid;
		}
	}

	/**
	 * Decodes entities in the span in two passes: the setup's entity mappings, each key a regex
	 * and each value its replacement text, then numeric character references. Each decoded piece
	 * replaces its match in the document and is recorded in the entity list with its original
	 * text; matches at an offset already holding an entity or ignored text are left alone. Returns
	 * whether anything was decoded.
	 */
	private boolean parseSpecialEntities(int start, int end)
		throws BadLocationException {
		// look for special entities (also called text entities)
		if (end - start < 1) {
			return false;
		}
		// An end past the document is clipped to its end.
		if (end > getEndOfDoc()) {
			end = getEndOfDoc();
		}
		int offset = 0;
		boolean entityFound = false;
		Position entityStartPos;
		Position entityEndPos;
		for (Entry<String, String> entityMapping : setup.getEntities().entrySet()) {
			// Each mapping's matches come from a snapshot of the span taken before its
			// replacements, so end first drops what the previous mapping's replacements removed.
			end = end - offset;
			offset = 0;
			Pattern emPattern = Pattern.compile(entityMapping.getKey());
			Matcher emMatcher = emPattern.matcher(doc.getText(start, end - start));
			String entityReplacement = entityMapping.getValue();
			while (emMatcher.find()) {
				// offset is how much the document has shrunk before this match in this mapping's
				// pass. With a key matching a 5-character entity and a 1-character value, a
				// snapshot of "a", the entity, "b", the entity gives replacements at 1 and then at
				// 3 instead of 7.
				int emStart = start + emMatcher.start() - offset;
				int emEnd = start + emMatcher.end() - offset;

				Position emStartPos = doc.createPosition(emStart);
				if (entities.isThereAnElementAt(emStartPos)
					|| ignored.isThereAnElementAt(emStartPos)) {
					// A skipped match changes no text, so offset stays as it is.
					continue;
				}
				// remove entity, replacing it by the non-entity representation
				replaceText(doc.createPosition(emStart),
					doc.createPosition(emEnd), entityReplacement, false);
				// Shrinkage from this replacement, matched length minus replacement length; a
				// longer replacement makes it negative.
				offset += emEnd - emStart - entityReplacement.length();

				// The entity's Positions are made after replacing, around the new text.
				entityStartPos = doc.createPosition(emStart);
				entityEndPos = doc.createPosition(emStart + entityReplacement.length());
				entities.put(entityStartPos,
					new Entity(entityStartPos, entityEndPos, 
						emMatcher.group(), entityReplacement));
				entityFound = true;
			}
		}
		// Adjusts end for the last mapping before the numeric pass takes its snapshot.
		end = end - offset;
		// "&#65;" is read as decimal 65, while "&#x41;" or a run containing hex letters is read as
		// hex 0x41; both give "A". The # is optional in the pattern, so "&65;" is decoded the same
		// way.
		Pattern entityPattern = Pattern.compile("&#?(x?)([a-fA-F0-9]+);");
		Matcher entityMatcher = entityPattern.matcher(doc.getText(start, end - start));
		// The numeric pass keeps its own shrink count from zero.
		offset = 0;
		while (entityMatcher.find()) {
			String hexPrefix = entityMatcher.group(1);
			String entity = entityMatcher.group(2);
			
			String wholeEntity = entityMatcher.group();
			int emStart = start + entityMatcher.start() - offset;
			int emEnd = start + entityMatcher.end() - offset;

			Position emStartPos = doc.createPosition(emStart);
			if (entities.isThereAnElementAt(emStartPos)
				|| ignored.isThereAnElementAt(emStartPos)) {
				continue;
			}
			String entityRep = "";
			// Decimal only when there is no x and every character is a digit; otherwise the run is
			// hex, so "&#x10;" gives char 16 and "&#1a;" gives char 26. The cast keeps only the
			// low 16 bits of a code above 0xFFFF, and a run too long for an int makes parseInt
			// throw NumberFormatException.
			if (hexPrefix.isEmpty() && entity.matches("[0-9]+")) {
				int dec = Integer.parseInt(entity);
				char c = (char) dec;
				entityRep += c;
			} else
			{
				int hex = Integer.parseInt(entity, 16);
				char c = (char) hex;
				entityRep += c;
			}
			// remove entity, replacing it by the non-entity representation
			replaceText(doc.createPosition(emStart), doc.createPosition(emEnd),
				entityRep, false);
			offset += emEnd - emStart - entityRep.length();

			entityStartPos = doc.createPosition(emStart);
			entityEndPos = doc.createPosition(emStart + entityRep.length());
			
			entities.put(entityStartPos,
				new Entity(entityStartPos, entityEndPos, wholeEntity, entityRep));
			entityFound = true;
		}
		return entityFound;
	}
	/**
	 * Rebuilds the text between start and end as it was before entity replacement. Example:
	 * document "aAb" with an entity at offset 1 whose text is "&#65;" gives pos 1, the text
	 * "a&#65;b", and offset 4 for any later entities.
	 */
	private String getTextWithRevertedEntities(Position start, Position end) 
		throws BadLocationException {
		int startInt = start.getOffset();
		String revertedText = doc.getText(startInt, end.getOffset() - startInt);
		Collection<Entity> entitiesFound = 
			entities.getElementsInSpan(
				start, 
				end
			);
		int offset = 0;
		// pos is the entity's offset within the span plus the growth from entities already put
		// back; the entities must come in document order for it to be right.
		for (Entity entity : entitiesFound){
			int pos = entity.getStartOffset() - startInt + offset;
			String current = entity.getReplacement();
			String reverted = entity.getText();
			revertedText = revertedText.substring(0, pos) +	reverted 
				+ revertedText.substring(pos + current.length());
			offset += reverted.length() - current.length();
		}
		return revertedText;
	}

	/**
	 * Builds a pattern for one element "<tag attrs>content</tag>": group 1 is everything between
	 * the tag name and '>', group 2 the content, matched reluctantly up to the first closing tag
	 * of that name and never empty. Without dotall the content cannot cross a line break. The tag
	 * goes in as regex text, so regex characters in it keep their regex meaning.
	 */
	private static Pattern getXMLTagPattern(String tag, boolean dotall){
		if (dotall) {
			return Pattern.compile(
				"<" + tag + "([^>]*)>(.+?)</" + tag + ">", 
				Pattern.DOTALL
			);
		} else {
			return Pattern.compile(
				"<" + tag + "([^>]*)>(.+?)</" + tag + ">"
			);
		}
	}

	/**
	 * Records each match of every ignore pattern as ignored text, except lone setup tags, matches
	 * at an offset already ignored and matches inside hidden foreign text. No text is removed
	 * here, so match offsets map to the document by adding start alone.
	 */
	private void ignoreText(int start, int end) throws BadLocationException {
		try {
			global.startProgress(end - start);
			global.writeProgressMessage("Ignoring text which should be ignored...");
			Position startPos;
			for (Pattern ignorePattern : setup.getIgnoredPatterns()) {			
				Matcher ignoreMatcher = ignorePattern.matcher(doc.getText(start, end - start));
				while (ignoreMatcher.find()) {
					String match = ignoreMatcher.group();
					Matcher xmlMatcher = XML_TAG_PATTERN.matcher(match);
					// A match that is exactly one tag accepted by setup.isVARDXMLTag is left out,
					// so parseXMLTags can still read it.
					if (xmlMatcher.matches()){
						String tag = xmlMatcher.group(1);
						if (setup.isVARDXMLTag(tag)){
							continue;
						}
					}
					
					int ignoreStart = start + ignoreMatcher.start();
					int ignoreEnd = start + ignoreMatcher.end();

					startPos = doc.createPosition(ignoreStart);
					if (!ignored.isThereAnElementAt(startPos)
						&& !isForeignAndNotAllowedLanguage(startPos)) {
						IgnorableText toIgnore = 
							new IgnorableText(
								startPos, 
								doc.createPosition(ignoreEnd), 
								match
							);
						// Keyed by its own Position at the same offset as the element's start.
						ignored.put(doc.createPosition(ignoreStart), toIgnore);
						fireIgnoreEvent(toIgnore);
					}
					global.setProgressCurrent(ignoreEnd);
				}
			}
		} finally {
			global.finishProgress();
		}
	}

	/**
	 * The suggestion for a replacement the user chose for a variant: the one the methods gave, or,
	 * where none gave it, a new one whose evidence counts against the methods, as for a normalised
	 * tag read from a text.
	 */
	public SuggestedReplacement getSuggestedReplacement(String variant, String replacementDisplay) {
		// A replacement the dictionary lacks gets a Word built here, so the matching below still
		// has a word to compare with.
		Word wordInDic = lud.checkWords(replacementDisplay);
		if (wordInDic == null) {
			wordInDic = new Word(replacementDisplay, null, true, 1);
		}
		return getSuggestedReplacement(variant, replacementDisplay, wordInDic,
			lud.findReplacements(variant, 0, confidenceWeights));
	}

	/**
	 * Looks for the replacement among the methods' suggestions, comparing without case against
	 * each suggestion's uncapitalised string; a hit is reused with its display string set to the
	 * given capitalisation.
	 */
	private SuggestedReplacement getSuggestedReplacement(String variant, String replacementDisplay,
		Word wordInDic, Collection<SuggestedReplacement> reps) {
		SuggestedReplacement rep = null;
		for (SuggestedReplacement r : reps) {
			// if it already has this suggested replacement
			if (r.getReplacementStringWithoutChangingCapitalisation()
				.equalsIgnoreCase(wordInDic.getWord())) {
				rep = r;
				rep.setReplacementString(replacementDisplay);
				break;
			}
		}
		// if it doesn't have this suggested replacement, create it
		if (rep == null) {
			// No method suggested it, so a new suggestion is built from the word's frequency and
			// user-added flag and given a score update for each method.
			rep = new SuggestedReplacement(variant, replacementDisplay, 
				wordInDic.getFreq(), wordInDic.isUserAdded());
			// create score updates based on
			// how many times each method has before used
			// this same variant
			// for each score
			if (reps.size() != 0) {
				// Each method's update is built from the first suggestion's: a MethodScores whose
				// first value is zero and second is that update's fp plus tp, so an update with fp
				// 2 and tp 3 becomes (0, 5).
				SuggestedReplacement first = reps.iterator().next();
				// take the first replacement's score and scores
				for (Entry<String, MethodScoresUpdate> msu : first.getMethodScoresUpdates().entrySet()) {
					MethodScores origUpdate = msu.getValue().getUpdate();
					MethodScores newUpdate = 
						new MethodScores(0, origUpdate.fp() + origUpdate.tp());
					rep.setScoreUpdate(msu.getKey(), 
						new MethodScoresUpdate(msu.getValue().getToUpdate(),
						newUpdate));
				}
			} else {
				// With no suggestions at all, each method known to the confidence weights gets a
				// zero update.
				Set<Entry<String, MethodScores>> cwMSs = 
					confidenceWeights.getScores().entrySet();
				for (Entry<String, MethodScores> ms : cwMSs) {
					rep.setScoreUpdate(ms.getKey(), 
						new MethodScoresUpdate(ms.getValue(), new MethodScores(0, 0)));
				}
			}
			// The score is recomputed once all updates are attached.
			rep.reCalculateScore(confidenceWeights);
		}
		return rep;
	}

	/**
	 * Strips the setup's XML tags from the span in five passes, in order: variant, non-variant,
	 * normalised, join and foreign tags. Each pass matches a snapshot of the span, removes the
	 * open and close tag of each match around its content, records the content as an instance,
	 * join or foreign span, and shrinks end by what it removed before the next pass takes its
	 * snapshot.
	 */
	private void parseXMLTags(int start, int end, boolean trainFromXML,
		boolean addXMLRepsToDictionary) 
		throws BadLocationException, InvalidInstanceChangeException {
		Pattern xmlPattern;
		Matcher xmlMatcher;
		Position startPos;
		Position endPos;
		
		int endInt = 0;
		
		// An empty span does nothing.
		if (end - start < 1) {
			return;
		}
		try {
			global.startProgress(end - start);
			global.writeProgressMessage("Reading " + setup.getVariantTag() + " xml tags...");
			int offset = 0;
			
			xmlPattern = getXMLTagPattern(setup.getVariantTag(), false);
			xmlMatcher = xmlPattern.matcher(doc.getText(start, end - start));
			while (xmlMatcher.find()) {
				// As in parseSpecialEntities, offset is what earlier matches in this pass removed
				// from the document.
				int tagStart = start + xmlMatcher.start() - offset;
				startPos = doc.createPosition(tagStart);
				// Skipped tags stay in the text and remove nothing, so offset does not change.
				if (ignored.isThereAnElementAt(startPos)) {
					continue;
				}
				if (isForeignAndNotAllowedLanguage(startPos)) {
					continue;
				}
				int tagEnd = start + xmlMatcher.end() - offset;
				String attributesString = xmlMatcher.group(1);
				String variant = xmlMatcher.group(2);
				
				int variantStart = start + xmlMatcher.start(2) - offset;
				int variantEnd = start + xmlMatcher.end(2) - offset;
				
				// The open tag goes first, so the content and close tag move left by its length.
				// At start 0 with "x<v a=1>hello</v>y" and tag "v": tag 1 to 17, content 8 to 13;
				// first length 7, content end 6, tag end 10, second length 4, leaving "xhelloy"
				// and adding 11 to offset.
				int firstRemoveLength = variantStart - tagStart;
				variantEnd -= firstRemoveLength;
				tagEnd -= firstRemoveLength;
				int secondRemoveLength = tagEnd - variantEnd;
				
				doc.remove(tagStart, firstRemoveLength);
				doc.remove(variantEnd, secondRemoveLength);
				offset += firstRemoveLength + secondRemoveLength;	

				// The holder is looked up by the raw content, before entity decoding.
				WordHolder wh = getReferenceTo(variant);
				endPos = doc.createPosition(variantEnd);
				String variantDisplay = variant;
				Map<String, String> entitiesContainedWithin = 
					new HashMap<>(2);
				// Entities inside the content are decoded now; the display text is read back up to
				// endPos, which followed the shrink, and offset grows by what decoding removed,
				// for example 4 when "&#65;" becomes "A".
				if (parseSpecialEntities(tagStart, variantEnd)) {
					endInt = endPos.getOffset();
					startPos = doc.createPosition(tagStart);
					variantDisplay = doc.getText(tagStart, 
						endInt - tagStart);
					offset += variant.length() - variantDisplay.length();

					// Each entity in the content is remembered as replacement to original text for
					// the instance.
					Collection<Entity> entitiesFound = 
						entities.getElementsInSpan(startPos, endPos);
					for (Entity entity : entitiesFound){
						entitiesContainedWithin.put(
							entity.getReplacement(),
							entity.getText()
						);
					}
				} 
				wh.addVariant(startPos, endPos, variant, variantDisplay,
					entitiesContainedWithin,
					DocumentXMLElement.getAttributes(attributesString),
					setup
				);	
				global.setProgressCurrent(tagEnd - start + offset);
			}
			// The next pass sees the same text end, less what this pass removed.
			end -= offset;

			global.startProgress(end - start);
			global.writeProgressMessage("Reading " + setup.getNotvariantTag()
					+ " xml tags...");
			offset = 0;
			xmlPattern = getXMLTagPattern(setup.getNotvariantTag(), false);
			xmlMatcher = xmlPattern.matcher(doc.getText(start, end - start));
			while (xmlMatcher.find()) {
				int tagStart = start + xmlMatcher.start() - offset;
				startPos = doc.createPosition(tagStart);
				if (ignored.isThereAnElementAt(startPos)) {
					continue;
				}
				if (isForeignAndNotAllowedLanguage(startPos)) {
					continue;
				}
				int tagEnd = start + xmlMatcher.end() - offset;
				String attributesString = xmlMatcher.group(1);
				String word = xmlMatcher.group(2);
				
				
				int wordStart = start + xmlMatcher.start(2) - offset;
				int wordEnd = start + xmlMatcher.end(2) - offset;
				int firstRemoveLength = wordStart - tagStart;
				wordEnd -= firstRemoveLength;
				tagEnd -= firstRemoveLength;
				int secondRemoveLength = tagEnd - wordEnd;
				
				doc.remove(tagStart, firstRemoveLength);
				doc.remove(wordEnd, secondRemoveLength);
				offset += firstRemoveLength + secondRemoveLength;	
				
				endPos = doc.createPosition(wordEnd);
				String wordDisplay = word;
				
				Map<String, String> entitiesContainedWithin = 
					new HashMap<>(2);
				if (parseSpecialEntities(tagStart, wordEnd)) {
					endInt = endPos.getOffset();
					startPos = doc.createPosition(tagStart);
					wordDisplay = doc.getText(tagStart, 
						endInt - tagStart);
					offset += word.length() - wordDisplay.length();
					
					Collection<Entity> entitiesFound = 
						entities.getElementsInSpan(startPos, endPos);
					for (Entity entity : entitiesFound){
						entitiesContainedWithin.put(
							entity.getReplacement(),
							entity.getText()
						);
					}
				} 
				WordHolder wh = getReferenceTo(word);
				wh.addCorrect(startPos, endPos, word, wordDisplay,
					entitiesContainedWithin,
					DocumentXMLElement.getAttributes(attributesString), 
					setup
				);				
				global.setProgressCurrent(tagEnd - start + offset);
			}
			end -= offset;
			
			global.startProgress(end - start);
			global.writeProgressMessage("Reading <normalised> xml tags...");
			offset = 0;

			// The normalised pass needs the original-text attribute: without it an error is shown
			// and the tag stays in the text.
			xmlPattern = getXMLTagPattern(setup.getNormalisedTag(), false);
			xmlMatcher = xmlPattern.matcher(doc.getText(start, end - start));
			// Training applies only while this pass runs; the weights go back to their default
			// right after the loop.
			confidenceWeights.setUpdate(trainFromXML);

			while (xmlMatcher.find()) {

				int tagStart = start + xmlMatcher.start() - offset;
				startPos = doc.createPosition(tagStart);
				if (ignored.isThereAnElementAt(startPos)) {
					continue;
				}
				if (isForeignAndNotAllowedLanguage(startPos)) {
					continue;
				}
				
				String attributesString = xmlMatcher.group(1);
				LinkedHashMap<String, String> attributes = 
					DocumentXMLElement.getAttributes(attributesString);
				
				String normalisedOriginalXMLText = attributes.get(setup.getNormalisedOriginalAttribute());
				if (normalisedOriginalXMLText == null) {
					global.showError(xmlMatcher.group() + " does not contain "
						+ setup.getNormalisedOriginalAttribute() + " attribute.");
					continue;
				}
				Map<String, String> originalEntitiesContainedWithin = 
					new HashMap<>();
				// The original text sits in an attribute, not in the document, so it is decoded as
				// a string into its own entity map.
				String normalisedOriginalDisplayText =
					getTextWithReplacedEntities(
						normalisedOriginalXMLText, 
						originalEntitiesContainedWithin
					);		
				String autoString = attributes.get(setup.getNormalisedAutoAttribute());
				boolean auto;
				// A missing auto attribute means false; otherwise only "true", in any case, means
				// true.
				if (autoString == null) {
					auto = false;
				} else {
					auto = Boolean.parseBoolean(autoString);
				}
				
				String replacement = xmlMatcher.group(2);
				int tagEnd = start + xmlMatcher.end() - offset;

				int replacementStart = start + xmlMatcher.start(2) - offset;
				int replacementEnd = start + xmlMatcher.end(2) - offset;
				
				int firstRemoveLength = replacementStart - tagStart;
				replacementEnd -= firstRemoveLength;
				tagEnd -= firstRemoveLength;
				int secondRemoveLength = tagEnd - replacementEnd;
				
				doc.remove(tagStart, firstRemoveLength);
				doc.remove(replacementEnd, secondRemoveLength);
				offset += firstRemoveLength + secondRemoveLength;	
				
				endPos = doc.createPosition(replacementEnd);
				String replacementDisplay = replacement;
				
				Map<String, String> entitiesContainedWithin = 
					new HashMap<>(2);
				if (parseSpecialEntities(tagStart, replacementEnd)) {
					endInt = endPos.getOffset();
					startPos = doc.createPosition(tagStart);
					replacementDisplay = doc.getText(tagStart, 
						endInt - tagStart);
					offset += replacement.length() - replacementDisplay.length();
					
					Collection<Entity> entitiesFound = 
						entities.getElementsInSpan(startPos, endPos);
					for (Entity entity : entitiesFound){
						entitiesContainedWithin.put(
							entity.getReplacement(),
							entity.getText()
						);
					}
				} 
				
				boolean wordNotInDic = false;
				Word wordInDic = lud.checkWords(replacementDisplay);
				if (wordInDic == null) {
					wordNotInDic = true;
					// wordNotInDic records the miss for the dictionary step below.
					wordInDic = new Word(replacementDisplay, null, true, 1);
				}
								
				String variant = normalisedOriginalDisplayText;
				Collection<SuggestedReplacement> reps = 
					lud.findReplacements(variant, 0, confidenceWeights);

				// The replacement goes into the dictionary only when it was missing, training and
				// dictionary additions are both on, and the tag is not marked auto; the lookup is
				// then repeated so the suggestion uses the dictionary's entry. The suggestions in
				// reps were fetched before this addition.
				if (wordNotInDic && trainFromXML &&
					addXMLRepsToDictionary && !auto){
					lud.addUserWord(replacementDisplay);
					wordInDic = lud.checkWords(replacementDisplay);
					lud.setWordsChanged(true, Globals.NEW_LINE + "added: " + wordInDic);
				}
				
				SuggestedReplacement rep = getSuggestedReplacement(variant, replacementDisplay, wordInDic, reps);
				// The holder is the original spelling's, not the replacement's.
				WordHolder wh = getReferenceTo(normalisedOriginalDisplayText);
				
				wh.addReplaced(startPos, endPos, replacement, replacementDisplay,
					entitiesContainedWithin, normalisedOriginalDisplayText, 
					originalEntitiesContainedWithin, attributes, setup, rep);
				global.setProgressCurrent(tagEnd - start + offset);
			}
			confidenceWeights.setUpdateToDefault();

			end -= offset;
			global.startProgress(end - start);
			global.writeProgressMessage("Dealing with <join> xml tags...");
			offset = 0;

			xmlPattern = getXMLTagPattern(setup.getJoinTag(), false);
			xmlMatcher = xmlPattern.matcher(doc.getText(start, end - start));
			
			while (xmlMatcher.find()) {

				int tagStart = start + xmlMatcher.start() - offset;
				startPos = doc.createPosition(tagStart);
				if (ignored.isThereAnElementAt(startPos)) {
					continue;
				}
				if (isForeignAndNotAllowedLanguage(startPos)) {
					continue;
				}
				
				String attributesString = xmlMatcher.group(1);
				LinkedHashMap<String, String> attributes = 
					DocumentXMLElement.getAttributes(attributesString);
				
				// A join tag without the original attribute is reported and left in the text.
				String originalXMLText = attributes.get(setup.getJoinOriginalAttribute());
				if (originalXMLText == null) {
					global.showError(xmlMatcher.group() + " does not contain "
						+ setup.getJoinOriginalAttribute() + " attribute.");
					continue;
				}
				// Only the decoded original text is needed, so the entity map is discarded.
				String originalDisplayText = 
					getTextWithReplacedEntities(
						originalXMLText, 
						new HashMap<String, String>(2)
					);
				
				int tagEnd = start + xmlMatcher.end() - offset;
				String text = xmlMatcher.group(2);
				
				int textStart = start + xmlMatcher.start(2) - offset;
				int textEnd = start + xmlMatcher.end(2) - offset;

				int firstRemoveLength = textStart - tagStart;
				textEnd -= firstRemoveLength;
				tagEnd -= firstRemoveLength;
				int secondRemoveLength = tagEnd - textEnd;

				doc.remove(tagStart, firstRemoveLength);
				doc.remove(textEnd, secondRemoveLength);
				offset += firstRemoveLength + secondRemoveLength;

				endPos = doc.createPosition(textEnd);
				String textDisplay = text;
				if (parseSpecialEntities(tagStart, textEnd)) {
					endInt = endPos.getOffset();
					startPos = doc.createPosition(tagStart);
					textDisplay = doc.getText(tagStart, endInt - tagStart);
					offset += text.length() - textDisplay.length();
				}
				JoinInstance joinInstance = 
					new JoinInstance(startPos, endPos, text, textDisplay, 
						originalDisplayText, attributes, setup);
				
				// Keyed by a new Position at the tag start.
				allJoins.put(doc.createPosition(tagStart), joinInstance);
				global.setProgressCurrent(tagEnd - start + offset);
			}	
			
			end -= offset;
			global.startProgress(end - start);
			global.writeProgressMessage("Dealing with marked-up foreign text...");
			offset = 0;
			
			// Foreign content may span lines, hence dotall. This pass skips neither ignored nor
			// foreign offsets, and since it runs last the instances from tags inside the span
			// already exist, so addForeign hides them when the language is not processed.
			xmlPattern = getXMLTagPattern(setup.getForeignTag(), true);
			xmlMatcher = xmlPattern.matcher(doc.getText(start, end - start));
			
			while (xmlMatcher.find()) {
				int tagStart = start + xmlMatcher.start() - offset;
				int tagEnd = start + xmlMatcher.end() - offset;
				
				int textStart = start + xmlMatcher.start(2) - offset;
				int textEnd = start + xmlMatcher.end(2) - offset;
				
				String text = xmlMatcher.group(2);
				String attributesString = xmlMatcher.group(1);
				
				int firstRemoveLength = textStart - tagStart;
				textEnd -= firstRemoveLength;
				tagEnd -= firstRemoveLength;
				int secondRemoveLength = tagEnd - textEnd;

				doc.remove(tagStart, firstRemoveLength);
				doc.remove(textEnd, secondRemoveLength);
				offset += firstRemoveLength + secondRemoveLength;	
						
				// The span starts at the old tag start, now the content's first character, and
				// ends after the content.
				ForeignText foreign = 
					new ForeignText(
						doc.createPosition(tagStart),
						doc.createPosition(textEnd), 
						text, 
						DocumentXMLElement.getAttributes(attributesString),
						setup
					);

				addForeign(foreign);
				global.setProgressCurrent(tagEnd);
			}
		} finally {
			global.finishProgress();
		}
	}

	/**
	 * Reads words in the span with the setup's word pattern and files each in its spelling's
	 * holder as correct or variant. Nothing is removed, so match offsets need only start added.
	 * Words at ignored offsets, inside hidden foreign text or where an instance already starts are
	 * skipped.
	 */
	private void newReadWords(int start, int end) throws BadLocationException {
		if (end - start < 1) {
			return;
		}
		// end is clipped to the document end.
		if (end > getEndOfDoc()) {
			end = getEndOfDoc();
		}

		global.startProgress(end - start);
		global.writeProgressMessage("Evaluating words...");
		try {
			String text = doc.getText(start, end - start);
			Matcher wordMatcher;
			Pattern wordPattern;
			wordPattern = setup.getWordPattern();
			wordMatcher = wordPattern.matcher(text);

			int wmStart, wmEnd;
			String currentWordString;
			WordHolder wh;
			int textLength = text.length();
			char charBefore, charAfter;
			Position endPos;
			String originalText;
			int wordStart, wordEnd;
			Position startPos;
			while (wordMatcher.find()) {
				wmStart = wordMatcher.start();
				wordStart = start + wmStart;

				startPos = doc.createPosition(wordStart);
				if (ignored.isThereAnElementAt(startPos)) {
					continue;
				}
				if (isForeignAndNotAllowedLanguage(startPos)) {
					continue;
				}
				// Offsets already holding an instance, such as one made from a tag, are not read
				// again.
				if (instances.isThereAnElementAt(startPos)){
					continue;
				}

				global.setProgressCurrent(wmStart);
				wmEnd = wordMatcher.end();
				currentWordString = wordMatcher.group();
				// 'S' and 'E' mark the snapshot's edges; as non-digits they let a word at either
				// edge pass the digit test. Only characters inside the snapshot are looked at, not
				// those before start.
				charBefore = 'S';
				if (wmStart > 0) {
					charBefore = text.charAt(wmStart - 1);
				}
				charAfter = 'E';
				if (wmEnd < textLength) {
					charAfter = text.charAt(wmEnd);
				}
				// Words touching a digit are skipped, so with a letters-only word pattern "3rd"
				// gives no instance for "rd".
				if (isValidWord(currentWordString)
					&& !Character.isDigit(charBefore)
					&& !Character.isDigit(charAfter)) {

					wh = getReferenceTo(currentWordString);

					wordEnd = wordStart + currentWordString.length();
					endPos = doc.createPosition(wordEnd);
					
					originalText = currentWordString;
					Map<String, String> entitiesContainedWithin = 
						new HashMap<>(2);
					
					Collection<Entity> entitiesInText = 
						entities.getElementsInSpan(startPos, endPos);
					
					// To get the word's original text every entity in it is reverted in the
					// document, the span read, and all re-replaced; startPos is then made again at
					// the word start.
					if (!entitiesInText.isEmpty()){
						for (Entity entity : entitiesInText){
							entity.revertInText(this);
							entitiesContainedWithin.put(
								entity.getReplacement(),
								entity.getText()
							);
						}
						originalText = doc.getText(wordStart,
							endPos.getOffset() - wordStart);
						for (Entity entity : entitiesInText){
							entity.reReplaceInText(this);
						}
						startPos = doc.createPosition(wordStart);
					}
					
				
					// A full match of a non-variant override pattern makes the word correct, then
					// a full match of a variant override pattern makes it a variant, and only when
					// neither matches does the dictionary decide.
					boolean override = false;
					Collection<Pattern> nonvariantPatterns = 
							setup.getNonvariantOverridePatterns();
					for (Pattern pattern : nonvariantPatterns) {
						if (pattern.matcher(currentWordString).matches()) {
							wh.addCorrect(startPos, endPos, originalText, 
								currentWordString, entitiesContainedWithin);
							override = true;
							break;
						}
					}
					if (!override) {
						Collection<Pattern> variantPatterns = 
								setup.getVariantOverridePatterns();
						for (Pattern pattern : variantPatterns) {
							if (pattern.matcher(currentWordString).matches()) {
								wh.addVariant(startPos, endPos, originalText, 
									currentWordString, entitiesContainedWithin);
								override = true;
								break;
							}
						}
					}
					if (!override) {
						if (wh.isInDictionary()) {
								wh.addCorrect(startPos, endPos, originalText, 
									currentWordString, entitiesContainedWithin);
						} else {
							wh.addVariant(startPos, endPos, originalText, 
							currentWordString, entitiesContainedWithin);
						}
					}
				}
			}
		} finally {
			global.finishProgress();
		}
	}

	/**
	 * True only inside a foreign span whose language the setup does not process.
	 */
	private boolean isForeignAndNotAllowedLanguage(Position pos) {
		ForeignText ft = allForeign.getElementAt(pos);
		if (ft != null) {
			return !setup.isLanguageToProcess(ft.getLanguage());
		} else {
			return false;
		}
	}

	/**
	 * Appends text and returns where it starts. Empty text changes nothing and returns the end. A
	 * non-empty document gets two newlines before the text, an empty one gets one, like the
	 * leading newline readFile adds. On failure the error is shown and the end is returned.
	 */
	private int insertText(String text, AttributeSet textStyle) 
		throws BadLocationException {

		if (text.length() < 1) {
			return getEndOfDoc();
		}
		try {
			if (doc.getLength() > 0) {
				// A Position at the end follows what is inserted there, so the elements that end
				// there get their end back once the separator is in.
				Collection<DocumentElement> endingAtEnd = new ArrayList<>();
				for (DocumentElementList<? extends DocumentElement> elementList : elementLists) {
					for (DocumentElement element : elementList.values()) {
						if (element.getEndOffset() == getEndOfDoc()) {
							element.saveStart();
							endingAtEnd.add(element);
						}
					}
				}
				doc.insertString(getEndOfDoc(), "\n\n", null);
				for (DocumentElement element : endingAtEnd) {
					element.restoreStartAndEnd(doc, 0);
				}
			} else {
				doc.insertString(0, "\n", null);
			}
			int start = getEndOfDoc();
			doc.insertString(start, text, textStyle);
			return start;
		} catch (BadLocationException e) {
			global.showException("Error occurred inserting text.", e);
			return getEndOfDoc();
		}
	}

	/**
	 * Refuses "-" alone and anything containing "--", so "a--b" fails and "a-b" passes.
	 */
	private boolean isValidWord(String word) {
		if (word.contains("--") || word.equals("-")) {
			return false;
		}
		return true;
	}
	
	public AddWordToDictionaryEdit getAddWordToDictionaryEdit(WordHolder wh, String word){
		return new AddWordToDictionaryEdit(wh, word);
	}
	
	public RemoveWordFromDictionaryEdit getRemoveWordFromDictionaryEdit(WordHolder wh, String word){
		return new RemoveWordFromDictionaryEdit(wh, word);
	}

	/**
	 * Undoable addition of a word to the user dictionary, keeping the holder's dictionary
	 * reference in step.
	 */
	public class AddWordToDictionaryEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		boolean executed = false;
		boolean undone = false;
		WordHolder wh;
		String word;

		private AddWordToDictionaryEdit(WordHolder wh, String word) {
			this.wh = wh;
			this.word = word;
		}

		public void execute() {
			// Does nothing when the word is already in the dictionary; executed stays false, so
			// the edit cannot be undone.
			if (!executed && lud.checkWords(word) == null) {
				wh.setDictionaryRef(lud.addUserWord(word));
				lud.setWordsChanged(true, Globals.NEW_LINE + "added: " + word);
				executed = true;
			}
		}

		@Override
		public void undo() throws CannotUndoException {
			if (!executed) {
				throw new CannotUndoException();
			}
			// The holder loses its reference only when the removal happened.
			if (lud.removeWord(word)) {
				wh.setDictionaryRef(null);
				lud.setWordsChanged(true, Globals.NEW_LINE + "removed: " + word);
			}
			undone = true;
		}

		@Override
		public void redo() throws CannotRedoException {
			if (!undone) {
				throw new CannotRedoException();
			}
			wh.setDictionaryRef(lud.addUserWord(word));
			lud.setWordsChanged(true, Globals.NEW_LINE + "added: " + word);
			undone = false;
		}

		public boolean canUndo() {
			return executed;
		}

		public boolean canRedo() {
			return undone;
		}

		@Override
		public String getPresentationName() {
			return "Add " + word + " to dictionary.";
		}
	}

	/**
	 * Undoable removal of a word from the dictionary; execute counts as done only when removeWord
	 * reports success.
	 */
	public class RemoveWordFromDictionaryEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		boolean executed = false;
		boolean undone = false;
		WordHolder wh;
		String word;

		public RemoveWordFromDictionaryEdit(WordHolder wh, String word) {
			this.wh = wh;
			this.word = word;
		}

		public void execute() {
			if (!executed) {
				if (lud.removeWord(word)) {
					wh.setDictionaryRef(null);
					lud.setWordsChanged(true, Globals.NEW_LINE + "removed: " + word);
					executed = true;
				}
			}
		}

		@Override
		public void undo() throws CannotUndoException {
			if (!executed) {
				throw new CannotUndoException();
			}
			wh.setDictionaryRef(lud.addUserWord(word));
			lud.setWordsChanged(true, Globals.NEW_LINE + "added: " + word);
			undone = true;
		}

		@Override
		public void redo() throws CannotRedoException {
			if (!undone) {
				throw new CannotRedoException();
			}
			if (lud.removeWord(word)) {
				lud.setWordsChanged(true, Globals.NEW_LINE + "removed: " + word);
				wh.setDictionaryRef(null);
			}
			undone = false;
		}

		public boolean canUndo() {
			return executed;
		}

		public boolean canRedo() {
			return undone;
		}

		@Override
		public String getPresentationName() {
			return "Remove " + word + " from dictionary.";
		}
	}
	
	/**
	 * Puts back the original text of each entity in the span and drops it from the entity list;
	 * replaceText uses it before overwriting a span.
	 */
	private void removeAndRevertEntities(Position start, Position end)
		throws BadLocationException{
		Collection<Entity> entitiesInRange = 
			entities.getElementsInSpan(start, end);
		for (Entity entity : entitiesInRange){
			entity.revertInText(this);
			entities.remove(entity.getStart());
		}
	}
	
	/**
	 * Reverts every entity in the document to its original text, working on a copy because the
	 * list is emptied first.
	 */
	public void removeEntities() throws BadLocationException {
		global.startProgress(entities.size());
		global.writeProgressMessage("Reverting entities to original state");
		try {
			Collection<Entity> copyOfEntities = new ArrayList<>();
			copyOfEntities.addAll(entities.values());
			entities.clear();
			for (Entity entity : copyOfEntities){
				entity.revertInText(this);
			}
		} finally {
			global.finishProgress();
		}
	}

	public void setAllStyleAttributes(AttributeSet atts) {
		doc.setCharacterAttributes(0, doc.getLength(), atts, false);
	}

	/**
	 * Reads a file into a new document, replacing the current one only on success. A null file and
	 * any read or charset failure are reported through Globals and leave the current document in
	 * place.
	 */
	private void readFile(File file) {
		StyledDocument newDoc = new DefaultStyledDocument();
		if (file == null) {
			global.showException("No File selected", 
				new NullPointerException());
			return;
		}
		StyledEditorKit sek;
		// Any name ending in "rtf" is read with the RTF kit, others with the plain styled kit.
		if (file.getName().endsWith("rtf")) {
			sek = new RTFEditorKit();
		} else {
			sek = new StyledEditorKit();
		}
		global.startIndeterminateProgress();
		global.writeProgressMessage("Reading file: " + file.getName() + "...");
		try {
			if (setup.getEncoding().equals("detect")){
				charset = CharsetToolkit.guessEncoding(file, 4096);
			} else {
				charset = Charset.forName(setup.getEncoding());
			}
			InputStreamReader isr = 
				new InputStreamReader(new FileInputStream(file), charset);
			try {
				sek.read(isr, newDoc, 0);
			} finally {
				isr.close();
			}
			doc = newDoc;
			// The leading newline is inserted after reading, so saveToFile and exportToXML write
			// from offset 1 to leave it out.
			doc.insertString(0, "\n", null);
		} catch (IOException ex) {
			global.showException("Error occurred reading file", ex);
			return;
		} catch (BadLocationException ex) {
			global.showException("Error occurred reading file", ex);
			return;
		} catch (IllegalCharsetNameException ex) {
			global.showException("Illegal charset given in options file", ex);
			return;
		} catch (UnsupportedCharsetException ex) {
			global.showException("Charset in options file not supported", ex);
			return;
		} finally{
			global.finishProgress();
		}
	}
	
	/**
	 * Writes the document without tags. Entities are reverted so the file holds their original
	 * text, and decoded again afterwards even if writing fails. Offset 0 holds the leading newline
	 * added on load, so writing starts at 1.
	 */
	public boolean saveToFile(File file) 
		throws BadLocationException, IOException {
		global.lockFinishProgress();
		global.startIndeterminateProgress();
		global.writeProgressMessage("Saving without tags: " + file.getName() + "...");
		try {
			removeEntities();
			
			FileOutputStream fileOut = new FileOutputStream(file);
			try {
				// RTF output is chosen by the file name ending, as in readFile.
				if (file.getName().endsWith("rtf")) {
					(new RTFEditorKit()).write(fileOut, doc, 1, doc.getLength() - 1);
				} else {
					OutputStreamWriter plainOut = 
						new OutputStreamWriter(fileOut, charset);
					(new DefaultEditorKit()).write(plainOut, doc, 1, doc.getLength() - 1);
					// Closing the writer flushes its buffered characters before the stream is
					// closed in the finally.
					plainOut.close();
				}
			} finally {
				fileOut.close();
			}
		} finally {
			global.finishProgress();
			try {
				parseSpecialEntities(this.getStartOfDoc(), this.getEndOfDoc());
			} finally {
				global.unlockFinishProgress();
				global.finishProgress();
			}
		} 
		
		documentChanged = false;
		return true;

	}

	/**
	 * Writes the document with tags. Hidden foreign spans are shown, entities reverted, then open
	 * tags, instance tags and close tags inserted and the text written from offset 1. In the
	 * finally every inserted tag is removed, entities decoded again and not-processed foreign
	 * spans hidden again.
	 */
	public boolean exportToXML(File file)
		throws BadLocationException, IOException, InvalidInstanceChangeException {
		global.lockFinishProgress();
		try {
			// Two progress steps per foreign span: showing it and inserting its open tag.
			global.startProgress(allForeign.size() * 2);
			global.writeProgressMessage("Marking up foreign text...");
			// Each loop goes from the end of the document backwards, so text inserted for one
			// element lies after the elements still to come and does not move their offsets.
			Collection<ForeignText> backwardsForeign = allForeign.backwardsValues();
			int fCount = 0;
			for (ForeignText foreign : backwardsForeign){
				if (!setup.isLanguageToProcess(foreign.getLanguage())){
					// Showing a span reruns the stages over it, so its words become instances that
					// get tagged below.
					removeForeignDisplayAsNotAllowedLanguage(foreign);
				}
				global.setProgressCurrent(++fCount);
			}
			// Entities are reverted after the spans are shown, since showing runs entity decoding
			// over them again.
			removeEntities();

			for (ForeignText foreign : backwardsForeign) {
				foreign.insertXMLOpenTag(doc, setup);
				global.setProgressCurrent(++fCount);
			}

			global.startProgress(allJoins.size());
			global.writeProgressMessage("Marking up joined text...");

			Collection<JoinInstance> backwardsJoins = allJoins.backwardsValues();
			int jCount = 0;
			for (JoinInstance joinInstance : backwardsJoins) {
				joinInstance.insertXMLOpenTag(doc, setup);
				global.setProgressCurrent(++jCount);
			}

			global.startProgress(instances.size());
			global.writeProgressMessage("Saving with xml tags: " + file.getName() + "...");

			Collection<Instance> backwardsInstances = instances.backwardsValues();
			int count = 0;
			for (Instance instance : backwardsInstances) {
				instance.insertXMLTags(doc, setup);
				global.setProgressCurrent(++count);
			}
			// The close tags of joins and foreign text go in after those of the instances they
			// hold, so that tags sharing an end nest.
			for (JoinInstance joinInstance : backwardsJoins) {
				joinInstance.insertXMLCloseTag(doc, setup);
			}
			for (ForeignText foreign : backwardsForeign) {
				foreign.insertXMLCloseTag(doc, setup);
			}
			
			OutputStreamWriter plainOut = 
				new OutputStreamWriter(new FileOutputStream(file), charset);
			try {
				(new DefaultEditorKit()).write(plainOut, doc, 1, doc.getLength() - 1);
			} finally {
				plainOut.close();
			}
		} finally {
			global.finishProgress();

			try {

				// Tags come out in the finally, so the live document returns to its untagged state
				// even when writing fails.
				for (Instance instance : instances.values()) {
					instance.removeLastXMLTags(doc);
				}

				for (JoinInstance joinInstance : allJoins.values()) {
					joinInstance.removeLastXMLTags(doc);
				}

				for (ForeignText foreign : allForeign.values()) {
					foreign.removeLastXMLTags(doc);
				}
				parseSpecialEntities(this.getStartOfDoc(), this.getEndOfDoc());
				
				// Spans of a not-processed language, shown at the start of the export, are hidden
				// again.
				for (ForeignText foreign : allForeign.values()){
					if (!setup.isLanguageToProcess(foreign.getLanguage())){
						displayForeignAsNotAllowedLanguage(foreign);
					}
				}

			} finally {				
				global.unlockFinishProgress();
				global.finishProgress();
			}
		}
		
		documentChanged = false;
		return true;
	}
	
	public AttributeSet getAttributesAtPos(int pos){
		return doc.getCharacterElement(pos).getAttributes();
	}
	
	/**
	 * pos must lie inside the document, or getText throws BadLocationException.
	 */
	public boolean isCharAtPosLetter(int pos) throws BadLocationException{
		return Character.isLetter(doc.getText(pos, 1).charAt(0));
	}
	
	/**
	 * Offset 0 is the leading newline added on load, not the first character of the text.
	 */
	public int getStartOfDoc(){
		return 0;
	}
	
	public int getEndOfDoc(){
		return getDocLength();
	}
	
	/**
	 * Stores the dictionary's suggestions for the holder's spelling, scored with the current
	 * confidence weights; limit is passed through.
	 */
	public void findReplacementsForWord(
		WordHolder word, int limit){
		word.setReplacements(
			lud.findReplacements(
				word.getWord(),
				limit,
				confidenceWeights
			)
		);
	}

	public String[] getShortCounts() {
		return shortCounts;
	}
	/**
	 * Column names in the order getStats writes its tab-separated values, plus a leading File
	 * column that getStats leaves to the caller.
	 */
	public static String getStatsHeader() {
		return "File\tTotal Words\tVariants\tNormalised\tNon-variants\tTotal Tokens\tVariant Tokens\tNormalised Tokens\tNon-variant Tokens";
	}

	/**
	 * Counts distinct spellings and tokens per category; a spelling counts in every category where
	 * it has at least one instance. A holder with 3 variant tokens and 1 normalised token adds 1
	 * to Variants and to Normalised, and 4 to the token total.
	 */
	public String getStats() {

		int wordsCount = words.size();
		int variantsCount = 0;
		int replacedCount = 0;
		int correctCount = 0;

		int variantTokenCount = 0;
		int replacedTokenCount = 0;
		int correctTokenCount = 0;
		for (WordHolder wh : words) {
			variantTokenCount += wh.getVariantsSize();
			replacedTokenCount += wh.getReplacedSize();
			correctTokenCount += wh.getCorrectSize();
			if (wh.isAtleastOneInstanceAVariant()) {
				variantsCount++;
			}
			if (wh.isAtleastOneInstanceAReplaced()) {
				replacedCount++;
			}
			if (wh.isAtleastOneInstanceACorrect()) {
				correctCount++;
			}
		}

		int tokenCount = variantTokenCount + replacedTokenCount + correctTokenCount;

		return wordsCount + "\t" + variantsCount + "\t" + replacedCount + "\t"
			+ correctCount + "\t" + tokenCount + "\t" + variantTokenCount + "\t"
			+ replacedTokenCount + "\t" + correctTokenCount;
	}

	/**
	 * Same counts as getStats, returned as a NormalisationStats for the given file name.
	 */
	public NormalisationStats getNormalisationResults(String filename) {
		int wordsCount = words.size();
		int variantsCount = 0;
		int replacedCount = 0;
		int correctCount = 0;

		int variantTokenCount = 0;
		int replacedTokenCount = 0;
		int correctTokenCount = 0;
		for (WordHolder wh : words) {
			variantTokenCount += wh.getVariantsSize();
			replacedTokenCount += wh.getReplacedSize();
			correctTokenCount += wh.getCorrectSize();
			if (wh.isAtleastOneInstanceAVariant()) {
				variantsCount++;
			}
			if (wh.isAtleastOneInstanceAReplaced()) {
				replacedCount++;
			}
			if (wh.isAtleastOneInstanceACorrect()) {
				correctCount++;
			}
		}

		int tokenCount = variantTokenCount + replacedTokenCount + correctTokenCount;
		return new NormalisationStats(filename, wordsCount, variantsCount,
			replacedCount, correctCount, tokenCount, variantTokenCount,
			replacedTokenCount, correctTokenCount);
	}
	/**
	 * Each relay calls the listeners for the event's type, then the all-types listeners; type must
	 * have a list in changeListeners, as every WordHolder type does from the constructor.
	 */
	@Override
	public void holderEmptied(InstanceHolder<? extends Instance> holder, 
		Instance lastRemoved, int type) { 
		for (HolderChangeListener hcl : changeListeners.get(type)){
			hcl.holderEmptied(holder, lastRemoved, type);
		}
		for (HolderChangeListener hcl : allTypesChangeListeners){
			hcl.holderEmptied(holder, lastRemoved, type);
		}
	}
	@Override
	public void holderFilled(InstanceHolder<? extends Instance> holder, 
		Instance lastAdded, int type) {
		for (HolderChangeListener hcl : changeListeners.get(type)){
			hcl.holderFilled(holder, lastAdded, type);
		}
		for (HolderChangeListener hcl : allTypesChangeListeners){
			hcl.holderFilled(holder, lastAdded, type);
		}
	}
	/**
	 * Passed to the listeners of every type and then to the all-types listeners.
	 */
	@Override
	public void suppressChanges() {
		for (int type : changeListeners.keySet()) {
			for (HolderChangeListener hcl : changeListeners.get(type)) {
				hcl.suppressChanges();
			}
		}
		for (HolderChangeListener hcl : allTypesChangeListeners) {
			hcl.suppressChanges();
		}
	}
	@Override
	public void unSuppressChanges() {
		for (int type : changeListeners.keySet()) {
			for (HolderChangeListener hcl : changeListeners.get(type)) {
				hcl.unSuppressChanges();
			}
		}
		for (HolderChangeListener hcl : allTypesChangeListeners) {
			hcl.unSuppressChanges();
		}
	}
	@Override
	public void instanceAboutToChange(Instance instance, int type) {
		for (HolderChangeListener hcl : changeListeners.get(type)) {
			hcl.instanceAboutToChange(instance, type);
		}
		for (HolderChangeListener hcl : allTypesChangeListeners) {
			hcl.instanceAboutToChange(instance, type);
		}
	}
	@Override
	public void instanceChanged(Instance instance, int type) {
		for (HolderChangeListener hcl : changeListeners.get(type)) {
			hcl.instanceChanged(instance, type);
		}
		for (HolderChangeListener hcl : allTypesChangeListeners) {
			hcl.instanceChanged(instance, type);
		}
	}
	@Override
	public void listChanged(InstanceHolder<? extends Instance> holder, int type) {
		for (HolderChangeListener hcl : changeListeners.get(type)) {
			hcl.listChanged(holder, type);
		}
		for (HolderChangeListener hcl : allTypesChangeListeners) {
			hcl.listChanged(holder, type);
		}
	}
	
	/**
	 * The offset is turned into a Position for the lookup; one outside the document throws
	 * BadLocationException.
	 */
	public Instance getInstanceAt(int start) throws BadLocationException {
		return instances.getElementAt(doc.createPosition(start));
	}
	
	public ForeignText getForeignAt(int start) throws BadLocationException {
		return allForeign.getElementAt(doc.createPosition(start));
	}
	
	public Collection<Instance> getInstances(int start, int end) 
		throws BadLocationException{
		return instances.getElementsInSpan(
			doc.createPosition(start),
			doc.createPosition(end)
		);
	}
	
	public TreeSet<Instance> getInstances(int type){
		return instances.getInstances(type);
	}
	public Instance getFirstInstance(int type){
		return instances.getFirstInstance(type);
	}
	public Instance getLastInstance(int type){
		return instances.getLastInstance(type);
	}
	public Instance getNextInstance(int type, Instance current){
		return instances.getNextInstance(type, current);
	}
	public Instance getPreviousInstance(int type, Instance current){
		return instances.getPreviousInstance(type, current);
	}
	public int getPosition(Instance instance){
		return instances.getPosition(instance);
	}
	
	public int getTokenCount(){
		return instances.size();
	}
	
	public int getTokenCount(int type){
		return instances.getTokenCount(type);
	}

	public Charset getCharset(){
		return charset;
	}

	/**
	 * Takes the new setup for later processing without reparsing the document; with "detect" the
	 * charset goes back to the platform default, dropping any guess made by readFile.
	 */
	public void changeSetup(Setup setup) {
		this.setup = setup;
		setForeignLanguages(setup.getLanguages());
		if (setup.getEncoding().equals("detect")){
			charset = Charset.defaultCharset();
		} else {
			charset = Charset.forName(setup.getEncoding());
		}
	}
	
	public void fireIgnoreEvent(IgnorableText it){
		for (IgnorableTextListener itl : ignorableTextListeners){
			itl.ignore(it);
		}
	}
	
	public void fireUnIgnoreEvent(IgnorableText it){
		for (IgnorableTextListener itl : ignorableTextListeners){
			itl.unIgnore(it);
		}
	}
	
	public void addIgnorableTextListener(IgnorableTextListener itl){
		ignorableTextListeners.add(itl);
	}
	
	public void removeIgnorableTextListener(IgnorableTextListener itl){
		ignorableTextListeners.remove(itl);
	}

	/**
	 * Writes newText over the span between start and end. With replaceEntities, entities in the
	 * span are reverted and dropped first and the span is decoded again afterwards. The new text
	 * takes the attributes of the span's first character.
	 */
	@Override
	public void replaceText(Position start, Position end, String newText, 
		boolean replaceEntities) throws BadLocationException {

		// remove any entity list elements in this span
		if (replaceEntities){
			removeAndRevertEntities(start, end);
		}
		int startInt = start.getOffset();
		
		AttributeSet atts = doc.getCharacterElement(start.getOffset()).getAttributes();
		Collection<DocumentElement> startAffectedElements = 
			new ArrayList<>();

		// save the start positions of anything in list elements
		for (DocumentElementList<? extends DocumentElement> elementList : elementLists){
			DocumentElement startElement = 
				elementList.getElementWithStart(start);
			if (startElement != null){
				startElement.saveStart();
				startAffectedElements.add(startElement);
			}
		}
		// do the actual replacing: the new text goes in after the old before the old is removed,
		// so that a Position at the span's start, such as the end of an entity before it, stays
		// out of the new text
		int oldLength = end.getOffset() - startInt;
		doc.insertString(startInt + oldLength, newText, atts);
		doc.remove(startInt, oldLength);
		// restore the start positions of anything in list elements
		for (DocumentElement element : startAffectedElements){
			element.restoreStart(doc, 0);
		}
		// end is read after the replacement, so the span decoded is where the new text now lies.
		if (replaceEntities){
			parseSpecialEntities(startInt, end.getOffset());
		}
		
		
	}

	/**
	 * Drops each ignored span in the range and tells the listeners it is no longer ignored.
	 */
	@Override
	public void removeIgnored(Position start, Position end) {
		Collection<IgnorableText> ignoredInRange = 
			ignored.getElementsInSpan(start, end);
		for (IgnorableText it : ignoredInRange){
			ignored.remove(it.getStart());
			fireUnIgnoreEvent(it);
		}
	}

	/**
	 * Runs ignoreText over the Positions' current offsets.
	 */
	@Override
	public void parseIgnored(Position start, Position end)
		throws BadLocationException {
		ignoreText(start.getOffset(), end.getOffset());		
	}

	/**
	 * Removes each foreign span in the range, showing its contents again, and returns the removed
	 * spans; with saveStart their starts are saved first.
	 */
	@Override
	public Collection<ForeignText> removeForeign(Position start, Position end, boolean saveStart)
		throws BadLocationException, InvalidInstanceChangeException {
		Collection<ForeignText> foreignInRange = 
			allForeign.getElementsInSpan(start, end);
		for (ForeignText ft : foreignInRange){
			if (saveStart){
				ft.saveStart();
			}
			removeForeign(ft);
		}
		return foreignInRange;
	}

	@Override
	public void restoreForeign(Collection<ForeignText> foreignToRestore)
		throws BadLocationException {
		for (ForeignText ft : foreignToRestore){
			addForeign(ft);
		}		
	}
	
	/**
	 * Restores each span's start and end with the given offset before re-adding it.
	 */
	@Override
	public void restoreForeign(Collection<ForeignText> foreignToRestore, 
		int offset) 
		throws BadLocationException {
		for (ForeignText ft : foreignToRestore){
			ft.restoreStartAndEnd(doc, offset);
			addForeign(ft);
		}		
	}

	/**
	 * Joins leave the list only; their text is not touched.
	 */
	@Override
	public Collection<JoinInstance> removeJoins(Position start, Position end, boolean saveStart) {
		Collection<JoinInstance> joinsInRange =
			allJoins.getElementsInSpan(start, end);
		for (JoinInstance join : joinsInRange){
			if (saveStart){
				join.saveStart();
			}
			allJoins.remove(join.getStart());
		}
		return joinsInRange;
	}

	@Override
	public void restoreJoins(Collection<JoinInstance> joinsToRestore) throws BadLocationException {
		for (JoinInstance join : joinsToRestore){
			allJoins.put(join.getStart(), join);
		}
	}
	
	@Override
	public void restoreJoins(Collection<JoinInstance> joinsToRestore, int offset) 
		throws BadLocationException {
		for (JoinInstance join : joinsToRestore){
			join.restoreStartAndEnd(doc, offset);
			allJoins.put(join.getStart(), join);
		}
	}

	/**
	 * Takes each instance in the range out of its holder and returns them, so restoreInstances can
	 * put them back.
	 */
	@Override
	public Collection<Instance> removeInstances(Position start, Position end,
		boolean saveStart) {
		Collection<Instance> instancesInRange = 
			instances.getElementsInSpan(start, end);
		for (Instance instance : instancesInRange){
			if (saveStart){
				instance.saveStart();
			}
			instance.removeSelfFromHolder();
		}
		return instancesInRange;
	}

	@Override
	public void restoreInstances(Collection<Instance> instancesToRestore)
		throws BadLocationException {
		for (Instance instance : instancesToRestore){
			instance.addSelfToHolder();
		}
	}
	
	@Override
	public void restoreInstances(Collection<Instance> instancesToRestore, int offset)
		throws BadLocationException {
		for (Instance instance : instancesToRestore){
			instance.restoreStartAndEnd(doc, offset);
			instance.addSelfToHolder();
		}
	}

	/**
	 * Reads words in the range; offsets already holding an instance are skipped.
	 */
	@Override
	public void parseInstances(Position start, Position end)
		throws BadLocationException {
		newReadWords(start.getOffset(), end.getOffset());
		
	}
	
	/**
	 * String counterpart of parseSpecialEntities for text outside the document, such as attribute
	 * values: applies each configured mapping, then numeric references, filling entitiesFound with
	 * replacement to original. For mappings the original recorded is the regex key, for numeric
	 * references the matched text; "ab&#x41;" gives "abA" with "A" mapped to "&#x41;". Equal
	 * replacements from different originals keep only the last.
	 */
	public String getTextWithReplacedEntities(String text, 
		Map<String, String> entitiesFound){
		String currentText = "" + text;
		
		for (Entry<String, String> entityMapping : setup.getEntities().entrySet()) {
			StringBuffer buffer = new StringBuffer();
			Pattern emPattern = Pattern.compile(entityMapping.getKey());
			Matcher emMatcher = emPattern.matcher(currentText);
			while (emMatcher.find()) {	
				// The mapping value is taken as it stands, as parseSpecialEntities inserts it.
				emMatcher.appendReplacement(
					buffer, 
					Matcher.quoteReplacement(entityMapping.getValue())
				);
				entitiesFound.put(
					entityMapping.getValue(),
					entityMapping.getKey()
				);
			}
			emMatcher.appendTail(buffer);
			currentText = buffer.toString();
		}
		
		
		Pattern entityPattern = Pattern.compile("&#?(x?)([a-fA-F0-9]+);");
		Matcher entityMatcher = entityPattern.matcher(currentText);
		StringBuffer buffer = new StringBuffer();
		while (entityMatcher.find()) {
			String hexPrefix = entityMatcher.group(1);
			String entity = entityMatcher.group(2);
			
			String entityRep = "";
			if (hexPrefix.isEmpty() && entity.matches("[0-9]+")) {
				int dec = Integer.parseInt(entity);
				char c = (char) dec;
				entityRep += c;
			} else {
				int hex = Integer.parseInt(entity, 16);
				char c = (char) hex;
				entityRep += c;
			}
			// quoteReplacement keeps '$' and '\' in the decoded character from being read as group
			// references.
			entityMatcher.appendReplacement(buffer, Matcher.quoteReplacement(entityRep));
			entitiesFound.put(
				entityRep,
				entityMatcher.group()
			);
		}
		entityMatcher.appendTail(buffer);
		
		return buffer.toString();
	}
	
	public boolean hasDocumentChanged(){
		return documentChanged;
	}
	
	/**
	 * ListChangeListener callback from the instance, join and foreign lists.
	 */
	public void listChanged(){
		documentChanged = true;
	}
}
