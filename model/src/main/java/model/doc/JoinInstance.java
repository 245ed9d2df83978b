/*
 * Represents a join in the document: an XML element whose range shows joined text in place of an
 * original text, and which can apply that change and later take it back. setupInText is called
 * first: it stores the instances and joins lying in the range, swaps in the joined text, reparses
 * it and records the start offset. revertInText puts the original XML text back and returns the
 * stored instances and joins, shifted by how far the start has moved since setup. The original
 * text travels in an XML attribute with line breaks written as a marker, which the Setup-based
 * constructor reads back and updateAttributes writes out.
 */
package model.doc;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import model.Globals;
import model.Setup;

public class JoinInstance extends DocumentXMLElement  
{
	private final String displayString;
	private final String originalXMLText;
	private final String originalDisplayText;
	private Collection<Instance> instancesHidden;
	private Collection<JoinInstance> joinInstancesHidden;
	/**
	 * Start offset recorded by setupInText; -1 means setupInText has not run, so revertInText
	 * applies no shift.
	 */
	private int startAtReplace = -1;
	
	public JoinInstance(Position start, Position end, String text, String displayText, String originalXMLText, String originalDisplayText)
	{
		super(start, end, text, true);
		this.displayString = displayText;
		// This constructor always uses the fixed "[lb]" marker for the display form, while the
		// attribute-based one takes the marker from Setup.
		this.originalDisplayText = replaceLineBreaksForMarkers(originalDisplayText, "[lb]");
		this.originalXMLText = originalXMLText;
		instancesHidden = null;
		joinInstancesHidden = null;
	}
	
	public JoinInstance(Position start, Position end, String text, String displayText, String originalDisplayText, LinkedHashMap<String, String> attributes, Setup setup)
	{
		super(start, end, text, attributes, setup);
		this.displayString = displayText;
		this.originalDisplayText = replaceLineBreaksForMarkers(originalDisplayText, setup.getJoinLineBreakMarker());
		// Reverses what updateAttributes writes: markers in the stored attribute become real line
		// breaks again.
		this.originalXMLText = replaceLineBreakMarkersWithLineBreak(getAttributeValue(setup.getJoinOriginalAttribute()), setup.getJoinLineBreakMarker());
		instancesHidden = null;
		joinInstancesHidden = null;
	}

	@Override
	public boolean areRequiredAttributesPresent(Setup setup) 
	{
		return isAttributePresent(setup.getJoinOriginalAttribute());
	}
	
	public void setupInText(TextReplacementHandler textReplacementHandler, Collection<JoinInstance> joinInstancesHidden) throws BadLocationException
	{
		this.joinInstancesHidden = joinInstancesHidden;
		//Hide instances and ignored List as they are joined 
		instancesHidden = textReplacementHandler.removeInstances(getStart(), getEnd(), true);
		textReplacementHandler.removeIgnored(getStart(), getEnd());
		
		//Change text if necessary
		textReplacementHandler.replaceText(getStart(), getEnd(), getText(), true);
		
		//Parse display string to instances
		textReplacementHandler.parseInstances(getStart(), getEnd());
		startAtReplace = getStartOffset();
	}
	
	public void revertInText(TextReplacementHandler textReplacementHandler) throws BadLocationException
	{
		//Replace with original text, then restore the hidden instances (or reparse if there are none)
		textReplacementHandler.removeInstances(getStart(), getEnd(), false);
		textReplacementHandler.replaceText(getStart(), getEnd(), originalXMLText, true);
		textReplacementHandler.parseIgnored(getStart(), getEnd());
		
		int offset = 0;
		if(startAtReplace>-1)
		{
			// Example: setup ran at offset 40 and later edits before the join moved its start to
			// 55, so hidden instances and joins are restored shifted by 15.
			offset = getStartOffset()-startAtReplace;
		}
		if(instancesHidden != null)
		{
			textReplacementHandler.restoreInstances(instancesHidden, offset);
		}
		else
		{
			textReplacementHandler.parseInstances(getStart(), getEnd());
		}
		if(joinInstancesHidden != null)
		{
			textReplacementHandler.restoreJoins(joinInstancesHidden, offset);
		}
	}
	
	public String getOriginalDisplayText()
	{
		return originalDisplayText;
	}
	
	@Override
	public String getDisplayString()
	{
		return displayString;
	}
	
	@Override
	public String toString()
	{
		return getOriginalDisplayText()+" -> "+getDisplayString();
	}
	
	public String revertString()
	{
		return getOriginalDisplayText()+" <- "+getDisplayString();
	}
	
	private String replaceLineBreaksForMarkers(String text, String marker)
	{
		//Replace the two-character line break first so it becomes a single marker
		return text.replace("\r\n", marker).replace("\n", marker).replace("\r", marker);
	}
	
	private String replaceXMLElements(String text)
	{
		String replaced = text.replace("<", "&lt;");
		replaced = replaced.replace(">", "&gt;");
		replaced = replaced.replace("\"", "&quot;");
		
		return replaced;
	}

	private String replaceLineBreakMarkersWithLineBreak(String text, String marker)
	{
		return text.replace(marker, Globals.NEW_LINE);
	}
	
	@Override
	protected void updateAttributes(Setup setup)
	{
		super.updateAttributes(setup);
		// Line breaks are turned into the marker before escaping, so the attribute holds a
		// single-line value with <, > and " escaped.
		setAttribute(setup.getJoinOriginalAttribute(), replaceXMLElements(replaceLineBreaksForMarkers(originalXMLText, setup.getJoinLineBreakMarker())));
	}

	@Override
	protected String getTag(Setup setup) 
	{
		return setup.getJoinTag();
	}
}
