package com.galdalor.portal.foundation.domain.versioning;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Warning that is added to the response after trying to restore a certain
 * version.
 */
@XmlRootElement(name = "restorewarning")
@XmlSeeAlso(RestoreWarnings.class)
public class RestoreWarning {

    /**
     * Reason is stored as a String, so a value of this enum has to be converted with name() before
     * it is passed in.
     */
    public enum Reasons {
        MISSING
    }

    private String itemName;
    private String itemType;
    private String extendedItemName;
    private String reason;

    public RestoreWarning() {
        super();
    }

    /**
     * Constructs a RestoreWarning with given reason and originating item name.
     * 
     * @param pReason
     *            the reason for the warning
     * @param pItemName
     *            a name for the item
     * @param pItemType
     *            a type for the item or element e.g. processpresenter or
     *            contentreference
     * @param pExtendedItemName
     *            an extended name for the item
     */
    public RestoreWarning(String pReason, String pItemName, String pItemType,
            String pExtendedItemName) {
        this.reason = pReason;
        this.itemName = pItemName;
        this.itemType = pItemType;
        this.extendedItemName = pExtendedItemName;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals so equal warnings hash equally; changing one method
        // without the other breaks use in sets and maps.
        return new HashCodeBuilder(17, 37).append(getReason())
				.append(getItemName()).append(getItemType())
				.append(getExtendedItemName()).toHashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual;
        if (obj == null) {
            isEqual = false;
        } else if (obj == this) {
            isEqual = true;
        } else if (obj.getClass() != this.getClass()) {
            isEqual = false;
        } else {
            RestoreWarning rhs = (RestoreWarning) obj;
            // Fields are compared null-safely, so two warnings whose fields are all null are
            // equal.
            isEqual = new EqualsBuilder()
									.append(this.getReason(), rhs.getReason())
									.append(this.getItemName(), rhs.getItemName())
									.append(this.getItemType(), rhs.getItemType())
									.append(this.getExtendedItemName(), rhs.getExtendedItemName())
									.isEquals();
        }
        return isEqual;
    }

    /**
	 * @return the name of the item that gives this warning
	 */
    public String getItemName() {
        return itemName;
    }

    /**
	 * @return the reason for the warning
	 */
    public String getReason() {
        return reason;
    }

    /**
	 * @param pName
	 *            the name of the item that gives this warning
	 */
    public void setItemName(String pName) {
        this.itemName = pName;
    }

    /**
	 * @param pReason
	 *            the reason for the warning
	 */
    public void setReason(String pReason) {
        this.reason = pReason;
    }

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

    public String getExtendedItemName() {
        return extendedItemName;
    }

    public void setExtendedItemName(String pExtendedItemName) {
        this.extendedItemName = pExtendedItemName;
    }
}
