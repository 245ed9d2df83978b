package model.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import model.ConfidenceWeights;
import model.Globals;
import model.IgnoreCaseComparator;
import model.MethodScores;
import model.MethodScoresUpdate;
import model.Setup;
import model.SuggestedReplacement;

/*
 * This class functions as a client's dictionary, storing words and variants
 * and providing methods for looking up and amending data
 */
public class LookUpDictionary {

	// use the SC cache system?
	private boolean useCache = false;
	// TreeMap containing CCs
	private TreeMap<String, SuggestedReplacement> normalisationCache = new TreeMap<String, SuggestedReplacement>(new IgnoreCaseComparator());

	
	//TreeMap containing tree of words
	private TreeMap<Character, Node> words = new TreeMap<Character, Node>();
	//TreeMap containing tree of variants
	private TreeMap<Character, Node> variants = new TreeMap<Character, Node>();
	//TreeSet containing all rules
	private final TreeSet <Rule> rules = new TreeSet <Rule> ();
	//SoundexMap - lookup for word soundex
	private TreeMap<Character, Node> soundex = new TreeMap<Character, Node>();
	//SoundexMap2 - lookup for variant soundex
	private TreeMap<Character, Node> soundexKVL = new TreeMap<Character, Node>();
	//Lists of replacements form which to read in data
	private InputStream realListIS;
	private InputStream ruleListIS;
	private InputStream variantListIS;
	//reference to global class
	private static Globals global;
	
	// flags indicating change to data, whether it needs saving, and logging of changes
	private boolean wordsChanged, variantsChanged, rulesChanged;
	/**
	 * This is the pending change-log text for each list. It is appended to while the list is
	 * marked changed and cleared when the flag is cleared.
	 */
	private String wordsLog="", variantsLog="", rulesLog="";
	//list of data change listeners - listening for notification of changes to dictionary
	private Vector<DataChangeListener> dataChangeListeners = new Vector<DataChangeListener>();

	//setup object for finding folder containing training data
	private Setup setup;
	
	/**
	 * Create and popolate the dictionary
	 * @param setup
	 */
	public LookUpDictionary(Setup setup){
		changeSetup(setup);
	}
	
	/**
	 * Change the setup object this class uses
	 * @param setup
	 */
	public void changeSetup(Setup setup){
		this.setup = setup;
		global = Globals.getInstance();
		words = new TreeMap<Character, Node>();
		soundex = new TreeMap<Character, Node>();
		variants = new TreeMap<Character, Node>();
		soundexKVL = new TreeMap<Character, Node>();
		
		//initialise files - either read in from source, or from generated training files
		global.startIndeterminateProgress();
		global.writeProgressMessage("Initializing...");
		// The nested loaders each call finishProgress themselves. The lock taken here is released
		// in finally, just before the final finishProgress, even when loading fails.
		global.lockFinishProgress();
		
		try {
			File trainingFolder = setup.getTrainingFolder();
			trainingFolder.mkdirs();
			
			File wordsSource = new File(trainingFolder, "words.txt");
			File variantsSource = new File(trainingFolder, "variants.txt");
			File rulesSource = new File(trainingFolder, "rules.txt");

			boolean writeWordsFile = false;

			// Words must be loaded before variants, because variant loading looks up each
			// replacement with findWord.
			if (wordsSource.exists()){
				global.writeProgressMessage("Loading words.txt...");
				
				// read the words file, add all of its words to the database
				Word.readFile(wordsSource, new Word.WordAction(){
					@Override
					public void process(String word, int freq, boolean userAdded){
						// A repeated word keeps its first frequency, since addWord ignores words
						// already present.
						addWord(word, freq, userAdded);
					} } );
				// matching file - don't need to rewrite
				setWordsChanged(false, null);
			} else {
				// no trained words file - need to initialise dictionary from source files
				readInRealWordList();
				// This must follow readInRealWordList. This list only raises existing frequencies,
				// while the first one sums its repeats.
				readInScowlWordList();
				// now write words source once finished loading source word lists
				writeWordsFile = true;
			}

			// read in variants
			if (variantsSource.exists()){
				readVariantsList(variantsSource);
				// trained variants list found, no need to rewrite
				setVariantsChanged(false, null);
			} else {
				readOrigVariantList();
				variantsSource.createNewFile();
				// write the trained variants source
				writeVariantsToFile(variantsSource);
				// also rewrite the words source
				writeWordsFile = true;
			}

			//if words source needs writing (based on state of variants above...)
			if (writeWordsFile) {
				wordsSource.createNewFile();
				writeWordsToFile(wordsSource);
			}

			//rules file found or created above - read in rules too
			readInRules(rulesSource);

		} catch (IOException e){
			// Exception occurred, likely due to missing defualt datasets - fail!
			global.showException("Error occurred during initializing, if problem persists, re-install.", e);
		} finally{
			global.unlockFinishProgress();
			global.finishProgress();
		}
		
	}
	
	/**
	 * Read in the variants list in main dir of program
	 * @throws IOException
	 */
	private void readVariantsList(File variantsSource) throws IOException{
		global.writeProgressMessage("Loading variants.txt...");
		
		// initialise reading of variants
		LineNumberReader textIn = new LineNumberReader(new InputStreamReader(new
	             FileInputStream(variantsSource), "UTF-8"));
		
		String currentLine = "file not ready";
	    String[] currentLineArray;
		

		try {
			
			String variant = null;

			while ((currentLine = textIn.readLine()) != null) { 
				currentLineArray = currentLine.split("\t");

				// headless, variant,
				// variant, word, picked,
				// variant, word, picked, isUserDefined
				switch (currentLineArray.length){
				case 1: variant = currentLineArray[0]; break;
				case 3: case 4: 
					
					// must have read in at least one variant header
					if (variant == null){
						// not new format - use the old one!
						readOldVariantsList(variantsSource);
						return;
					}
					
					// check to make sure line appears to be new format
					// third section should be a number
					// if not, assume old format replacement
					if (!currentLineArray[2].matches("[0-9]+")){
						readOldVariantsList(variantsSource);
						return;
					}
					
					// add any past words from variants file, and add variant with values found
					Word word = findWord(currentLineArray[1]);
					// A replacement word missing from the words tree gets a new Word with
					// frequency 1 that is never passed to addWord.
					if (word == null){
						word = new Word(currentLineArray[1], null, false, 1);
					}
					addVariant(variant, word, Integer.parseInt(currentLineArray[2]), (currentLineArray.length == 4) && currentLineArray[3].equals("#"));
					break;
				default:
					// not new format - use the old one!
					readOldVariantsList(variantsSource);
					return;
				}
			}  
	    } finally{
		    textIn.close();
	    }  
	}
	
	

