package com.galdalor.portal.foundation.domain.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bundles the configuration of requested user agent property and entity parameter. Use this class
 * to access the entire device hierarchy in the device.xml.
 */
@XmlRootElement(name = "match")
@XmlAccessorType(XmlAccessType.NONE)
public class MatchCriterion {

    @XmlAttribute(name = "text")
    private String text;

    @XmlAttribute(name = "reverse")
    private boolean reverse;

    /**
     * Contains the child properties of this criterion.
     */
    @XmlElements(value = @XmlElement(name = "match"))
    private List<MatchCriterion> childCriteria = new ArrayList<MatchCriterion>();


    /**
     * Returns user agent's property value.
     *
     * @return the text to match
     */
    public String getText() {
        return text;
    }

    /**
     * Sets user agent's property value.
     *
     * @param pText The string
     */
    public void setText(String pText) {
        text = pText;
    }

    /**
     * Returns all child criteria.
     *
     * @return the list of criteria
     */
    public List<MatchCriterion> getChildCriteria() {
        return childCriteria;
    }

    /**
     * Sets the child criteria.
     *
     * @param pChildCriteria Criteria
     */
    public void setChildCriteria(List<MatchCriterion> pChildCriteria) {
        childCriteria = pChildCriteria;
    }

    /**
     * Match user agent property to current criterion. When this criterion matches, at least one of
     * the child criteria must match too, if there are any.
     *
     * @param input the input header value
     * @return true if matches
     */
    public boolean match(String input) {
        // Text is matched in lower case; children receive the original input and lower-case it
        // themselves.
        boolean matchSearch = matchText(input.toLowerCase());

        if (!matchSearch) {
            return false;
        }

        // Children are checked only after this criterion's own text matched.
        boolean childrenResult = matchChildren(input);
        return matchSearch && childrenResult;
    }

    private boolean matchChildren(String input) {
        // No children counts as a match; otherwise at least one child must match.
        boolean childrenResult = childCriteria.size() == 0;
        for (MatchCriterion childCriterion : childCriteria) {
            if (childCriterion.match(input)) {
                return true;
            }
        }
        return childrenResult;
    }

    /**
     * Checks whether the matching texts expected to be contained in the input or not contained.
     *
     * @return true when {@link #text} is expected not to be contained in the input, false when it
     * is expected to be contained
     */
    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean pReverse) {
        reverse = pReverse;
    }

    private boolean matchText(String input) {
        // A criterion without text matches any input, so it acts only as a group for its children.
        if (text == null) {
            return true;
        }

        if (reverse) {
            // Reverse matches when the text is absent, e.g. text "mobile" rejects "... Mobile
            // ...".
            return !input.contains(text.toLowerCase());
        }

        return input.contains(text.toLowerCase());
    }

}
