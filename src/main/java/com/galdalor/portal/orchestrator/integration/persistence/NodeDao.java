package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.Node;

import java.util.Collection;

/**
 * Cluster nodes and their heartbeats; master status is derived from registration order.
 */
public interface NodeDao {

	public Node save(Node node);
	
	/**
	 * Returns whether the heartbeat for the given node id was updated.
	 */
	public boolean updateHeartbeat(Long pNodeId);
	
	public Node getById(Long pNodeId);
	
	public Node getByName(String pName);

	/**
	 * Get the master node. There should always be one. (according to the database constraints)
	 * @return
	 */
	public Node getMaster();

	/**
	 * Retrieve the oldest node. Use to determine if one is the master. Will be null if no nodes are registered.
	 * @return
	 */
	public Node getFirst();

	/**
	 * Get all nodes that are registered.
	 * @return
	 */
	public Collection<Node> getAll();
}