	/**
	 * Reads in the old variant format
	 * Variants file had previously used a single line formatting:
	 * variant, replacement
	 * This method has added a mapping to 3 column format:
	 * @throws IOException
	 */
	private void readOldVariantsList(File variantsSource) throws IOException{
		// initialise reading of variants
		LineNumberReader textIn = new LineNumberReader(new InputStreamReader(new
	             FileInputStream(variantsSource), "UTF-8"));
		
		String currentLine = "file not ready";
	    String[] currentLineArray;
		
		try {
			
			while ((currentLine = textIn.readLine()) != null) { 
				currentLineArray = currentLine.split("\t");
				
				
				// must be either:
				// variant, word, [#]
				// or old format longer line:
				// pos, postag, variant, replacement, ignorecase, confidence
				switch (currentLineArray.length){
				// Any other column count aborts loading with an IOException, which changeSetup
				// reports. Column 0 is the variant and column 1 the word, or columns 2 and 3 in the
				// six-column layout. The pick count is always 1, and '#' in column 2 marks the pair
				// user-added.
				case 2: case 3: case 6: break;
				default: 
					throw new IOException("New variant file load failed, old variant file lines must contain 2, 3 or 6 columns. Please consult userguide for correct formatting. Also ensure file is UTF-8");
				}
				int variantColumn = (currentLineArray.length == 6) ? 2 : 0;

				// add any past words from variants file, and add variant with values found
				Word word = findWord(currentLineArray[variantColumn + 1]);
				if (word == null){
					word = new Word(currentLineArray[variantColumn + 1], null, false, 1);
				}
				addVariant(currentLineArray[variantColumn], word, 1, (currentLineArray.length > 2) && currentLineArray[2].equals("#"));
			}  
			
	    } finally{
		    textIn.close();
	    }  
	}
	
	public void addDataChangeListener(DataChangeListener listener){
		dataChangeListeners.add(listener);
	}
	
	public void removeDataChangeListener(DataChangeListener listener){
		dataChangeListeners.remove(listener);
	}
	
	
	/**
	 * Read in the variants list in main dir of program
	 * @throws IOException
	 */
	private void readOrigVariantList() throws IOException{
		
		// initialise reading of variants
	    String currentLine = "file not ready";
	    String[] currentLineArray = new String[3];
	    String currentVariant;
	    String currentWord;
	    boolean invalidWord = false;

		global.startIndeterminateProgress();
		global.writeProgressMessage("Reading variant list...");

		//clear variants lookup structure
		variants = new TreeMap<Character, Node>();

		variantListIS = LookUpDictionary.class.getResourceAsStream("predef/variantlist.txt");
	    if (variantListIS == null){
	    	global.showException("Error occurred reading default variant list", new FileNotFoundException("Default variant list not found"));
	    	global.finishProgress();
	    	return;
	    }
	    
	    LineNumberReader textIn = new LineNumberReader(new InputStreamReader(variantListIS));
	    try {
			//read in all real words and count them
			while (!currentLine.equals("end")) {
				//scroll through file adding replacements
				if (textIn.ready() ){
					currentLine = textIn.readLine();
					//if not finished, check for replacements
					if (!currentLine.equals("end")){
						//split the line
						currentLineArray = currentLine.split("\t");
						//word with most occurances is first
						currentVariant = currentLineArray[1].trim();
						//second is fewer
						currentWord = currentLineArray[2].trim();
						
						invalidWord = false;
						//check the first word
						if (!WordUtilities.isValidWord(currentWord)){
							invalidWord = true;
						} else if (currentWord.endsWith("'") || currentWord.startsWith("'")){
							invalidWord = true;
						}
						//check the second word
						if (!WordUtilities.isValidWord(currentVariant)){
							invalidWord = true;
						}
						//return if there was a problem
						if (! invalidWord){
							// maybe word has already been read in, maybe not so add it and check
							Word word = findWord(currentWord);
							if (word == null){
								word = new Word(currentWord, null, false, 1);
							}

							// add the variant
							addVariant(currentVariant, word, 1, false);
						}
					}
				
				}
			}  
			// addVariant() will not mark data as changed for us...
			setVariantsChanged(true, Globals.NEW_LINE + "Variants list (re)initialized");
		} catch (IOException e){
			global.showException("Error occurred reading default variant list", e);
		} finally{
	    	global.finishProgress();
			textIn.close();
		}
		
	}
	
	/**
	 * Read in the SCOWL word lists
	 * From directory inside program directory
	 * @throws IOException
	 */
	private void readInScowlWordList() throws IOException{

		//get the files in the specified directory
		File scowlFolder = new File("scowl/");
		File[] files = scowlFolder.listFiles();
		if (files == null || files.length < 1) {
			global.showException("Error occurred reading SCOWL word list, please reinstall.", 
					new FileNotFoundException("SCOWL word lists not found"));
			global.finishProgress();
			return;
		}
		
		// starting progress bar for reading in words file by file
		global.startProgress(files.length);
		global.writeProgressMessage("Reading SCOWL word lists...");


		int count = 0;
		// read each file in, adding new words found
		for (File file : files){
			// name.extension
			if (file.getName().matches("[^\\.]+\\.[0-9]{2}")){
				LineNumberReader textIn = new LineNumberReader(new FileReader(file));
				try {
					String currentLine = "file not ready";
					//find frequency from file name extension
					int freq = 100 - Integer.parseInt(file.getName().substring(file.getName().lastIndexOf('.') + 1));
					int notReadyCount = 0;
					//check file is ready to read
					while (!textIn.ready() && notReadyCount < 1000){
						notReadyCount++;
						System.out.println(file.getName() + " not ready.");
					}
					//read and add each word as we go...
					while ((currentLine = textIn.readLine()) != null) {
						// validate read data
						if (!currentLine.equals("")){
							String currentWord = currentLine.trim();
							if (WordUtilities.isValidWord(currentWord)
									&& !currentWord.endsWith("'")
									&& !currentWord.startsWith("'")
									&& !addWord(currentWord, freq, false)){
								// if not a new word, keep the higher of the two frequencies
								Word exists = findWord(currentWord);
								// A word seen before keeps the higher of the two frequencies
								// rather than the sum.
								exists.setFreq(Math.max(exists.getFreq(), freq));
							}
						}
					}  
				} catch (FileNotFoundException e){
						global.showException("Error occurred reading SCOWL word lists", e);
						global.finishProgress();
				} catch (IOException e){
					global.showException("Error occurred reading SCOWL word lists", e);
					global.finishProgress();
				} finally{
					textIn.close();
				}
			}
			// update progress bar
			count++;
			global.setProgressCurrent(count);
		}
    	global.finishProgress();
	}
	
