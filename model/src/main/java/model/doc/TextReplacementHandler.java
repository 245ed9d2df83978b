/*
 * Gives instances and edits access to the document text through positions rather than direct
 * edits. Each remove method for foreign text, joins and instances returns a collection that the
 * matching restore method can put back, either in place or shifted by an offset. The
 * allowInstanceAdjustment flag is passed to calls that change the text. The replaced-instance code
 * in this package always passes true.
 */
package model.doc;

import java.util.Collection;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

public interface TextReplacementHandler {
    
    /**
     * The start and end Positions mark the span that newText replaces. A BadLocationException
     * signals that the span is no longer valid in the document.
     */
    void replaceText(Position start, Position end, String newText, boolean allowInstanceAdjustment) throws BadLocationException;
    String getTextWithReplacedEntities(String text, Map<String, String> entitiesToReplaceBy);
    void removeIgnored(Position start, Position end);
    void parseIgnored(Position start, Position end) throws BadLocationException;
    Collection<ForeignText> removeForeign(Position start, Position end, boolean allowInstanceAdjustment) throws BadLocationException, InvalidInstanceChangeException;
    void restoreForeign(Collection<ForeignText> foreignTexts) throws BadLocationException;
    void restoreForeign(Collection<ForeignText> foreignTexts, int offset) throws BadLocationException;
    Collection<JoinInstance> removeJoins(Position start, Position end, boolean allowInstanceAdjustment);
    void restoreJoins(Collection<JoinInstance> joins) throws BadLocationException;
    void restoreJoins(Collection<JoinInstance> joins, int offset) throws BadLocationException;
    Collection<Instance> removeInstances(Position start, Position end, boolean allowInstanceAdjustment);
    void restoreInstances(Collection<Instance> instances) throws BadLocationException;
    void restoreInstances(Collection<Instance> instances, int offset) throws BadLocationException;
    void parseInstances(Position start, Position end) throws BadLocationException;

}
