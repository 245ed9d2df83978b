/*
 * Represents a span of document text that has been normalised to a replacement while still keeping
 * the original it replaced: its display form, its XML form and the entities it contained. An
 * instance comes into being in one of two ways. It is either parsed from an existing normalised
 * element, in which case it is already in the text, or converted from a VariantInstance, in which
 * case it must still be written with setupInText. setupInText writes the replacement through a
 * TextReplacementHandler and revertInText writes the original XML back. The isSetup and isReverted
 * flags they set let the revert edits undo a batch that fails partway through.
 */
package model.doc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import model.Setup;
import model.SuggestedReplacement;

public class ReplacedInstance extends Instance {
    
    private final SuggestedReplacement replacement;
    private final String originalDisplayText;
    private final String originalXMLText;
    private final Map<String, String> originalTextEntitiesContainedWithin;
    private final boolean auto;
    private boolean isSetup;
    private boolean isReverted;

    
    /**
     * Used when the element is read from the document, so isSetup starts true. The original XML
     * comes from the normalised-original attribute, and auto comes from the optional auto
     * attribute.
     */
    public ReplacedInstance(Position start, Position end, String replacedTextOriginal, String replacedTextDisplay,
            Map<String, String> entitiesContainedWithin, String originalDisplayText, Map<String, String> originalTextEntitiesContainedWithin,
            LinkedHashMap<String, String> attributes, Setup setup, SuggestedReplacement replacement,
            WordHolder holder, InstanceHolder<ReplacedInstance> instanceHolder) {
        
        super(start, end, replacedTextOriginal, replacedTextDisplay, entitiesContainedWithin, attributes, setup, holder, instanceHolder);
        this.originalDisplayText = originalDisplayText;
        this.originalTextEntitiesContainedWithin = originalTextEntitiesContainedWithin;
        // This is read only after super has received the attribute map, because the value lives in
        // those attributes.
        this.originalXMLText = getAttributeValue(setup.getNormalisedOriginalAttribute());
        if (isAttributePresent(setup.getNormalisedAutoAttribute())) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
            // attribute value counts as false, just like a missing attribute.
            this.auto = Boolean.parseBoolean(getAttributeValue(setup.getNormalisedAutoAttribute()));
        } else {
            this.auto = false;
        }
        this.replacement = replacement;
        this.isSetup = true;
        this.isReverted = false;
    }
    
    /**
     * Used when a variant is replaced, so the original text, display text and entities are copied
     * from that variant. isSetup starts false because nothing has been written to the document
     * yet.
     */
    public ReplacedInstance(VariantInstance previousInstance, String replacedTextOriginal, String replacedTextDisplay, Map<String, String> entitiesContainedWithin,
                            InstanceHolder<ReplacedInstance> replacedInstanceHolder, boolean auto, SuggestedReplacement replacement) {
        
        super(previousInstance, replacedInstanceHolder, getReplacedTextWithVariantEntitiesReverted(replacedTextOriginal, previousInstance.entitiesContainedWithin),
                replacedTextDisplay, entitiesContainedWithin);
        this.auto = auto;
        this.replacement = replacement;
        this.originalDisplayText = previousInstance.getDisplayString();
        this.originalTextEntitiesContainedWithin = previousInstance.entitiesContainedWithin;
        this.originalXMLText = previousInstance.getText();
        this.isSetup = false;
        this.isReverted = false;
    }

    /**
     * Each key of the variant's entity map is replaced by its value, in the map's iteration order,
     * so a later key can match text produced by an earlier replacement. For example, with {"X" ->
     * "Y"}, "aXb" becomes "aYb". An empty map returns the input unchanged.
     */
    private static String getReplacedTextWithVariantEntitiesReverted(String replacement, Map<String, String> entities) {
        
        String revertedText = replacement;
        for (Map.Entry<String, String> entity : entities.entrySet()) {
            revertedText = revertedText.replace(entity.getKey(), entity.getValue());
        }
        
        return revertedText;
    }
    
    @Override
    public int getType() {
        return 102;
    }
    
    @Override
    public boolean areRequiredAttributesPresent(Setup setup) {
        // Only the original attribute is required, because the auto attribute falls back to false
        // when absent.
        return isAttributePresent(setup.getNormalisedOriginalAttribute());
    }
    
    public String getOriginalDisplayText() {
        return originalDisplayText;
    }
    
    public String getOriginalXMLText() {
        return originalXMLText;
    }
    
    public SuggestedReplacement getReplacement() {
        return replacement;
    }
    
    public boolean isAuto() {
        return auto;
    }
    
    /**
     * isSetup is set only after replaceText returns, so a BadLocationException leaves it
     * unchanged. isReverted is not touched here.
     */
    public void setupInText(TextReplacementHandler textReplacementHandler) throws BadLocationException {
        textReplacementHandler.replaceText(getStart(), getEnd(), getText(), true);
        isSetup = true;
    }
    
    public void revertInText(TextReplacementHandler textReplacementHandler) throws BadLocationException {
        // The original XML text is written rather than the display text, so markup and entities in
        // the original come back as they were.
        textReplacementHandler.replaceText(getStart(), getEnd(), originalXMLText, true);
        isSetup = false;
        isReverted = true;
    }
    
    public boolean isSetup() {
        return isSetup;
    }
    
    public boolean isReverted() {
        return isReverted;
    }
    
    @Override
    public String analysisString() {
        // For example, original "colour" shown as "color" at offsets 10 to 16 gives "102: colour
        // -> color (10 - 16)".
        return getType() + ": " + getOriginalDisplayText() + " -> " + getDisplayString()
        +  " (" + getStartOffset() + " - " + getEndOffset() + ")";
    }

    public String revertString() {
        return getOriginalDisplayText() + " <- " + getDisplayString();
    }
    
    @Override
    public boolean removeSelfFromHolder() {
        return holder.removeReplaced(this);
    }
    
    @Override
    public void addSelfToHolder() {
        holder.addReplaced(this);
    }
    
    @Override
    protected void updateAttributes(Setup setup) {
        super.updateAttributes(setup);
        // Storing the original XML as an attribute is what lets the first constructor rebuild
        // originalXMLText when the element is parsed again.
        setAttribute(setup.getNormalisedOriginalAttribute(), originalXMLText);
        if (setup.isNormalisedAutoAttributeSet()) {
            setAttribute(setup.getNormalisedAutoAttribute(), Boolean.toString(auto));
        }
    }
    
    @Override
    protected String getTag(Setup setup) {
        return setup.getNormalisedTag();
    }
    public Map<String, String> getOriginalTextEntitiesContainedWithin() {
        return originalTextEntitiesContainedWithin;
    }

    public int compareAlphabeticallyTo(ReplacedInstance other) {
        // The original text is compared ignoring case first. The superclass ordering only decides
        // ties.
        int c = getOriginalDisplayText().compareToIgnoreCase(other.getOriginalDisplayText());
        if (c == 0) {
            return super.compareAlphabeticallyTo(other);
        } else {
            return c;
        }
    }
}
