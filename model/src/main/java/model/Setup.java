package model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The settings of one setup folder: its options file (a key, a tab and a value a line; a repeated
 * key adds to a list, and a map entry's value is its key, a tab and its value) and the training
 * folder inside it. Each setup read is put first in the previous-setups list, a plain file in the
 * folder the program starts in.
 */
public class Setup {

	private static final String OPTIONS_FILE = "options.txt";
	private static final File PREVIOUS_SETUPS_FILE = new File("previous_setups.txt");
	/**
	 * The setup used when none was used before; it gets the default options on its first read.
	 */
	public static final File DEFAULT_SETUP_FOLDER = new File("setup");
	private static final Pattern LIST_STRING_PATTERN = Pattern.compile(".* \\((.+)\\)");

	private File folder;
	private final Map<String, String> options = new LinkedHashMap<String, String>();
	private final List<String> languages = new ArrayList<String>();
	private final List<String> languagesToProcess = new ArrayList<String>();
	private final Map<String, String> entities = new LinkedHashMap<String, String>();
	private final Map<String, String> alwaysApplyRules = new LinkedHashMap<String, String>();
	private final List<Pattern> ignoredPatterns = new ArrayList<Pattern>();
	private final List<Pattern> nonvariantOverridePatterns = new ArrayList<Pattern>();
	private final List<Pattern> variantOverridePatterns = new ArrayList<Pattern>();
	private Pattern wordPattern;

	/**
	 * The list strings of the setups used before, newest first; with none yet, the default setup.
	 */
	public static Vector<String> getPreviousSetupsList() throws IOException {
		Vector<String> list = new Vector<String>();
		if (PREVIOUS_SETUPS_FILE.exists()) {
			for (String path : Files.readAllLines(PREVIOUS_SETUPS_FILE.toPath())) {
				if (!path.isEmpty()) {
					list.add(getListStringFromFolder(new File(path)));
				}
			}
		}
		if (list.isEmpty()) {
			list.add(getListStringFromFolder(DEFAULT_SETUP_FOLDER));
		}
		return list;
	}

	/**
	 * The folder's name followed by its full path in brackets.
	 */
	public static String getListStringFromFolder(File folder) throws IOException {
		File canonical = folder.getCanonicalFile();
		return canonical.getName() + " (" + canonical.getPath() + ")";
	}

	/**
	 * The folder path in a list string, or null for a string that names no folder.
	 */
	public static String getFolderFromListString(String listString) {
		if (listString == null) {
			return null;
		}
		Matcher matcher = LIST_STRING_PATTERN.matcher(listString);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}

	public String getListString() {
		return folder.getName() + " (" + folder.getPath() + ")";
	}

	/**
	 * Reads the folder's options file; a folder without one gets the default options, written
	 * there. A successful read puts the folder first in the previous-setups list.
	 */
	public void readFromFolder(File setupFolder) throws IOException {
		File newFolder = setupFolder.getCanonicalFile();
		newFolder.mkdirs();
		File optionsFile = new File(newFolder, OPTIONS_FILE);
		if (!optionsFile.exists()) {
			InputStream defaults = Setup.class.getResourceAsStream("default_options.txt");
			try {
				Files.copy(defaults, optionsFile.toPath());
			} finally {
				defaults.close();
			}
		}
		readOptions(optionsFile);
		folder = newFolder;
		addToPreviousSetups(newFolder);
	}

	private void readOptions(File optionsFile) throws IOException {
		options.clear();
		languages.clear();
		languagesToProcess.clear();
		entities.clear();
		alwaysApplyRules.clear();
		ignoredPatterns.clear();
		nonvariantOverridePatterns.clear();
		variantOverridePatterns.clear();
		wordPattern = null;
		LineNumberReader in = new LineNumberReader(new InputStreamReader(
				new FileInputStream(optionsFile), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] keyValue = line.split("\t", 2);
				if (keyValue.length < 2) {
					continue;
				}
				String key = keyValue[0];
				String value = keyValue[1];
				switch (key) {
				case "language":
					languages.add(value);
					break;
				case "process":
					languagesToProcess.add(value);
					break;
				case "entity":
					putMapEntry(entities, value);
					break;
				case "always apply":
					putMapEntry(alwaysApplyRules, value);
					break;
				case "ignore":
					ignoredPatterns.add(compile(key, value));
					break;
				case "nonvariant override":
					nonvariantOverridePatterns.add(compile(key, value));
					break;
				case "variant override":
					variantOverridePatterns.add(compile(key, value));
					break;
				case "word pattern":
					wordPattern = compile(key, value);
					break;
				default:
					options.put(key, value);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The option's pattern; one that cannot be compiled is reported as an IOException naming the
	 * option, as the callers of readFromFolder handle.
	 */
	private static Pattern compile(String key, String value) throws IOException {
		try {
			return Pattern.compile(value);
		} catch (PatternSyntaxException e) {
			throw new IOException("The option '" + key + "' cannot be read: " + e.getMessage(), e);
		}
	}

	private static void putMapEntry(Map<String, String> map, String entry) {
		String[] keyValue = entry.split("\t", 2);
		map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
	}

	private static void addToPreviousSetups(File setupFolder) throws IOException {
		List<String> paths = new ArrayList<String>();
		if (PREVIOUS_SETUPS_FILE.exists()) {
			paths.addAll(Files.readAllLines(PREVIOUS_SETUPS_FILE.toPath()));
		}
		paths.remove(setupFolder.getPath());
		paths.add(0, setupFolder.getPath());
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(PREVIOUS_SETUPS_FILE), "UTF-8"));
		try {
			for (String path : paths) {
				if (!path.isEmpty()) {
					out.println(path);
				}
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The folder in the setup folder that holds the dictionary's lists, their logs and the
	 * confidence weights.
	 */
	public File getTrainingFolder() {
		return new File(folder, "training");
	}

	public File getOptionsFile() {
		return new File(folder, OPTIONS_FILE);
	}

	private String getOption(String key) {
		String value = options.get(key);
		return value == null ? "" : value;
	}

	/**
	 * "detect" or the name of a charset.
	 */
	public String getEncoding() {
		return getOption("encoding");
	}

	/**
	 * The languages text can be marked as.
	 */
	public Collection<String> getLanguages() {
		return languages;
	}

	public boolean isLanguageToProcess(String language) {
		for (String toProcess : languagesToProcess) {
			if (toProcess.equalsIgnoreCase(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Regular expression to the text that replaces it, in order.
	 */
	public Map<String, String> getEntities() {
		return entities;
	}

	public Map<String, String> getAlwaysApplyRules() {
		return alwaysApplyRules;
	}

	public Collection<Pattern> getIgnoredPatterns() {
		return ignoredPatterns;
	}

	public Pattern getWordPattern() {
		return wordPattern;
	}

	public Collection<Pattern> getNonvariantOverridePatterns() {
		return nonvariantOverridePatterns;
	}

	public Collection<Pattern> getVariantOverridePatterns() {
		return variantOverridePatterns;
	}

	public String getVariantTag() {
		return getOption("variant tag");
	}

	public String getNotvariantTag() {
		return getOption("notvariant tag");
	}

	public String getNormalisedTag() {
		return getOption("normalised tag");
	}

	public String getJoinTag() {
		return getOption("join tag");
	}

	public String getForeignTag() {
		return getOption("foreign tag");
	}

	/**
	 * Whether the tag is one of the five the program reads and writes itself.
	 */
	public boolean isVARDXMLTag(String tag) {
		return tag.equals(getVariantTag()) || tag.equals(getNotvariantTag())
				|| tag.equals(getNormalisedTag()) || tag.equals(getJoinTag())
				|| tag.equals(getForeignTag());
	}

	public String getNormalisedOriginalAttribute() {
		return getOption("normalised original attribute");
	}

	public String getNormalisedAutoAttribute() {
		return getOption("normalised auto attribute");
	}

	public boolean isNormalisedAutoAttributeSet() {
		return !getNormalisedAutoAttribute().isEmpty();
	}

	public String getJoinOriginalAttribute() {
		return getOption("join original attribute");
	}

	public String getJoinLineBreakMarker() {
		return getOption("join line break marker");
	}

	public String getForeignLanguageAttribute() {
		return getOption("foreign language attribute");
	}

	public String getAnnotatorID() {
		return getOption("annotator id");
	}

	public boolean isAnnotatorIDSet() {
		return !getAnnotatorID().isEmpty();
	}

	public String getAnnotatorIDAttribute() {
		return getOption("annotator id attribute");
	}

	public boolean isAnnotatorIDAttributeSet() {
		return !getAnnotatorIDAttribute().isEmpty();
	}
}
