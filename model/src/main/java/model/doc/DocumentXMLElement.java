package model.doc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

import model.Setup;

/**
 * An element of the document that will require XML tags
 * 
 *
 */
public abstract class DocumentXMLElement extends DocumentElement {
	/**
	 * Matches name="value" pairs, each preceded by a space. Values cannot contain a double quote,
	 * and empty values do not match. For example, ` lang="fr" id="7"` gives lang=fr, id=7.
	 */
	private final static Pattern attributePattern = Pattern.compile(" ([^=]+)=\"([^\"]+)\"");
	
	private final LinkedHashMap<String, String> attributes;
    private final boolean isXMLRequired, fromXML;
	/**
	 * Where the tags last inserted begin and how long they are, used by removeLastXMLTags to cut
	 * them out again. The positions are null before the first insert.
	 */
	private Position lastOpenTagStart, lastCloseTagStart;
	private int lastOpenTagLength, lastCloseTagLength;

    /**
     * Constructor for newly annotated element (with no attributes yet)
     * @param start
     * @param end
     * @param original
     */
	protected DocumentXMLElement(Position start, Position end, String original, boolean isXMLRequired) {
		super(start, end, original);
        this.attributes = new LinkedHashMap<String, String>();
        this.isXMLRequired = isXMLRequired;
        this.fromXML = false;
	}

    /**
     * Constructor for element from existing XML
     * @param start
     * @param end
     * @param original
     * @param attributes
     * @param setup
     */
	protected DocumentXMLElement(Position start, Position end, String original,
			LinkedHashMap<String, String> attributes, Setup setup) {
		super(start, end, original);
        // Elements read from XML always need tags, and they never get the annotator ID added.
        this.isXMLRequired = true;
		this.fromXML = true;
        this.attributes = attributes;
		// Subclass overrides run here before the subclass constructor body, so they may rely only
		// on setup and the attribute map.
		if (!areRequiredAttributesPresent(setup)) {
			throw new IllegalArgumentException("Required attributes not present: "
					+ getXMLOpenTag(setup));
		}
	}

    public abstract boolean areRequiredAttributesPresent(Setup setup);

	public static LinkedHashMap<String, String> getAttributes(
			String attributesString) {
		// Insertion order is kept, so tags are rebuilt with attributes in the order read. A
		// repeated name keeps its first place but takes the last value.
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		Matcher attributesMatcher = attributePattern.matcher(attributesString);
		while (attributesMatcher.find()) {
			String name = attributesMatcher.group(1);
			String value = attributesMatcher.group(2);
			attributes.put(name, value);
		}
		return attributes;
	}

	protected abstract String getTag(Setup setup);

	private String getXMLOpenTag(Setup setup) {
		String text = new StringBuilder().append("<").append(getTag(setup)).toString();
		for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
			text += " " + entry.getKey() + "=\"" + entry.getValue() + "\"";
		}
		text += ">";
		return text;
	}

    protected void updateAttributes(Setup setup) {
        // The annotator ID is added only to newly annotated elements, and only when both the ID
        // and its attribute name are set.
        if (!this.fromXML && setup.isAnnotatorIDSet() && setup.isAnnotatorIDAttributeSet()) {
            this.setAttribute(setup.getAnnotatorIDAttribute(), setup.getAnnotatorID());
        }
    }

	private String getXMLCloseTag(Setup setup) {
		return new StringBuilder().append("</").append(getTag(setup)).append(">").toString();
	}

	protected void setAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	protected String getAttributeValue(String name) {
		return this.attributes.get(name);
	}

	protected boolean isAttributePresent(String name) {
		return this.attributes.containsKey(name);
	}

    protected boolean isXMLRequired() {
        return isXMLRequired;
    }

	public void insertXMLTags(Document doc, Setup setup)
			throws BadLocationException {
        insertXMLOpenTag(doc, setup);
        insertXMLCloseTag(doc, setup);
	}

	/**
	 * Elements that share a start or an end nest when the open tags go in from the outermost
	 * element inwards and the close tags from the innermost outwards: each insert pushes the
	 * Positions at its offset past the tag.
	 */
	public void insertXMLOpenTag(Document doc, Setup setup)
			throws BadLocationException {
        if (this.isXMLRequired()) {
            this.updateAttributes(setup);
            String openTag = getXMLOpenTag(setup);
            this.lastOpenTagLength = openTag.length();
            int at = this.getStartOffset();
            doc.insertString(at, openTag, null);
            this.lastOpenTagStart = doc.createPosition(at);
        }
	}

	public void insertXMLCloseTag(Document doc, Setup setup)
			throws BadLocationException {
        if (this.isXMLRequired()) {
            String closeTag = getXMLCloseTag(setup);
            this.lastCloseTagLength = closeTag.length();
            int at = this.getEndOffset();
            doc.insertString(at, closeTag, null);
            this.lastCloseTagStart = doc.createPosition(at);
        }
	}

	public void removeLastXMLTags(Document doc) throws BadLocationException {
        if (this.isXMLRequired()) {
            // Cuts each tag out where the last insert put it.
            doc.remove(this.lastOpenTagStart.getOffset(), this.lastOpenTagLength);
            doc.remove(this.lastCloseTagStart.getOffset(), this.lastCloseTagLength);
        }
	}

}