	/**
	 * Read in the BNC word lists in held in a resource of the program, 
	 * if this resource cannot be found then show an exception
	 * @throws IOException
	 */
	private void readInRealWordList() throws IOException{
		
		global.startIndeterminateProgress();
		global.writeProgressMessage("Reading BNC Word List...");

		realListIS = LookUpDictionary.class.getResourceAsStream("predef/realwordlist.txt");
	    if (realListIS == null){
	    	global.showException("Error occurred reading BNC Word List", new FileNotFoundException("BNC Word list not found"));
	    	global.finishProgress();
	    	return;
	    }

		LineNumberReader textIn = new LineNumberReader(new InputStreamReader(realListIS));
		String currentLine = "file not ready";
	    String[] currentLineArray = new String[7];
	    String currentWord;
	    // holds number of occurrences and the range of files in which the word occurs from the BNC word list file
	    int currentRange = 0;
	    int currentFreq = 0;

	    try {
			//read in all real and count them
			while (!currentLine.equals("end")) {
				//scroll through file
				if (textIn.ready() ){
					currentLine = textIn.readLine();
					if (!currentLine.equals("end")){
						currentLineArray = currentLine.split("\t");
						// There are three line kinds. With ':' in column 3, the line gives word,
						// frequency and range. With '@' in column 1, the word is in column 3 and
						// keeps the previous line's range. Any other line only updates frequency
						// and range, and adds no word.
						if (currentLineArray[3].equals(":")){
							currentWord = currentLineArray[1].trim();
							currentFreq = Integer.parseInt(currentLineArray[4]);
							currentRange = Integer.parseInt(currentLineArray[5]);
						} else if (currentLineArray[1].equals("@")){
							currentWord = currentLineArray[3].trim();
							currentFreq = Integer.parseInt(currentLineArray[4]);
						} else {
							currentFreq = Integer.parseInt(currentLineArray[4]);
							currentRange = Integer.parseInt(currentLineArray[5]);
							continue;
						}
						// A word needs a range of at least 50 and a frequency of at least 1. If
						// the word is already loaded, the frequencies are summed.
						if (WordUtilities.isValidWord(currentWord)
								&& !currentWord.endsWith("'")
								&& !currentWord.startsWith("'")
								&& currentRange >= 50
								&& currentFreq >= 1
								&& !addWord(currentWord, currentFreq, false)){
							Word exists = findWord(currentWord);
							exists.setFreq(exists.getFreq()+currentFreq);
						}
					}
				}  
			}    
			// always add I and a
			addWord("I", 8875, false);
			addWord("a", 21626, false);
			setWordsChanged(true, Globals.NEW_LINE + "Words list (re)initialized");
	    } catch (IOException e){
			global.showException("Error occurred reading BNC word list", e);
		} finally{
			global.finishProgress();
			textIn.close();
		}
	  
	}
	
	/**
	 * Read in the rules from the rules file in the training folder
	 * @throws IOException 
	 */
	public void readInRules() throws IOException{
		File rulesSource = new File(setup.getTrainingFolder(), "rules.txt");
		readInRules(rulesSource);
	}
	
	/**
	 * Write out rules list
	 * @throws IOException 
	 */
	public void writeRulesToFile() throws IOException{
		File rulesSource = new File(setup.getTrainingFolder(), "rules.txt");
		writeRulesToFile(rulesSource);
	}
	
	/**
	 * Read in the rules from a file formatted in 3 column layout
	 * POSFilter, find, replace
	 * @param rulesSource - file of rules in new format
	 * @throws IOException 
	 */
	private void readInRules(File rulesSource) throws IOException{
		if (rulesSource.exists()){
			
			global.writeProgressMessage("Loading rules.txt...");
			
			//clear any rules already loaded
			rules.clear();

			// new format found - read in rules list
			Rule.readFile(rulesSource, new Rule.RuleAction(){
				@Override
				public void process(
						String original,
						String replacement,
						Rule.Position position,
						boolean userAdded) {
					// Rules live in a TreeSet, so a rule equal to one already loaded is dropped.
					rules.add(new Rule(original, replacement, position, userAdded));
				}
			});
			
			// just loaded data from rules file, so data and file match
			setRulesChanged(false, null);
		} else {
			// read in default rules, and create new file to occupy
			// the empty file with the defaults in it
			readInDefaultRules();
			// The defaults are written straight away, so the next start finds rules.txt.
			rulesSource.createNewFile();
			writeRulesToFile(rulesSource);
		}
	}
	
	/**
	 * Read in default rules from the rules file in predef dir
	 * @throws IOException
	 */
	private void readInDefaultRules() throws IOException{

		global.startIndeterminateProgress();
		global.writeProgressMessage("Reading default rules list...");
		rules.clear();
		
		ruleListIS = LookUpDictionary.class.getResourceAsStream("predef/rulelist.txt");
		
	    if (ruleListIS == null){
	    	global.showException("Error occurred reading default rule list", new FileNotFoundException("Default rule list not found"));
	    	global.finishProgress();
	    	return;
	    }
	    
	    LineNumberReader textIn = new LineNumberReader(new InputStreamReader(ruleListIS));
	    String currentLine = "file not ready";
	    String[] currentLineArray;
	    Rule r;
	    Rule.Position currentPos = Rule.Position.Anywhere;

	    try {
			//read in all real and count them
			while (!currentLine.equals("end")) { 
				//scroll through file
				if (textIn.ready() ){
					currentLine = textIn.readLine();
					// Lines starting with '#' are skipped, and the line "end" stops reading.
					if (!currentLine.equals("end") && currentLine.charAt(0) != '#'){
						currentLineArray = currentLine.split("\t");
						//check if rule needs to be at start or end of word
						if (currentLineArray[0].startsWith("^")){
							currentPos = Rule.Position.Start;
							//remove the special symbol
							currentLineArray[0] = currentLineArray[0].substring(1);
						} else if (currentLineArray[0].endsWith("$")){
							currentPos = Rule.Position.End;
							//remove the special symbol
							currentLineArray[0] = currentLineArray[0].substring(0, currentLineArray[0].length() - 1);
						} else {
							currentPos = Rule.Position.Anywhere;
						}
						//find_replace combination
						if (currentLineArray[1].equals(" ")){
							currentLineArray[1] = "";
						}
						//add the rule to the list of rules
						r = new Rule(currentLineArray[0], currentLineArray[1], currentPos, false);
						rules.add(r);
					}
				}  
			}
			//readin of default rules completed - so now rules differ from those on disk:
			setRulesChanged(true, Globals.NEW_LINE + "Rules list (re)initialized");
		} catch (IOException e){
			global.showException("Error occurred reading default rule list", e);
		} finally{
			global.finishProgress();
			textIn.close();
		}
	}
	
	/**
	 * Processes the given node and all its children in post order
	 * @param node
	 * @param processor
	 */
	public void postOrder(Node node, NodeProcessor processor){
		// Recursion depth equals the longest key in the tree.
		for (Node n : node.next.values()){
			postOrder(n, processor);
		}
		processor.processNode(node);
	}
	
	/**
	 * Processes the given node and all its children in pre order
	 * @param node
	 * @param processor
	 */
	public void preOrder(Node node, NodeProcessor processor){
		processor.processNode(node);
		for (Node n : node.next.values()){
			preOrder(n, processor);
		}
	}

