/*
 * Marks a span of text in another language as an XML element whose tag name comes from the setup.
 * The language is kept in a field and copied into the setup's foreign-language attribute each time
 * an open tag is built. An element read from XML takes its language from that attribute, and the
 * superclass constructor rejects such an element when the attribute is missing. The element can
 * also carry the instances and join instances hidden under it, which stay null until
 * setHiddenInstances is called.
 */
package model.doc;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.swing.text.Position;

import model.Setup;

public class ForeignText extends DocumentXMLElement {
	private String language;
	private Collection<Instance> instancesHidden;
	private Collection<JoinInstance> joinInstancesHidden;

	public ForeignText(Position start, Position end, String text,
			String language) {
		// Passing true makes tag insertion go ahead for newly marked foreign text.
		super(start, end, text, true);
		this.language = language;
        this.instancesHidden = null;
        this.joinInstancesHidden = null;
	}

	public ForeignText(Position start, Position end, String text,
			LinkedHashMap<String, String> attributes, Setup setup) {
		super(start, end, text, attributes, setup);
		this.language = this.getAttributeValue(setup
				.getForeignLanguageAttribute());
        this.instancesHidden = null;
        this.joinInstancesHidden = null;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}

	public String toString() {
		return new StringBuilder().append("Foreign text: ").append(this.language).append(" - ").append(super.toString()).toString();
	}

	@Override
	public boolean areRequiredAttributesPresent(Setup setup) {
		return this.isAttributePresent(setup.getForeignLanguageAttribute());
	}

    public void setHiddenInstances(Collection<Instance> instances, Collection<JoinInstance> joinInstances) {
        this.instancesHidden = instances;
        this.joinInstancesHidden = joinInstances;
    }

    public Collection<Instance> getInstancesHidden() {
        return this.instancesHidden;
    }

    public Collection<JoinInstance> getJoinInstancesHidden() {
        return this.joinInstancesHidden;
    }

    @Override
    protected void updateAttributes(Setup setup) {
        super.updateAttributes(setup);
        // Because this runs before each open tag is built, a language set through setLanguage
        // appears in the next tags written.
        this.setAttribute(setup.getForeignLanguageAttribute(), this.language);
    }

    protected String getTag(Setup setup) {
		return setup.getForeignTag();
	}

}
