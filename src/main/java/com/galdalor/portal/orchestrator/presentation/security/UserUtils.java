/*
 * Builds the orchestrator's User from the username, groups and roles request headers, each holding
 * Base64-encoded UTF-8 text. createFromRequest checks that the headers are present, decodes them
 * and passes them to create. create validates again and splits groups and roles on commas. It then
 * joins them with the approval and publish group configuration fetched from
 * ConfigurationBusinessService. Missing or blank values raise OrchestratorIllegalArgumentException
 * before any configuration lookup.
 */
package com.galdalor.portal.orchestrator.presentation.security;

import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class UserUtils {
	/**
	 * This is the only dependency, and it is queried on every create call.
	 */
	private final transient ConfigurationBusinessService configurationBusinessService;

	@Autowired
	public UserUtils(ConfigurationBusinessService pConfigurationBusinessService) {
		this.configurationBusinessService = pConfigurationBusinessService;
	}

	public User createFromRequest(HttpServletRequest pRequest) {
		String username = pRequest.getHeader("username");
		String groups = pRequest.getHeader("groups");
		String roles = pRequest.getHeader("roles");

		// Checking before decoding makes an absent header fail with a clear message rather than a
		// NullPointerException on getBytes.
		validateNotEmpty(username, groups, roles);

		try {
			// For example, the header dXNlcg== decodes to user.
			username = new String(Base64.decodeBase64(username.getBytes("UTF-8")), "UTF-8");
			groups = new String(Base64.decodeBase64(groups.getBytes("UTF-8")), "UTF-8");
			roles = new String(Base64.decodeBase64(roles.getBytes("UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform guarantees UTF-8, so this catch only converts the checked
			// exception.
			throw new OrchestratorRuntimeException("UTF-8 not supported", e);
		}

		// Decoded values are validated again inside create, so a header that decodes to blank text
		// still fails there.
		return create(username, groups, roles);
	}

	public User create(String pUsername, String pGroupsList, String pRolesList) {
		// create is public, so direct callers get the same presence checks as the header path.
		validateNotEmpty(pUsername, pGroupsList, pRolesList);

		// Entries are not trimmed, and split drops trailing empties. For example, "a, b" gives [a,
		// " b"] and "a,," gives [a], while ",a" keeps a leading empty string.
		List<String> psGroups = commaSplitIntoList(pGroupsList);
		List<String> psRoles = commaSplitIntoList(pRolesList);

		// Configuration is fetched on every call, so each new User sees the current groups.
		ApprovalGroups orchApprovalGroups = configurationBusinessService.getApprovalGroups();
		PublishGroups orchPublishGroups = configurationBusinessService.getPublishGroups();

		User user = new User(pUsername, psGroups, psRoles, orchApprovalGroups, orchPublishGroups);

		return user;
	}

	private void validateNotEmpty(String pUsername, String pGroupsList, String pRolesList) {
		if (!StringUtils.hasText(pUsername)) {
			throw new OrchestratorIllegalArgumentException("Username was not set");
		}

		if (!StringUtils.hasText(pGroupsList)) {
			throw new OrchestratorIllegalArgumentException("User Groups were not set");
		}

		if (!StringUtils.hasText(pRolesList)) {
			throw new OrchestratorIllegalArgumentException("User Roles were not set");
		}
	}

	private static List<String> commaSplitIntoList(String pStringToSplit) {
		List<String> separatedGroups;

		if (StringUtils.hasText(pStringToSplit)) {
			String[] groupsArray = pStringToSplit.split(",");

			// Copying into an ArrayList makes the list resizable, unlike the fixed-size view that
			// Arrays.asList returns.
			separatedGroups = new ArrayList<String>(Arrays.asList(groupsArray));

		} else {
			// Null or blank input yields an empty mutable list, though create never reaches this
			// branch because it validates first.
			separatedGroups = new ArrayList<String>();
		}

		return separatedGroups;
	}
}
