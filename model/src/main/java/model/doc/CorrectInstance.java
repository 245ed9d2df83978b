/*
 * An Instance variant that the WordHolder tracks through its correct-instance methods, with the
 * setup's notvariant tag as its XML tag. Each of its three constructors passes its arguments
 * unchanged to Instance. One is for a fresh annotation, one is for an element read from existing
 * XML with its attributes, and one wraps an older instance, keeping it as the previous instance.
 */
package model.doc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.Position;

import model.Setup;

public class CorrectInstance extends Instance {

    public CorrectInstance(Position start, Position end, String originalText, String displayText,
                           Map<String, String> entitiesContainedWithin,
                           WordHolder holder, InstanceHolder<CorrectInstance> instanceHolder, boolean isXMLRequired) {
        super(start, end, originalText, displayText, entitiesContainedWithin, holder, instanceHolder,
                isXMLRequired);
    }

    public CorrectInstance(Position start, Position end, String originalText, String displayText,
                           Map<String, String> entitiesContainedWithin,
                           LinkedHashMap<String, String> attributes, Setup setup,
                           WordHolder holder, InstanceHolder<CorrectInstance> instanceHolder) {
        super(start, end, originalText, displayText, entitiesContainedWithin, attributes, setup, holder, instanceHolder);
    }

    public CorrectInstance(Instance instance, InstanceHolder<CorrectInstance> instanceHolder) {
        super(instance, instanceHolder);
    }

    @Override
    public int getType() {
        return 103;
    }

    @Override
    public boolean removeSelfFromHolder() {
        // The result is whatever the WordHolder reports for removing this instance.
        return holder.removeCorrect(this);
    }

    @Override
    public void addSelfToHolder() {
        holder.addCorrect(this);
    }

    @Override
    public boolean areRequiredAttributesPresent(Setup setup) {
        // No attribute is required, so the XML-reading constructor in DocumentXMLElement never
        // rejects this kind of element for missing attributes.
        return true;
    }

    @Override
    protected String getTag(Setup setup) {
        return setup.getNotvariantTag();
    }

}
