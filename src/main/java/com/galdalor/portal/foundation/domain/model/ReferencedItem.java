package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.LockState;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Define a class with shallow definition of item sub-types. These references can be used without
 * having to create the complex object structure and composition of <code>Context</code> items.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ReferencedItem implements Serializable {

    /**
     * Default constructor with no values initialized.
     */
    public ReferencedItem() {
        // Needed by JAXB and Serializable readers; every field stays null until set.
        super();
    }

    /**
     * Initializing constructor.
     * 
     * @param pUuid
     *            the item <i>uuid</i>
     * @param pNextPublishAction
     *            id of the next publishing action to be executed
     * @param pPublishState
     *            publishing state 'value' within prescribed state-machine do define behavior
     * @param pPublishStateMaster
     *            publishing state of the master item
     * @param pLockState
     *            the locked state
     * @param pExtendedItemName
     *            if the item is linked to another 'master' item (is an instance).
     */
    public ReferencedItem(String pUuid, PublishActionType pNextPublishAction,
            PublishState pPublishState, PublishState pPublishStateMaster,
            LockState pLockState, String pExtendedItemName) {

        // Full form used when the item extends a master item.
        this.uuid = pUuid;
        this.nextPublishAction = pNextPublishAction;
        this.publishState = pPublishState;
        this.publishStateMaster = pPublishStateMaster;
        this.lockState = pLockState;
        this.extendedItemName = pExtendedItemName;
    }

    /**
     * Initializing constructor for referenced items which are standalone
     * 
     * @param pUuid
     *            the item <i>uuid</i>
     * @param pNextPublishAction
     *            id of the next publishing action to be executed
     * @param pPublishState
     *            publishing state 'value' within prescribed state-machine do define behavior
     * @param pLockState
     *            the locked state
     * @param pExtendedItemName
     *            if the item is linked to another 'master' item (is an instance).
     */
    public ReferencedItem(final String pUuid,
            final PublishActionType pNextPublishAction,
            final PublishState pPublishState,
            final LockState pLockState, String pExtendedItemName) {

        // Standalone form; publishStateMaster stays null because there is no master.
        this.uuid = pUuid;
        this.nextPublishAction = pNextPublishAction;
        this.publishState = pPublishState;
        this.lockState = pLockState;
        this.extendedItemName = pExtendedItemName;
    }

    public ReferencedItem(final Item item) {
        this.uuid = item.getUuid();
        this.nextPublishAction = item.getNextPublishAction();
        this.publishState = item.getPublishState();

        // Master state and name are set only for items that extend another item; otherwise both
        // stay null.
        if (item.getExtendedItem() != null) {
            this.publishStateMaster = item.getExtendedItem().getPublishState();
            this.extendedItemName = item.getExtendedItem().getName();
        }

        // Reduces the item's lock flag to LOCKED or UNLOCKED, so this constructor never leaves
        // lockState null.
        this.lockState = item.isLocked() ? LockState.LOCKED : LockState.UNLOCKED;
    }

    /**
     * Fields are serialised through the annotated getters, because the access type is PROPERTY.
     */
    private String uuid;

    private PublishActionType nextPublishAction;

    private PublishState publishState;

    private PublishState publishStateMaster;

    private LockState lockState;

    private String extendedItemName;

    /**
     * get the id of this Reference.
     * 
     * @return the uuid
     */
    @XmlElement(name = "uuid")
    public String getUuid() {
        return this.uuid;
    }

    /**
     * @param pUuid
     *            the uuid to set
     */
    public void setUuid(final String pUuid) {
        this.uuid = pUuid;
    }

    /**
     * Gets the next publish action.
     * 
     * @return the next publish action
     */
    @XmlElement(name = "nextPublishAction")
    public PublishActionType getNextPublishAction() {
        return this.nextPublishAction;
    }

    /**
     * Sets the next publish action.
     * 
     * @param pNextPublishAction
     *            the new next publish action
     */
    public void setNextPublishAction(
            final PublishActionType pNextPublishAction) {
        this.nextPublishAction = pNextPublishAction;
    }

    /**
     * {@link PublishState} property. Can be <code>null</code> if the item is
     * not eligible for publishing.
     * 
     * @return A member of the {@link PublishState} enumerator, or
     *         <code>null</code>.
     */
    @XmlElement(name = "publishState")
    public PublishState getPublishState() {
        return this.publishState;
    }

    /**
     * Sets the publish state.
     * 
     * @param pPublishState
     *            A member of the {@link PublishState} enumerator, or
     *            <code>null</code>.
     */
    public void setPublishState(final PublishState pPublishState) {
        this.publishState = pPublishState;
    }

    /**
     * @param pPublishStateMaster
     *            the publishStateMaster to set
     */
    public void setPublishStateMaster(PublishState pPublishStateMaster) {
        this.publishStateMaster = pPublishStateMaster;
    }

    /**
     * @return the publishStateMaster
     */
    @XmlElement(name = "publishStateMaster")
    public PublishState getPublishStateMaster() {
        return this.publishStateMaster;
    }

    /**
     * Get the locked state or behavior for the item.
     * 
     * @return the lockState
     */
    @XmlElement(name = "lockState")
    public LockState getLockState() {
        return this.lockState;
    }

    /**
     * Set the locked state for this item.
     * 
     * @param pLockState
     *            the lockState to set
     */
    public void setLockState(final LockState pLockState) {
        this.lockState = pLockState;
    }

    /**
     * If an item is linked to a 'master' item, the name of that item.
     * 
     * @return the extendedItemName
     */
    @XmlElement(name = "extendedItemName")
    public String getExtendedItemName() {
        return this.extendedItemName;
    }

    /**
     * @param pExtendedItemName
     *            the extendedItemName to set
     */
    public void setExtendedItemName(final String pExtendedItemName) {
        this.extendedItemName = pExtendedItemName;
    }

}
