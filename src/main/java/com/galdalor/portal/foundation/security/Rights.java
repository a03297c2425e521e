package com.galdalor.portal.foundation.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.security.acls.model.Sid;

/**
 * Helper class which makes a list of {@link Right} elements behave like a JAXBElement.
 *
 */
@XmlRootElement(name = "rights")
public class Rights extends ArrayList<Right<? extends Sid>> implements List<Right<? extends Sid>>
{

  /**
   * Default Constructor, required for JAXB.
   */
  public Rights()
  {
    // Needed for JAXB to instantiate the list before adding elements.
    super();
  }

  /**
   * @param initialCapacity <tt>int</tt>
   */
  public Rights(final int initialCapacity)
  {
    super(initialCapacity);
  }

  /**
   * @param rights <tt>Collection</tt>
   */
  public Rights(final Collection<? extends Right<? extends Sid>> rights)
  {
    super(rights);
  }

  /**
   * Returns this list itself, so JAXB fills and reads the elements directly; each subclass gets
   * its own element name.
   */
  @SuppressWarnings("unchecked")
  @XmlElements(value = {
        @XmlElement(name = "itemRight", type = ItemRight.class),
        @XmlElement(name = "propertyRight", type = PropertyDefinitionRight.class),
        @XmlElement(name = "contentRight", type = ContentItemRefRight.class)
  })
  public List<Right<? extends Sid>> getRights()
  {
    // No copy is made; changes to the returned list change this object.
    return this;
  }

}
