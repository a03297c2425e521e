/*
 * Describes the repository to CMIS clients with a fixed set of capabilities, ACL permission
 * definitions and permission mappings, all set by the constructor on the RepositoryInfoImpl base.
 * The constructor builds the capability object, then the ACL block with three permissions and 21
 * action-to-permission mappings, then sets the supported CMIS version, the principal names and the
 * change-log fields. Two private factories create the permission definitions and the
 * single-permission mappings it uses.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.contentservices.repository.protocol.cmis.DynamicRepositoryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.PermissionMapping;
import org.apache.chemistry.opencmis.commons.definitions.PermissionDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.CapabilityAcl;
import org.apache.chemistry.opencmis.commons.enums.CapabilityChanges;
import org.apache.chemistry.opencmis.commons.enums.CapabilityContentStreamUpdates;
import org.apache.chemistry.opencmis.commons.enums.CapabilityJoin;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.enums.CapabilityRenditions;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.SupportedPermissions;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AclCapabilitiesDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PermissionDefinitionDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PermissionMappingDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryCapabilitiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;

/**
 * Default repository configuration.
 */
public class RepositoryCmisServiceInfo extends RepositoryInfoImpl implements DynamicRepositoryInfo {

    /**
     * RepositoryInfoImpl is Serializable, so this subclass declares a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    public RepositoryCmisServiceInfo() {
        // Advertises metadata-only queries, no joins, renditions or ACL capability, content
        // updates only on private working copies, property-level change tracking, and support for
        // descendants, folder tree, multi-filing and unfiling.
        RepositoryCapabilitiesImpl capabilities = new RepositoryCapabilitiesImpl();
        capabilities.setAllVersionsSearchable(false);
        capabilities.setCapabilityAcl(CapabilityAcl.NONE);
        capabilities.setCapabilityChanges(CapabilityChanges.PROPERTIES);
        capabilities.setCapabilityContentStreamUpdates(CapabilityContentStreamUpdates.PWCONLY);
        capabilities.setCapabilityJoin(CapabilityJoin.NONE);
        capabilities.setCapabilityQuery(CapabilityQuery.METADATAONLY);
        capabilities.setCapabilityRendition(CapabilityRenditions.NONE);
        capabilities.setIsPwcSearchable(false);
        capabilities.setIsPwcUpdatable(false);
        capabilities.setSupportsGetDescendants(true);
        capabilities.setSupportsGetFolderTree(true);
        capabilities.setSupportsMultifiling(true);
        capabilities.setSupportsUnfiling(true);
        capabilities.setSupportsVersionSpecificFiling(false);
        this.setCapabilities(capabilities);

        // The ACL block declares BASIC permission support and propagation to the object only; it
        // is filled separately from the CapabilityAcl value set above.
        AclCapabilitiesDataImpl aclCapabilitiesData = new AclCapabilitiesDataImpl();
        aclCapabilitiesData.setSupportedPermissions(SupportedPermissions.BASIC);
        aclCapabilitiesData.setAclPropagation(AclPropagation.OBJECTONLY);

        // Three permission ids are defined, and every mapping below refers to one of them.
        List<PermissionDefinition> permissions = new ArrayList<>();
        permissions.add(this.createPermission("cmis:read", "Read permission"));
        permissions.add(this.createPermission("cmis:write", "Write permission"));
        permissions.add(this.createPermission("cmis:all", "All persmissions"));
        aclCapabilitiesData.setPermissionDefinitionData(permissions);

        // Each entry ties one allowable-action key to exactly one permission; for example
        // canMove.Object needs cmis:write while canDelete.Object needs cmis:all.
        List<PermissionMapping> list = new ArrayList<>();
        list.add(this.createMapping("canCreateDocument.Folder", "cmis:read"));
        list.add(this.createMapping("canCreateFolder.Folder", "cmis:read"));
        list.add(this.createMapping("canDeleteContent.Document", "cmis:write"));
        list.add(this.createMapping("canDelete.Object", "cmis:all"));
        list.add(this.createMapping("canDeleteTree.Folder", "cmis:all"));
        list.add(this.createMapping("canGetACL.Object", "cmis:read"));
        list.add(this.createMapping("canGetAllVersions.VersionSeries", "cmis:read"));
        list.add(this.createMapping("canGetChildren.Folder", "cmis:read"));
        list.add(this.createMapping("canGetDescendents.Folder", "cmis:read"));
        list.add(this.createMapping("canGetFolderParent.Object", "cmis:read"));
        list.add(this.createMapping("canGetParents.Folder", "cmis:read"));
        list.add(this.createMapping("canGetProperties.Object", "cmis:read"));
        list.add(this.createMapping("canMove.Object", "cmis:write"));
        list.add(this.createMapping("canMove.Source", "cmis:read"));
        list.add(this.createMapping("canMove.Target", "cmis:write"));
        list.add(this.createMapping("canSetContent.Document", "cmis:write"));
        list.add(this.createMapping("canUpdateProperties.Object", "cmis:write"));
        list.add(this.createMapping("canViewContent.Object", "cmis:read"));
        list.add(this.createMapping("canCreateRelationship.Source", "cmis:write"));
        list.add(this.createMapping("canCreateRelationship.Target", "cmis:write"));
        list.add(this.createMapping("canGetObjectRelationships.Object", "cmis:all"));

        // LinkedHashMap keeps the insertion order above. A repeated key would replace the earlier
        // mapping, but the 21 keys here are all distinct.
        Map<String, PermissionMapping> map = new LinkedHashMap<>();
        for (PermissionMapping pm : list) {
            map.put(pm.getKey(), pm);
        }
        aclCapabilitiesData.setPermissionMappingData(map);
        this.setAclCapabilities(aclCapabilitiesData);

        // CMIS_1_0.value() gives the version string "1.0"; the two principal names are fixed
        // strings.
        this.setCmisVersionSupported(CmisVersion.CMIS_1_0.value());
        this.setPrincipalAnonymous("anonymous");
        this.setPrincipalAnyone("anyone");

        // The change log is reported as incomplete, with no per-type change list and no latest
        // change token.
        this.setChangesIncomplete(Boolean.TRUE);
        this.setChangesOnType(null);
        this.setLatestChangeLogToken(null);
    }

    /**
     * Builds a permission definition that carries only an id and a description.
     */
    private PermissionDefinition createPermission(String permission, String description) {
        PermissionDefinitionDataImpl permissionDefinitionData = new PermissionDefinitionDataImpl();
        permissionDefinitionData.setId(permission);
        permissionDefinitionData.setDescription(description);
        return permissionDefinitionData;
    }

    /**
     * Each mapping holds a single-element list built with Collections.singletonList, so every
     * action key maps to exactly one permission.
     */
    private PermissionMapping createMapping(String key, String permission) {
        PermissionMappingDataImpl permissionMappingData = new PermissionMappingDataImpl();
        permissionMappingData.setKey(key);
        permissionMappingData.setPermissions(Collections.singletonList(permission));
        return permissionMappingData;
    }

}
