package com.galdalor.portal.commons.api.content.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The messages that validating a content bundle gave, written into the bundle as one message element each.
 */
@XmlRootElement(name = "validationMessages")
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationMessages {

    /**
     * Each entry is written as its own message element directly under the root, with no wrapper
     * element. Field access means JAXB reads this field, not the getter.
     */
    @XmlElement(name = "message")
    private List<String> messages = new ArrayList<>();

    /**
     * @return the live list of messages, in the order they were added
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * @param pMessage the message to add
     */
    public void addMessage(String pMessage) {
        // Entries are kept in call order, and duplicates are kept.
        messages.add(pMessage);
    }
}
