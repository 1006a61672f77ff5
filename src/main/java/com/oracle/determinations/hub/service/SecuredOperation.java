/*
 * Defines the fixed catalogue of guarded operations, each pairing an integer role mask with a
 * CrudType that is set once when the constant is built and never changed afterwards. Permission
 * code names a constant and reads its raw mask, its role-name set or its CRUD kind through the
 * three getters. The role set is not stored: it is produced from the mask by Role.roleSetForBits
 * whenever it is asked for. CHANGE_ALL_USER_PASSWORDS and CHANGE_GSE_USER_PASSWORD carry mask 0,
 * so no bit is set for them.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.model.Role;

import java.util.Objects;
import java.util.Set;

/**
 * Each operation pairs a role bit mask with the kind of CRUD access it performs. Permission checks
 * name one of these constants.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public enum SecuredOperation {

    //
    // User management
    //
    CREATE_USER(4, CrudType.CREATE),
    EDIT_USER(4, CrudType.UPDATE),
    CHANGE_USER_STATUS(4, CrudType.UPDATE),
    CHANGE_USER_ROLES(4, CrudType.UPDATE),
    DELETE_USER(4, CrudType.DELETE),
    RESET_PASSWORD(4, CrudType.UPDATE),
    SELF_UPDATE_DETAILS(63, CrudType.UPDATE),

    LIST_USERS(4, CrudType.LIST),
    USERS_SUMMARY(4, CrudType.READ),
    GENERATE_PASSWORD(4, CrudType.CREATE),
    VIEW_USER_DETAILS(4, CrudType.READ),
    SELF_VIEW_DETAILS(63, CrudType.READ),

    CREATE_DATASERVICE(4, CrudType.CREATE),
    DELETE_DATASERVICE(4, CrudType.DELETE),
    EDIT_DATASERVICE(4, CrudType.UPDATE),
    VIEW_DATASERVICE(4, CrudType.READ),
    VIEW_DATASERVICE_FOR_AUTHORING(3, CrudType.READ),
    UPDATE_PASSWORD_POLICIES(4, CrudType.UPDATE),
    VIEW_PASSWORD_POLICIES(4, CrudType.READ),
    VIEW_DATASERVICE_DETAIL(4, CrudType.READ),
    LIST_DATASERVICES(63, CrudType.LIST),
    LIST_DATASERVICES_FOR_AUTHORING(3, CrudType.LIST),

    VIEW_DEPLOYMENT_DETAIL(51, CrudType.READ),
    LIST_DEPLOYMENTS(23, CrudType.LIST),
    VIEW_DEPLOYMENT_SNAPSHOT(3, CrudType.READ),
    CREATE_DEPLOYMENT_SNAPSHOT(3, CrudType.CREATE),
    DELETE_DEPLOYMENT_SNAPSHOT(2, CrudType.DELETE),
    ACTIVATE_DEPLOYMENT(2, CrudType.UPDATE),
    CHANGE_ENDPOINT(2, CrudType.UPDATE),
    DEACTIVATE_DEPLOYMENT(2, CrudType.UPDATE),
    SET_DEPLOYMENT_LEGACY_MODE(2, CrudType.UPDATE),
    DELETE_DEPLOYMENT(2, CrudType.DELETE),
    CHANGE_DEPLOYMENT_MODEL(4, CrudType.UPDATE),
    SET_DEPLOYMENT_VERSION_DATA_SERVICE(2, CrudType.UPDATE),

    LIST_OPERATIONS(2, CrudType.LIST),
    VIEW_OPERATIONS(2, CrudType.READ),
    CREATE_OPERATIONS(2, CrudType.CREATE),
    UPDATE_OPERATIONS(2, CrudType.UPDATE),
    DELETE_OPERATIONS(2, CrudType.DELETE),

    VIEW_MOBILE_DEPLOYMENT(19, CrudType.READ),
    DOWNLOAD_MOBILE_DEPLOYMENT(18, CrudType.READ),
    LIST_MOBILE_DEPLOYMENTS(19, CrudType.LIST),

    SET_DEPLOYMENT_CHANNELS(4, CrudType.CREATE),
    VIEW_DEPLOYMENT_CHANNELS(7, CrudType.READ),

    LIST_DEPLOYMENT_STATISTICS(3, CrudType.LIST),
    VIEW_DEPLOYMENT_STATISTICS(3, CrudType.READ),
    UPDATE_DEPLOYMENT_STATISTICS_CHART(3, CrudType.UPDATE),

    LIST_ALL_LOG_ENTRIES(4, CrudType.LIST),
    GET_LOG_ENTRY_COUNT(63, CrudType.READ),
    LIST_ALL_AUDIT(4, CrudType.LIST),

    UPDATE_WEB_SERVICE_API(4, CrudType.UPDATE),
    UPDATE_INTERVIEW_CORS_WHITELIST(4, CrudType.UPDATE),

    VIEW_PROJECT(1, CrudType.READ),
    EDIT_PROJECT(1, CrudType.UPDATE),
    DELETE_PROJECT(1, CrudType.DELETE),
    LIST_PROJECTS(5, CrudType.LIST),
    CREATE_PROJECT_VERSION(3, CrudType.CREATE),
    LIST_PROJECT_VERSIONS(1, CrudType.LIST),
    VIEW_OPM_PROJECT(1, CrudType.READ),
    CREATE_OPM_PROJECT(1, CrudType.CREATE),

    LIST_COLLECTIONS(63, CrudType.LIST),
    CREATE_COLLECTION(4, CrudType.CREATE),
    EDIT_COLLECTION(4, CrudType.UPDATE),
    CHANGE_COLLECTION_STATUS(4, CrudType.UPDATE),
    DELETE_COLLECTION(4, CrudType.DELETE),
    VIEW_COLLECTION(63, CrudType.READ),
    VIEW_COLLECTION_REFERENCES(4, CrudType.READ),

    LIST_CERTIFICATE_METADATA(4, CrudType.LIST),
    CREATE_CERTIFICATE(4, CrudType.CREATE),
    UPDATE_CERTIFICATE(4, CrudType.UPDATE),
    DELETE_CERTIFICATE(4, CrudType.DELETE),
    VIEW_CERTIFICATE(4, CrudType.READ),
    VERIFY_CERTIFICATE(4, CrudType.READ),

    LIST_PRIVATE_KEY_METADATA(4, CrudType.LIST),
    CREATE_PRIVATE_KEY(4, CrudType.CREATE),
    UPDATE_PRIVATE_KEY(4, CrudType.UPDATE),
    DELETE_PRIVATE_KEY(4, CrudType.DELETE),
    VIEW_PRIVATE_KEY(4, CrudType.READ),
    VERIFY_PRIVATE_KEY(4, CrudType.READ),

    CHANGE_ALL_USER_PASSWORDS(0, CrudType.UPDATE),
    CHANGE_GSE_USER_PASSWORD(0, CrudType.UPDATE),
    CHANGE_IDENTITY_MANAGEMENT(4, CrudType.UPDATE),

    LIST_PUBLIC_PROPERTIES(4, CrudType.LIST),
    VIEW_PUBLIC_PROPERTY(4, CrudType.READ),
    UPDATE_PUBLIC_PROPERTY(4, CrudType.UPDATE),

    GET_CORS_WHITELIST_PROPERTIES(4, CrudType.READ),
    UPDATE_CORS_WHITELIST_PROPERTIES(4, CrudType.UPDATE),

    LIST_LINKED_SITES(4, CrudType.LIST),
    CREATE_LINKED_SITE(4, CrudType.CREATE),
    VIEW_LINKED_SITE(4, CrudType.READ),
    UPDATE_LINKED_SITE(4, CrudType.UPDATE),
    DELETE_LINKED_SITE(4, CrudType.DELETE),

    VIEW_CHECKPOINT(8, CrudType.READ),

    // Dummy operation
    OPERATION_NEVER_ALLOWED(63, CrudType.DUMMY);


    // Bit mask over roles, decoded by Role.roleSetForBits. For example, 3 is 0b000011, 5 is
    // 0b000101, 51 is 0b110011, and 63 sets all six low bits. 0 sets none.
    private final int roleBits;
    // Kind of access the operation performs, such as CREATE, READ, UPDATE, DELETE or LIST.
    // OPERATION_NEVER_ALLOWED uses DUMMY, and the constructor keeps this field non-null for every
    // constant.
    private final CrudType crudType;

    // The role bits are stored as given and are not checked against a range. The CRUD type must be
    // non-null.
    SecuredOperation(int roleBits, CrudType crudType) {
        // A mask that joins several roles is the bitwise OR of single-bit values. For example,
        // VIEW_DEPLOYMENT_CHANNELS uses 7, which is 4 | 2 | 1, so it covers the bit held by
        // CHANGE_DEPLOYMENT_MODEL (4) and the bit held by ACTIVATE_DEPLOYMENT (2).
        this.roleBits = roleBits;
        // Operations with no real CRUD kind use DUMMY rather than null.
        this.crudType = Objects.requireNonNull(crudType, "CRUD type cannot be null (try DUMMY)");
    }

    // Returns the mask exactly as declared, so one role bit can be tested with a bitwise AND. For
    // example, LIST_DEPLOYMENTS gives 23 & 4 = 4, which is non-zero, while VIEW_DEPLOYMENT_DETAIL
    // gives 51 & 4 = 0.
    public int getRoleBits() {
        return this.roleBits;
    }

    // The set is rebuilt from the bits on every call.
    public Set<String> getRoles() {
        // The mask is the only value passed to Role.roleSetForBits. Constants with equal masks,
        // such as SELF_UPDATE_DETAILS and LIST_COLLECTIONS (both 63), therefore hand it identical
        // input.
        return Role.roleSetForBits(this.roleBits);
    }

    // Read-only access to the kind fixed at construction. It cannot be null, because the
    // constructor rejects null, and it is the same value on every call.
    public CrudType getCrudType() {
        return this.crudType;
    }
}
