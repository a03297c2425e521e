package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * Defines a mapping between a source identity and the target context.
 */
@XmlRootElement(name = "identityMapping")
public class IdentityMapping {

  /**
   * Identity mappings carry no equals or hashCode, so two mappings with the same source, context
   * and target are distinct objects in sets and lists.
   */
  private Long identityMappingId;
  private String sourceIdentity;
  private String targetContext;
  private String targetIdentity;

  /*
   * Default Constructor
   */
  public IdentityMapping() {
  }

  /**
   * Overloaded constructor.
   * 
   * @param pSourceIdentity the identity on the source
   * @param pTargetContext the context that a mapping will be created or found in
   * @param pTargetIdentity the identity on the target system
   */
  public IdentityMapping(String pSourceIdentity, String pTargetContext, String pTargetIdentity) {
    // Delegating to the no-argument constructor keeps any setup added there shared; the id stays
    // null until one is assigned.
    this();
    this.sourceIdentity = pSourceIdentity;
    this.targetContext = pTargetContext;
    this.targetIdentity = pTargetIdentity;
  }

  /**
   * @return the id of this identity mapping
   */
  public Long getIdentityMappingId() {
    return identityMappingId;
  }

  /**
   * The id is left to whoever persists the mapping; nothing in this class assigns it.
   */
  public void setIdentityMappingId(Long pIdentityMappingId) {
    identityMappingId = pIdentityMappingId;
  }

  /**
   * @return the identity on the source
   */
  public String getSourceIdentity() {
    return sourceIdentity;
  }

  public void setSourceIdentity(String pSourceIdentity) {
    sourceIdentity = pSourceIdentity;
  }

  /**
   * @return the identity on the target system
   */
  public String getTargetIdentity() {
    return targetIdentity;
  }

  public void setTargetIdentity(String pTargetIdentity) {
    targetIdentity = pTargetIdentity;
  }

  /**
   * @return the context that an identity mapping will be created or found in
   */
  public String getTargetContext() {
    return targetContext;
  }

  public void setTargetContext(String pTargetContext) {
    targetContext = pTargetContext;
  }
}