	/**
	 * Write the rules to file
	 * @param rulesSource
	 * @throws IOException
	 */
	private void writeRulesToFile(File rulesSource) throws IOException{
		
		// The list file is overwritten while the change log is appended to. The log gets a
		// timestamped entry only when something changed and log text exists, and the flag is
		// cleared afterwards.
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(rulesSource), "UTF-8"));
		
		File logFile = new File(setup.getTrainingFolder(), "logs" + File.separator + "rules_change_log.txt");
		logFile.getParentFile().mkdirs();
		PrintWriter logWriter = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(logFile, true), "UTF-8"));
		
		global.startProgress(rules.size());
		global.writeProgressMessage("Saving rules list");
		
		try {
			for (Rule r : rules){
				r.writeToFile(writer);
			}
			if (rulesChanged){
				if (!rulesLog.isEmpty()){
					logWriter.println();
					logWriter.print(new Date(System.currentTimeMillis()) + ": ");
					logWriter.println(rulesLog);
				}
				setRulesChanged(false, null);
			}
		} finally {
			global.finishProgress();
			writer.close();
			logWriter.close();
		}
	}
	
	/**
	 * Write variants to file
	 * @throws IOException 
	 */
	public void writeVariantsToFile() throws IOException{
		File variantsSource = new File(setup.getTrainingFolder(), "variants.txt");
		writeVariantsToFile(variantsSource);
	}

	/**
	 * Write variants to file using new three column layout
	 * @param variantsFile
	 * @throws IOException
	 */
	private void writeVariantsToFile(File variantsFile) throws IOException{
		
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(variantsFile), "UTF-8"));
		File logFile = new File(setup.getTrainingFolder(), "logs" + File.separator + "variants_change_log.txt");
		logFile.getParentFile().mkdirs();
		PrintWriter logWriter = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(logFile, true), "UTF-8"));
		
		global.startIndeterminateProgress();
		global.writeProgressMessage("Saving variants list");
		
		try {

			// writing to variants
			
			// initialise variants root node for pre-order processing 
			Node variantsRoot = new Node('@');
			variantsRoot.next = variants;
			
			// write out each variant and each of its replacement variants too
			preOrder(variantsRoot, new NodeProcessor(){

				@Override
				public void processNode(Node node) {
					if (node.isWord()){
						VariantHolder vh = (VariantHolder)node;
						writer.println(vh.getVariantString());
						for (VariantReplacement vr : vh.getVariantReplacements()){
							//pick count of > 0 means not a blank line...
							if (vr.getPicked() > 0){
								// This is the layout readVariantsList expects: a header line
								// holding the variant, then '*', the word, the pick count and '#'
								// if user-added. Without '#' the line ends in a tab that split
								// drops, giving 3 columns instead of 4. Replacements never picked
								// are skipped, so a variant can be saved as a header alone.
								writer.println("*\t" + vr.getWordString() + "\t" + vr.getPicked() + "\t" + (vr.isUserAdded() ? "#" : ""));
							}
						}
					}
				}
				
			});
			
			if (variantsChanged){
				if (!variantsLog.isEmpty()){
					logWriter.println();
					logWriter.print(new Date(System.currentTimeMillis()) + ": ");
					logWriter.println(variantsLog);
				}
				setVariantsChanged(false, null);
			}
			
		} finally{
			global.finishProgress();
			writer.close();
			logWriter.close();
		}
	}
	
	/**
	 * Write words to file
	 * @throws IOException 
	 */
	public void writeWordsToFile() throws IOException{
		File wordsSource = new File(setup.getTrainingFolder(), "words.txt");
		writeWordsToFile(wordsSource);
	}
	
	/**
	 * Write the words list to the specified file
	 * @param wordsSource
	 * @throws IOException
	 */
	private void writeWordsToFile(File wordsSource) throws IOException{
		//setup the varous writers
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(wordsSource), "UTF-8"));
		File logFile = new File(setup.getTrainingFolder(), "logs" + File.separator + "words_change_log.txt");
		logFile.getParentFile().mkdirs();
		PrintWriter logWriter = new PrintWriter(new OutputStreamWriter
				(new FileOutputStream(logFile, true), "UTF-8"));
		
		global.startIndeterminateProgress();
		global.writeProgressMessage("Saving dictionary");
		try {
			// writing to file
						
			// initialise words root node for pre order processing
			Node wordsRoot = new Node('@');
			// The dummy root lets preOrder walk the whole top-level map. Because every level is a
			// TreeMap, words are written in character order.
			wordsRoot.next = words;
			
			// write out each word
			preOrder(wordsRoot, new NodeProcessor(){

				@Override
				public void processNode(Node node) {
					if (node.isWord()){
						((Word)node).writeToFile(writer);
					}
				}
				
			});
			
			//if the words have changed the write a log of changes
			if (wordsChanged){
				if (!wordsLog.isEmpty()){
					logWriter.println();
					logWriter.print(new Date(System.currentTimeMillis()) + ": ");
					logWriter.println(wordsLog);
				}
				setWordsChanged(false, null);
			}
		} finally{
			global.finishProgress();
			writer.close();
			logWriter.close();
		}

	}
	
	/**
	 * Find the specified word in the dictionary tree - if it exists
	 * @param w - the word string
	 * @return Word matching, or null if none found
	 */
	private Word findWord(String w){
		String word = w.toLowerCase();
		char[] letters = word.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = words;
		// The lookup is lowercased, and an empty string is never a word. A path that exists but
		// ends in a plain node is only a prefix and gives null.
		if (letters.length == 0){
			return null;
		}
		if ((currentNode = current.get(letters[0])) == null){
			//no such word
			return null;
		}

		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//no such word
				return null;
			}
		}
		
		if (currentNode.isWord()){
			return (Word)currentNode;
		}
		
		return null;
	}
	
	/**
	 *  Adds a word as a user word at the specified position in the tree
	 * @param w
	 * @return word added, OR preexisting word with same String if exists
	 */
	public Word addUserWord(String w){
		//check the word doesn't already exist
		Word toReturn;
		// An existing word is returned unchanged, keeping its own user-added flag and frequency.
		if ((toReturn = findWord(w)) != null){
			return toReturn;
		}
		
		String word = w.toLowerCase();
		char[] letters = word.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = words;
		if ((currentNode = current.get(letters[0])) == null){
			
			//make path to word
			current.put(letters[0], currentNode = new Node(letters[0]));
		}
		
		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//make path to word
				current.put(letters[i], currentNode = new Node(letters[i]));
			}
		}
		
		if (currentNode.isWord()){
			return (Word)currentNode;
		}
		
		//place word in the endNode
		char lastletter = letters[letters.length-1];
		// New user words start at frequency 1 and are indexed by soundex like loaded words.
		current.remove(lastletter);
		current.put(lastletter, toReturn = new Word(word, currentNode, true, 1));
		
		//add onto soundex
		addSoundex(toReturn);
		
		return toReturn;
	}
	
	/**
	 * Remove the word from the soundex tree, pruning nodes left empty
	 * @param w
	 * @return true if the word was removed, false if it was not found
	 */
	private boolean removeSoundex(Word w){
		//stack to parents above soundex holder
		Vector<Node> nodePath = new Vector<Node>();
		
		String soundexCode = WordUtilities.getSoundexCode(w.toString());
		char[] letters = soundexCode.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = soundex;
		if ((currentNode = current.get(letters[0])) == null){
			//no such code
			return false;
		}
		
		for (int i = 1; i < letters.length; i++){
			// nodePath is built nearest-parent-first, as in removeWord.
			nodePath.add(0, currentNode);
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//no such code
				return false;
			}
		}
		
		if (currentNode.isWord()){
			SoundexHolder foundSoundex = (SoundexHolder)currentNode;
			if (!foundSoundex.removeWord(w)){
				return false;
			}
			//other words still share this code
			if (!foundSoundex.getWords().isEmpty()){
				return true;
			}
			
			//replace the holder with a plain node, then remove empty nodes
			nodePath.firstElement().next.put(foundSoundex.key, new Node(foundSoundex));
			Node child = nodePath.firstElement().next.get(foundSoundex.key);
			if (child.next.isEmpty()){
				for (Node node : nodePath){
					node.next.remove(child.key);
					if (node.isWord() || !node.next.isEmpty()){
						break;
					}
					child = node;
				}
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Remove the selected word from the tree data structure
	 * @param w
	 * @return true if node removed, false if word not found
	 */
	public boolean removeWord(String w){
		//stack to parents above word
		Vector<Node> nodePath = new Vector<Node>();
		
		String word = w.toLowerCase();
		char[] letters = word.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = words;
		if ((currentNode = current.get(letters[0])) == null){
			//no such word
			return false;
		}
		
		for (int i = 1; i < letters.length; i++){
			//using a stack, push nodes to remove if they become empty
			nodePath.add(0, currentNode);
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//no such word
				return false;
			}
		}
		
		if (currentNode.isWord()){
			Word foundWord = (Word)currentNode;

			//delete word from soundex
			removeSoundex(foundWord);

			//delete node until we find where to stop deleting
			if (nodePath.isEmpty()){
				//delete word node - can't delete as part of process
				words.put(foundWord.key, new Node(foundWord));
				return true;
			}
			
			//now remove empty nodes from word
			//delete word node - can't just delete as part of process
			nodePath.firstElement().next.put(foundWord.key, new Node(foundWord));
			//index of node to be deleted
			Node child = nodePath.firstElement().next.get(foundWord.key);
			//as long as child is the end of path - i.e. it was only word to specify that path
			if (child.next.isEmpty()){
				//for each node in stack -> delete potential parent node with child
				for (Node node : nodePath){
					//delete child node
					node.next.remove(child.key);
					//check if current node became a word when deleted previous child
					//check if node will be empty when child deleted
					if (node.isWord() || !node.next.isEmpty()){
						//if this is the case then stop removing nodes from tree
						break;
					}
					//else reassign child to remove parent from next iteration if empty
					child = node;
				}
			}		
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Recalculates all soundex codes of the dictionary
	 */
	public void recalculateSoundex(){
		global.startIndeterminateProgress();
		global.writeProgressMessage("Recalculating Soundex codes");
		try {
			// Both indexes are cleared and rebuilt from the two trees, so afterwards they hold
			// exactly the current words and variants.
			soundex.clear();
			Node wordsRoot = new Node('@');
			wordsRoot.next = words;
			
			postOrder(wordsRoot, new NodeProcessor(){

				@Override
				public void processNode(Node node) {
					if (node.isWord()){
						addSoundex((Word)node);
					}
				}
				
			});
			
			soundexKVL.clear();
			Node variantsRoot = new Node('@');
			variantsRoot.next = variants;
			
			postOrder(variantsRoot, new NodeProcessor(){

				@Override
				public void processNode(Node node) {
					if (node.isWord()){
						addSoundex((VariantHolder)node);
					}
				}
				
			});
			
		} finally{
			global.finishProgress();
		}
	}
	
	/**
	 *  Adds a word to the tree at the specified position
	 * @param w
	 * @return true if the word added, false if the word already existed in tree
	 */
	private boolean addWord(String w, int freq, boolean userAdded){
		String word = w.toLowerCase();
		char[] letters = word.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = words;
		if ((currentNode = current.get(letters[0])) == null){
			//make path to word
			current.put(letters[0], currentNode = new Node(letters[0]));
		}
		
		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//make path to word
				current.put(letters[i], currentNode = new Node(letters[i]));
			}
		}
		
		// An existing word is refused without touching its frequency. The loaders rely on this
		// false result to merge frequencies themselves.
		if (currentNode.isWord()){
			//can't add - return false
			return false;
		}
		
		//place word in the endNode
		char lastletter = letters[letters.length-1];
		// A plain node cannot become a Word in place. It is removed, and a Word built from it goes
		// under the same letter. Prefix nodes created above it stay plain.
		current.remove(lastletter);
		
		Word newWord = new Word(word, currentNode, userAdded, freq);

		current.put(lastletter, newWord);
		//add onto soundex
		addSoundex(newWord);
		
		return true;
	}
	
	/**
	 * Finds multiple words (from Key:Value lookups) matching the specified string
	 * @param w
	 * @return a set containing the replacements found
	 */
	public TreeSet<ReplacementWord> findKVMatches(String w){
		String word = w.toLowerCase();
		char[] letters = word.toCharArray();
		Node currentNode;
		TreeMap<Character, Node> current = variants;
		// An empty or unknown string gives an empty set, and replacements that fail
		// isLikelyReplacement or have no ReplacementWord are left out.
		TreeSet<ReplacementWord> matches = new TreeSet<ReplacementWord>();
		if (letters.length == 0){
			return matches;
		}
		if ((currentNode = current.get(letters[0])) == null){
			return matches;
		}

		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//no such word
				return matches;
			}
		}
		
		if (currentNode.isWord()){
			for (VariantReplacement v : ((VariantHolder)currentNode).getVariantReplacements()){
				if (WordUtilities.isLikelyReplacement(v.getVariantString(), v.getWordString())){
						ReplacementWord rw = v.getReplacement();
						if (rw != null) {
							matches.add(rw);
						}
				}
			}
			return matches;
		}
		
		return matches;
	}
	
	/**
	 * add a variant to the soundex table
	 * @param vh
	 * @return true if the word added, false if the word already existed in tree
	 */
	private boolean addSoundex(VariantHolder vh){
		String variantsoundex = WordUtilities.getSoundexCode(vh.getVariantString());
		char[] letters = variantsoundex.toCharArray();
		Node currentNode;
		if (letters.length == 0){
			System.out.println("Variant is empty, can't calculate soundex: " + vh);
			return false;
		}
		
		// Variants have their own soundex index, keyed by the code of the variant spelling,
		// separate from the words index.
		TreeMap<Character, Node> current = soundexKVL;
		if ((currentNode = current.get(letters[0])) == null){
			//make path to word
			current.put(letters[0], currentNode = new Node(letters[0]));
		}

		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//make path to word
				current.put(letters[i], currentNode = new Node(letters[i]));
			}
		}
		
		if (currentNode.isWord()){
			return ((VariantSoundexHolder)currentNode).addVariant(vh);
		}
		
		//place word in the endNode
		char lastletter = letters[letters.length-1];
		current.remove(lastletter);
		
		VariantSoundexHolder sh = new VariantSoundexHolder(variantsoundex, currentNode);
		current.put(lastletter, sh);
		return sh.addVariant(vh);
	}	
	
	/**
	 *  Calculates the soundex code then adds the word to the map at the position
	 *  indicated by its code, returns false if the word already existed at this position
	 * @param w
	 * @return true if the word added, false if the word already existed in tree
	 */
	private boolean addSoundex(Word w){
		String wordsoundex = WordUtilities.getSoundexCode(w.toString());
		char[] letters = wordsoundex.toCharArray();
		Node currentNode;
		if (letters.length == 0){
			return false;
		}
		
		TreeMap<Character, Node> current = soundex;
		if ((currentNode = current.get(letters[0])) == null){
			//make path to word
			current.put(letters[0], currentNode = new Node(letters[0]));
		}
		

		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//make path to word
				current.put(letters[i], currentNode = new Node(letters[i]));
			}
		}
		
		if (currentNode.isWord()){
			// Several words can share one code. The holder collects them, and its addWord result
			// is returned.
			return ((SoundexHolder)currentNode).addWord(w);
		}
		
		//place word in the endNode
		char lastletter = letters[letters.length-1];
		current.remove(lastletter);
		
		SoundexHolder sh = new SoundexHolder(wordsoundex, currentNode);
		current.put(lastletter, sh);
		return sh.addWord(w);
	}
	
	/**
	 * Find words and variant replacements matching the soundex code
	 * @param wtf the misspelling being checked
	 * @param s the soundex code
	 * @return a set containing the replacements represented by the code
	 */
	public TreeSet<ReplacementWord> findWordWithSoundex(String wtf, String s){
		char[] letters = s.toCharArray();
		Node currentNode;
		TreeSet<ReplacementWord> toReturn;
		
		if (letters.length == 0){
			return new TreeSet<ReplacementWord>();
		}
		
		TreeMap<Character, Node> current = soundex;
		toReturn = new TreeSet<ReplacementWord>();
		
		if (!((currentNode = current.get(letters[0])) == null)){
			boolean found = true;
			for (int i = 1; i < letters.length; i++){
				current = currentNode.next;
				if ((currentNode = current.get(letters[i])) == null){
					found = false;
					break;
				}
			}
			if (found && currentNode.isWord()){
				//check if the word is a likely replacement
				for (Word w : ((SoundexHolder)currentNode).getWords()){
					if (WordUtilities.isLikelyReplacement(wtf, w.getWord())){
						toReturn.add(new ReplacementWord(w, 1, null));
					}
				}
			}
		}
		
		// The variant index is searched with the same code whether or not the word index matched.
		current = soundexKVL;
		if ((currentNode = current.get(letters[0])) == null){
			//no soundexes found
			return toReturn;
		}

		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//no such word
				return toReturn;
			}
		}
		
		if (currentNode.isWord()){
			TreeSet<VariantHolder> vhs = ((VariantSoundexHolder)currentNode).getVariants();
			for (VariantHolder vh : vhs){
				for (VariantReplacement vr : vh.getVariantReplacements()){
					if (WordUtilities.isLikelyReplacement(wtf, vr.getWordString())){
						ReplacementWord rw = vr.getReplacement();
						if (rw != null){
							// Matches found through variant spellings are scored at 0.8 of their
							// replacement's score, while direct word matches above score 1.
							toReturn.add(new ReplacementWord(rw.getWord(), rw.getScore() * 0.8, null));
						}
					}
				}
			}
			return toReturn;
		}
		
		return toReturn;		
	}

	/**
	 * Adds the variant at the specified location
	 * @param v
	 * @param rep
	 * @param picked
	 * @return the variant replacement added or already existing (with pre-set frequency) or null if could not add
	 */
	private VariantReplacement addVariant(String v, Word rep, int picked, boolean userAdded){
		// The variant is lowercased, and an empty variant returns null. This method never sets
		// variantsChanged, so each caller marks the change itself.
		String variant = v.toLowerCase();
		char[] letters = variant.toCharArray();
		VariantReplacement newVR;
		Node currentNode;
		TreeMap<Character, Node> current = variants;
		if (letters.length == 0){
			return null;
		}
		if ((currentNode = current.get(letters[0])) == null){
			//make path to variant
			current.put(letters[0], currentNode = new Node(letters[0]));
		}
		
		for (int i = 1; i < letters.length; i++){
			current = currentNode.next;
			if ((currentNode = current.get(letters[i])) == null){
				//make path to variant
				current.put(letters[i], currentNode = new Node(letters[i]));
			}
		}
		
		// An existing holder just gets one more replacement. A null return means the holder
		// refused it.
		if (currentNode.isWord()){
			newVR = new VariantReplacement((VariantHolder)currentNode, rep, picked, userAdded, this);
			if (((VariantHolder)currentNode).addVariant(newVR)) {
				return newVR;
			} else {
				return null;
			}
		}
		
		//place word in the endNode
		char lastletter = letters[letters.length-1];
		current.remove(lastletter);
		// As with words, the plain end node is swapped for a holder built from it. A new holder is
		// indexed in soundexKVL before its first replacement is attached.
		VariantHolder vh = new VariantHolder(variant, currentNode);
		current.put(lastletter, vh);
		
		//add variant to soundex
		addSoundex(vh);

		newVR = new VariantReplacement(vh, rep, picked, userAdded, this);
		if (vh.addVariant(newVR)){
			return newVR;
		} else {
			return null;
		}
	}

	public VariantReplacement addUserVariant(String v, String rep){
		// checkWords also accepts hyphen- or space-joined strings whose parts are all known words.
		// An unknown replacement becomes a user-added Word that is never passed to addWord.
		Word repWord = checkWords(rep);
		if (repWord == null){
			//add rep as word!
			repWord = new Word(rep, null, true, 1);
		}
		VariantReplacement newVR = addVariant(v, repWord, 1, true);
		if (newVR != null){
			// The change and its log entry are recorded only when addVariant accepted the pair.
			setVariantsChanged(true, Globals.NEW_LINE + "added: " + v + " -> " + rep);
		}
		return newVR;
		
	}
	
	/**
	 * Determines whether the word is valid (in capital or lowercase), or
	 * whether the parts of the string (separated by spaces or hyphens)
	 * are already in the dictionary.
	 * @param w
	 * @return a word (if matching or valid concatenation) or null if does not exist in any form
	 */
	public Word checkWords(String w){
		Word word;
		if ((word = findWord(w)) != null){
			//simplest case - string matches word exactly
			return word;
		} else {
			//otherwise look for parts of the String to match
			String[] split = w.split("[-\\s]{1}");
			if (split.length > 1){
				//multi-word replacement - valid
				boolean useradded = false;
				for (String s : split){
					//make sure each part is at least 2 chars
					if (s.length() < 2){
						return null;
					}
					//check each split part is valid
					if ((word = findWord(s)) == null){
						return null;
					} else if (word.isUserAdded()){
						//if any word is user added, then so is this new word...
						useradded = true;
					}
				}
				// The combined Word is new, has frequency 0 and is not added to the words tree
				// here.
				return new Word(w, null, useradded, 0);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Apply all of the always apply rules to a misspelling
	 * @param wtf
	 * @return the misspelling with all always apply rules applied
	 */
	private String applyAlwaysOnRules(String wtf){
		String withApplied = wtf;
		for (Map.Entry<String, String> rule : setup.getAlwaysApplyRules().entrySet()){
			// Keys are regular expressions and values are replacement strings, so '$' and '\' in a
			// value have special meaning. Rules run in map order, each on the previous rule's
			// output.
			withApplied = withApplied.replaceAll(rule.getKey(), rule.getValue());
		}
		return withApplied;
	}

	/**
	 * 
	 * @param wtf
	 * @param limit - maximum number of results to return (0 for unlimited)
	 * @param cw
	 * @return
	 */
	public List<SuggestedReplacement> findReplacements(String wtf, int limit, ConfidenceWeights cw){
		Vector<SuggestedReplacement> results = new Vector<SuggestedReplacement>();
		
		// check cache system for pre-stored CC
		if (useCache && limit == 1){
			// containsKey is used rather than get, so a cached null ("nothing found") still ends
			// the call, returning an empty list. The cache is read and written only when limit is
			// 1.
			if (normalisationCache.containsKey(wtf)){
				SuggestedReplacement sr = normalisationCache.get(wtf);
				if (sr != null){
					results.add(sr);
				}
				return results;
			}
		}
		
		MethodScores cwKV = cw.getKV();
		MethodScores cwLR = cw.getLR();
		MethodScores cwSE = cw.getSE();
		MethodScores cwED = cw.getED();
		
		// apply the always apply rules
		String alwaysApplied = applyAlwaysOnRules(wtf);
		// This branch runs only when an always-apply rule changed the string. A hit becomes a
		// suggestion with score 99 and all four method scores set to zero. With limit 1 it ends
		// the search. Otherwise the normal methods still run on the rewritten string and add their
		// own candidates.
		if (!alwaysApplied.equals(wtf)){
			Word aorWord = checkWords(alwaysApplied);
			if (aorWord != null){
				SuggestedReplacement sr = new SuggestedReplacement(wtf, aorWord.getWord(), aorWord.getFreq(), aorWord.isUserAdded(), 99);
				MethodScores zeroMS = new MethodScores(0.0, 0.0);
				sr.setScoreUpdate("KV", new MethodScoresUpdate(zeroMS, zeroMS));
				sr.setScoreUpdate("LR", new MethodScoresUpdate(zeroMS, zeroMS));
				sr.setScoreUpdate("PM", new MethodScoresUpdate(zeroMS, zeroMS));
				sr.setScoreUpdate("ED", new MethodScoresUpdate(zeroMS, zeroMS));
				results.add(sr);
				
				// add to CC cache
				if (useCache && limit == 1){
					addNormalisationToCache(wtf, sr);
				}
				
				if (limit == 1){
					// only one result required, so return result straight away
					return results;
				}
			}
		}
		
		String soundex = WordUtilities.getSoundexCode(alwaysApplied);
		
		// find replacements using the 4 methods:
		// key:value replacements found using:
		TreeSet<ReplacementWord> kvReps = findKVMatches(alwaysApplied);
		// letter replacements found:
		TreeSet<ReplacementWord> lrReps = checkLetterReplacements(alwaysApplied);
		// soundex replacements found:
		TreeSet<ReplacementWord> seReps = findWordWithSoundex(alwaysApplied, soundex);
		// edit distrance replacements to be found later:
		TreeSet<ReplacementWord> edReps = new TreeSet<ReplacementWord>();
		
		// track total scores for the purpose of calculating the denominator in confidence algorithm
		double kvTotal = 0, lrTotal = 0, seTotal = 0, edTotal = 0;
		
		for (ReplacementWord rw : kvReps){
			kvTotal += rw.getScore();
			// add ED score too
			double dist = WordUtilities.normalisedEditDistance(alwaysApplied, rw.getWord().toString());
			// edReps refuses a word it already holds, so a word found by two or three methods adds
			// its distance to edTotal only once.
			if (edReps.add(new ReplacementWord(rw.getWord(), dist, null))){
				edTotal += dist;
			}
		}
		
		for (ReplacementWord rw : lrReps){
			lrTotal += rw.getScore();
			// add ED score too
			double dist = WordUtilities.normalisedEditDistance(alwaysApplied, rw.getWord().toString());
			if (edReps.add(new ReplacementWord(rw.getWord(), dist, null))){
				edTotal += dist;
			}
		}
		
		for (ReplacementWord rw : seReps){
			seTotal += rw.getScore();
			// add ED score too
			double dist = WordUtilities.normalisedEditDistance(alwaysApplied, rw.getWord().toString());
			if (edReps.add(new ReplacementWord(rw.getWord(), dist, null))){
				edTotal += dist;
			}
		}
		
		// track which words have been added, with their score breakdown
		TreeMap<ReplacementWord, SuggestedReplacement> seen = new TreeMap<ReplacementWord, SuggestedReplacement>();
		
		// track scores for this misspelling
		MethodScores kvNo = new MethodScores(0, kvTotal);
		MethodScores lrNo = new MethodScores(0, lrTotal);
		MethodScores seNo = new MethodScores(0, seTotal);
		// edNo is not needed
		
		// KV
		for (ReplacementWord rw : kvReps){
			Word word = rw.getWord();
			SuggestedReplacement sr = new SuggestedReplacement(wtf, word.getWord(), word.getFreq(), word.isUserAdded());
			seen.put(rw, sr);
			// Yes evidence is this word's score; no evidence is the rest of the method total. For
			// example, KV scores 1 and 3 give kvTotal 4, so the two words get (1, 3) and (3, 1).
			MethodScores kvYes = new MethodScores(rw.getScore(), kvTotal-rw.getScore());
			sr.setScoreUpdate("KV", new MethodScoresUpdate(cwKV, kvYes));
			sr.setScoreUpdate("LR", new MethodScoresUpdate(cwLR, lrNo));
			sr.setScoreUpdate("PM", new MethodScoresUpdate(cwSE, seNo));
			sr.setReplacementWord("KV", rw);
		}
		
		// LR
		for (ReplacementWord rw : lrReps) {
			SuggestedReplacement sr;
			if ((sr = seen.get(rw)) == null){
				Word word = rw.getWord();
				sr = new SuggestedReplacement(wtf, word.getWord(), word.getFreq(), word.isUserAdded());
				seen.put(rw, sr);
				sr.setScoreUpdate("KV", new MethodScoresUpdate(cwKV, kvNo));
				sr.setScoreUpdate("PM", new MethodScoresUpdate(cwSE, seNo));
			}
			MethodScores lrYes = new MethodScores(rw.getScore(), lrTotal-rw.getScore());
			sr.setScoreUpdate("LR", new MethodScoresUpdate(cwLR, lrYes));
			sr.setReplacementWord("LR", rw);
		}
		
		//SE
		for (ReplacementWord rw : seReps){
			SuggestedReplacement sr;
			if ((sr = seen.get(rw)) == null){
				Word word = rw.getWord();
				sr = new SuggestedReplacement(wtf, word.getWord(), word.getFreq(), word.isUserAdded());
				seen.put(rw, sr);
				sr.setScoreUpdate("KV", new MethodScoresUpdate(cwKV, kvNo));
				sr.setScoreUpdate("LR", new MethodScoresUpdate(cwLR, lrNo));
			}
			MethodScores seYes = new MethodScores(rw.getScore(), seTotal-rw.getScore());
			// Soundex results are stored under the key PM but weighted with the SE weights.
			sr.setScoreUpdate("PM", new MethodScoresUpdate(cwSE, seYes));
			sr.setReplacementWord("PM", rw);
		}

		//ED
		for (ReplacementWord rw : edReps){
			// Every entry here also came from the KV, LR or SE sets, so seen should already hold
			// it. That lookup only works if ReplacementWord ordering ignores the score, because
			// these entries carry an edit distance instead of the method's score.
			SuggestedReplacement sr = seen.get(rw);
			MethodScores edMS = new MethodScores(rw.getScore(), edTotal-rw.getScore());
			sr.setScoreUpdate("ED", new MethodScoresUpdate(cwED, edMS));
			sr.setReplacementWord("ED", rw);
		}
		
		// calculate the final overall confidence score based on the confidence weights 
		for (SuggestedReplacement sr : seen.values()){
			sr.reCalculateScore(cw);
			results.add(sr);
		}
		
		// sort the results VERY IMPORTANT
		Collections.sort(results);
		
		// add to cache now sorted
		if (useCache && limit == 1){
			// Only the best entry is cached, which is why this must come after sorting. An empty
			// result is cached as null.
			if (results.isEmpty()) {
				addNormalisationToCache(wtf, null);
			} else {
				addNormalisationToCache(wtf, results.firstElement());
			}
		}
		
		// return the top 'limit' results
		if (limit == 0 || limit > results.size()){
			return results;
		} else {
			// A limit of 0, or one above the result count, returns everything. Otherwise the
			// caller gets a subList view of results.
			return results.subList(0, limit);
		}
	}

	
	/**
	 * Check if we can apply rules to generate a new word
	 * @param wtf - the misspelling being checked
	 * @return a set of words which would represent the replacement
	 */
	public TreeSet<ReplacementWord> checkLetterReplacements(String wtf) {
		// control lookups
		Vector<FlaggedString> toCheck = new Vector<FlaggedString>(300, 50);
		Vector<FlaggedString> found = new Vector<FlaggedString>(300, 50);
		Vector<FlaggedString> foundVariants = new Vector<FlaggedString>(200, 50);
		
		//initiate search
		toCheck.add(new FlaggedString(wtf.toLowerCase()));
		
		while (!toCheck.isEmpty()){
			// iterate through list of Strings that are being checked
			FlaggedString current = toCheck.firstElement();
			// if any rule applies, add new Strings to list of generated Strings
			for(Rule rule : rules){
				foundVariants = current.applyRule(rule);
				//add the generated words to the toCheck pile, forcing termination if too far reaching
				if (toCheck.size() < 5000){
					found.addAll(foundVariants);
					toCheck.addAll(foundVariants);
				}
			}
			// the first variant can't become any more variants, so remove
			toCheck.remove(current);
		}
		
		// All possible variants found, see if they are words in their own right
		TreeSet<ReplacementWord> filtered = new TreeSet<ReplacementWord>();
		//iterate through replacements, checking if they are words
		for (FlaggedString fs : found){
			String potential = fs.toString().toLowerCase();
			// eliminate dumb replacements
			if (!WordUtilities.isLikelyReplacement(wtf, potential)){
				continue;
			}
			// fewer rules, more confidence
			double score = 1.0;
			// Each rule beyond the first costs 0.1: one rule scores 1.0, two score 0.9, three
			// score 0.8.
			for (int i=1; i<fs.getRulesApplied(); i++){
				score -= 0.1;
			}
			
			//if potential is a word
			Word w = checkWords(potential);
			if (w != null) {
				//if the rules applied, found a word and looked likely
				// add that word with the calculated score
				filtered.add(new ReplacementWord(w, score, null));
			} 
			
			// find a variant, and see if it's likely
			TreeSet<ReplacementWord> kvWords = findKVMatches(potential);
			for (ReplacementWord rw : kvWords){
				if (WordUtilities.isLikelyReplacement(wtf, rw.getWord().toString())){
					// Variants reached through a generated string lose a further 0.2. After two
					// rules, a replacement scoring 1 ends up at 1 × 0.7.
					filtered.add(new ReplacementWord(rw.getWord(), rw.getScore() * (score-0.2), null));
				}
			}
		}
		return filtered;
	}

	public TreeSet<Rule> getRules() {
		// This returns the live set. Changes made through it bypass setRulesChanged and the change
		// log.
		return rules;
	}
	
	public void addRule(Rule rule){
		// A rule equal to one already in the set is neither added nor logged.
		if (rules.add(rule))
			setRulesChanged(true, Globals.NEW_LINE + "added: "+rule);
	}
	
	public void removeRule(Rule rule){
		if (rules.remove(rule))
			setRulesChanged(true, Globals.NEW_LINE + "removed: "+rule);
	}

	/**
	 * @return the rulesChanged
	 */
	public boolean isRulesChanged() {
		return rulesChanged;
	}

	/**
	 * @return the variantsChanged
	 */
	public boolean isVariantsChanged() {
		return variantsChanged;
	}

	/**
	 * @return the wordsChanged
	 */
	public boolean isWordsChanged() {
		return wordsChanged;
	}

	/**
	 * @param changed the rulesChanged to set
	 */
	public void setRulesChanged(boolean changed, String log) {
		// Passing true appends log, so a null log would append "null". Passing false discards the
		// pending log. Listeners are told on every call, whether or not the flag changed.
		this.rulesChanged = changed;
		if (rulesChanged){
			this.rulesLog += log;
		} else {
			this.rulesLog = "";
		}
		
		for (DataChangeListener l : dataChangeListeners){
			l.rulesChanged(rulesChanged);
		}
	}
	
	/**
	 * Sets whether the variants list has been changed since last save
	 */
	public void setVariantsChanged(boolean changed){
		// Unlike the two-argument form, this leaves variantsLog untouched.
		this.variantsChanged = changed;
		for (DataChangeListener l : dataChangeListeners){
			l.variantsChanged(variantsChanged);
		}
	}

	/**
	 * @param changed the variantsChanged to set
	 */
	public void setVariantsChanged(boolean changed, String log) {
		this.variantsChanged = changed;
		if (variantsChanged){
			this.variantsLog += log;
		} else {
			this.variantsLog = "";
		}

		for (DataChangeListener l : dataChangeListeners){
			l.variantsChanged(variantsChanged);
		}
	}

	/**
	 * @param changed the wordsChanged to set
	 */
	public void setWordsChanged(boolean changed, String log) {
		this.wordsChanged = changed;
		if (wordsChanged){
			this.wordsLog += log;
		} else {
			this.wordsLog = "";
		}
		
		for (DataChangeListener l : dataChangeListeners){
			l.wordsChanged(wordsChanged);
		}
	}
	
	public String getRulesLog(){
		return rulesLog;
	}
	
	public String getVariantsLog(){
		return variantsLog;
	}
	
	public String getWordsLog(){
		return wordsLog;
	}
	
	public void setRulesLog(String rulesLog){
		this.rulesLog = rulesLog;
	}
	
	public void setVariantsLog(String variantsLog){
		this.variantsLog = variantsLog;
	}
	
	public void setWordsLog(String wordsLog){
		this.wordsLog = wordsLog;
	}

	/**
	 * Get the root of the dictionary tree data structure
	 * @return the root of the dictionary
	 */
	public TreeMap<Character, Node> getWordsRoot() {
		return words;
	}

	/**
	 * For a given (Variant, Word) pair, will give the confidence associated with that pair based on the SE scores
	 */
	public double getSEScore(String v, String r) {
		TreeSet<ReplacementWord> matches = findWordWithSoundex(v, WordUtilities.getSoundexCode(v));
		for (ReplacementWord rw : matches) {
			if (rw.getWord().toString().equals(r)){
				return rw.getScore();
			}
		}
		return 0;
	}
	
	/************* CC CACHING *************/
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public boolean isUseCache() {
		return useCache;
	}
	
	public void resetCache(){
		this.normalisationCache.clear();
	}
	
	private void addNormalisationToCache(String wtf, SuggestedReplacement sr){
		// A null value records that no suggestion was found for this string.
		normalisationCache.put(wtf, sr);
	}

	/******************** INNER CLASSES ********************/

	public interface DataChangeListener {
		public void wordsChanged(boolean wordsChanged);
		public void variantsChanged(boolean variantsChanged);
		public void rulesChanged(boolean rulesChanged);
	}
	
	public interface NodeProcessor {
		public void processNode(Node node);
	}
}
