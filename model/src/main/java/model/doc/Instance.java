/*
 * Base for annotated usages. Each one is an XML element that keeps a display string apart from its
 * original text, a capitalisation type worked out from the display text, its WordHolder and
 * InstanceHolder, and a map of the entities inside it. An instance can be built from an older one,
 * reusing that one's span and WordHolder and keeping it as previousInstance. Saving and restoring
 * the start then cascades down that chain, so the replaced instances stay aligned with the
 * document. Subclasses supply the type code, the tag, the required-attribute check and how they
 * add themselves to or remove themselves from the WordHolder.
 */
package model.doc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import model.Capitalisation;
import model.Setup;

/**
 * An instance of a particular usage in the annotated document
 * 
 *
 */
public abstract class Instance extends DocumentXMLElement {
    protected final Capitalisation.CapType capitalisation;
	protected final WordHolder holder;
	protected Instance previousInstance;
    protected final InstanceHolder<? extends Instance> instanceHolder;
    protected final Map<String, String> entitiesContainedWithin;
	
	private final String displayString;
	
	protected Instance(Position start, Position end, String originalText, String displayText,
               Map<String, String> entitiesContainedWithin,
                       WordHolder holder, InstanceHolder<? extends Instance> instanceHolder, boolean isXMLRequired) {
		// The null checks run after the superclass call, so start, end and text are checked by
		// DocumentElement before the holders are.
		super(start, end, originalText, isXMLRequired);
		this.displayString = displayText;
        this.entitiesContainedWithin = entitiesContainedWithin;
        if (holder == null) {
			throw new NullPointerException("WordHolder null");
		}
        if (instanceHolder == null) {
            throw new NullPointerException("InstanceHolder null");
        }
		this.holder = holder;
        this.instanceHolder = instanceHolder;
		// Capitalisation comes from the display text, not the original text, and it is computed
		// once.
		this.capitalisation = Capitalisation.getCapitalisation(displayText);
		this.previousInstance = null;
	}
	
	protected Instance(Position start, Position end, String originalText, String displayText,
               Map<String, String> entitiesContainedWithin, LinkedHashMap<String, String> attributes, Setup setup,
                       WordHolder holder, InstanceHolder<? extends Instance> instanceHolder) {
		// This goes through the XML-reading constructor, which calls the subclass's
		// areRequiredAttributesPresent before any field here is set. That check can therefore rely
		// only on the attributes.
		super(start, end, originalText, attributes, setup);
		this.displayString = displayText;
        this.entitiesContainedWithin = entitiesContainedWithin;
		if (holder == null) {
			throw new NullPointerException("WordHolder null");
		}
        if (instanceHolder == null) {
            throw new NullPointerException("InstanceHolder null");
        }
		this.holder = holder;
        this.instanceHolder = instanceHolder;
		this.capitalisation = Capitalisation.getCapitalisation(displayText);
		this.previousInstance = null;
	}
	
	protected Instance(Instance oldInstance, InstanceHolder<? extends Instance> instanceHolder) {
		// The new instance shares the old one's Position objects, so both follow the same span. It
		// needs XML tags and starts with an empty attribute map, and it shares the old instance's
		// entity map object.
		super(oldInstance.getStart(), oldInstance.getEnd(), oldInstance.getText(), true);
		this.displayString = oldInstance.getDisplayString();
        this.entitiesContainedWithin = oldInstance.entitiesContainedWithin;
		this.holder = oldInstance.getHolder();
		this.instanceHolder = instanceHolder;
		this.capitalisation = Capitalisation.getCapitalisation(getDisplayString());
		this.previousInstance = oldInstance;
	}

    protected Instance(Instance oldInstance, InstanceHolder<? extends Instance> instanceHolder, String originalText, String displayText, Map<String, String> entitiesContainedWithin) {
        // The span and WordHolder come from the old instance, while the text, display text and
        // entity map are the ones passed in.
        super(oldInstance.getStart(), oldInstance.getEnd(), originalText, true);
        this.displayString = displayText;
        this.entitiesContainedWithin = entitiesContainedWithin;
        this.holder = oldInstance.getHolder();
        this.instanceHolder = instanceHolder;
        this.capitalisation = Capitalisation.getCapitalisation(getDisplayString());
        this.previousInstance = oldInstance;
    }

	public String analysisString() {
		// For example, type 103 with display "colour" spanning 10 to 16 gives "103: colour (10 -
		// 16)".
		return new StringBuilder().append(this.getType()).append(": ").append(this.getDisplayString()).append(" (")
				.append(this.getStartOffset()).append(" - ").append(this.getEndOffset()).append(")").toString();
	}
	
	@Override
	public String toString() {
		return this.analysisString();
	}
	
    public abstract int getType();
    
    Instance getPreviousInstance() {
        return previousInstance;
    }

    public Capitalisation.CapType getCapitalisation() {
		return this.capitalisation;
	}

    public WordHolder getHolder() {
		return this.holder;
	}

    public abstract boolean removeSelfFromHolder();

    public abstract void addSelfToHolder();
    
    public InstanceHolder<? extends Instance> getInstanceHolder() {
        return this.instanceHolder;
    }

    @Override
    public boolean saveStart() {
        // The chain is followed only when this instance actually saved. A previous instance that
        // was already saved keeps its own earlier offset, because its saveStart ignores the second
        // call.
        if (super.saveStart()) {
            if (this.previousInstance != null) {
                this.previousInstance.saveStart();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean restoreStart(StyledDocument doc, int offset) throws BadLocationException {
        // Each link adds the same shift to the offset it saved itself, and its own listeners are
        // told if its start moves.
        if (super.restoreStart(doc, offset)) {
            if (this.previousInstance != null) {
                this.previousInstance.restoreStart(doc, offset);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean restoreStartAndEnd(StyledDocument doc, int offset) throws BadLocationException {
        // Each previous instance gets its end rebuilt from its own display string, so the lengths
        // along the chain may differ.
        if (super.restoreStartAndEnd(doc, offset)) {
            if (this.previousInstance != null) {
                this.previousInstance.restoreStartAndEnd(doc, offset);
            }
            return true;
        }
        return false;
    }

    @Override
    public String getDisplayString() {
        return this.displayString;
    }

    public void setPreviousInstance(Instance previousInstance) {
        this.previousInstance = previousInstance;
    }
	
}
