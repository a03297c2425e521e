/*
 * Plain JAXB bean for one node record: an id, an instance name, a Calendar heartbeat and a master
 * flag. With PROPERTY access, JAXB reads and writes it through the getters and setters, not the
 * fields.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Node class.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Node {
  
  private Long nodeId;

  private String instanceName;

  private Calendar heartbeat;

  /**
   * Primitive, so a node counts as not master until setMaster(true) is called, including after
   * unmarshalling XML that omits it.
   */
  private boolean master;

  public Long getNodeId() {
    return nodeId;
  }

  public void setNodeId(Long nodeId) {
    this.nodeId = nodeId;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public Calendar getHeartbeat() {
    return heartbeat;
  }

  public void setHeartbeat(Calendar heartbeat) {
    this.heartbeat = heartbeat;
  }

  public boolean isMaster() {
    return this.master;
  }

  public void setMaster(boolean master) {
    this.master = master;
  }
}
