/*
 * Represents a span of text recognised as a variant that has not been normalised. It registers
 * itself in the variant list of its WordHolder and is written with the setup's variant tag. There
 * are four constructors. One takes positions and text, one takes a parsed element's attributes,
 * one copies another instance into a given holder, and one rebuilds the pre-replacement form from
 * a ReplacedInstance.
 */
package model.doc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.Position;

import model.Setup;

public class VariantInstance extends Instance {
    
    public VariantInstance(Position start, Position end, String originalText,
                           String displayText, Map<String, String> entitiesContainedWithin, WordHolder holder,
                           InstanceHolder<VariantInstance> instanceHolder, boolean isXMLRequired) {
        
        super(start, end, originalText, displayText, entitiesContainedWithin, holder, instanceHolder, isXMLRequired);
    }
    
    public VariantInstance(Position start, Position end, String originalText,
            String displayText, Map<String, String> entitiesContainedWithin, LinkedHashMap<String, String> attributes,
            Setup setup, WordHolder holder, InstanceHolder<VariantInstance> instanceHolder) {
        
        super(start, end, originalText, displayText, entitiesContainedWithin, attributes, setup, holder, instanceHolder);
    }
    
    public VariantInstance(Instance instance, InstanceHolder<VariantInstance> instanceHolder) {
        super(instance, instanceHolder);
    }
    
    /**
     * This constructor is used by the revert edits when a replaced instance has no previous
     * variant. It takes the original XML as its text, the original display text and the original
     * entities, and it joins the variant holder of the replaced instance's WordHolder.
     */
    public VariantInstance(ReplacedInstance instance) {
        super(instance, instance.getHolder().getAsVariant(), instance.getOriginalXMLText(), instance.getOriginalDisplayText(), instance.getOriginalTextEntitiesContainedWithin());
    }
    
    @Override
    public int getType() {
        return 101;
    }
    
    @Override
    public boolean removeSelfFromHolder() {
        return holder.removeVariant(this);
    }
    
    @Override
    public void addSelfToHolder() {
        holder.addVariant(this);
    }
    
    @Override
    public boolean areRequiredAttributesPresent(Setup setup) {
        // Variants need no attributes, so any element with the variant tag is accepted.
        return true;
    }
    
    @Override
    protected String getTag(Setup setup) {
        return setup.getVariantTag();
    }
}
