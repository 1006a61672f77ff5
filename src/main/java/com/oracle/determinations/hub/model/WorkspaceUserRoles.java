/*
 * Groups role names by workspace id and then by user, and keeps a separate map from workspace name
 * to id. Callers fill a Builder with one add call per (workspace, user, role) triple and then call
 * build. The built object reads the same maps that the builder filled, and it only offers lookups.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of workspace => {user => [roles]}.
 */
public class WorkspaceUserRoles {

    private final HashMap<Integer, HashMap<String, List<String>>> lookup;
    private final HashMap<String, Integer> workspaces;

    /**
     * Only Builder.build calls this, and it passes the builder's own maps, so any add made on that
     * builder later also shows up here.
     */
    private WorkspaceUserRoles(HashMap<Integer, HashMap<String, List<String>>> lookup, HashMap<String, Integer> workspaces) {
        this.lookup = lookup;
        this.workspaces = workspaces;
    }

    public Map<String, Integer> getWorkspaces() {
        return workspaces;
    }

    /**
     * Copies the user keys into a new list and sorts it alphabetically. A workspace id with no
     * entries gives an empty list.
     */
    public List<String> getUsersForWorkspace(int workspaceId) {
        HashMap<String, List<String>> workspaceUsers = lookup.get(workspaceId);
        if (workspaceUsers == null) {
            return Collections.emptyList();
        }
        else {
            ArrayList<String> users = new ArrayList<>(workspaceUsers.keySet());
            Collections.sort(users);
            return users;
        }
    }

    /**
     * Returns the stored list itself, with roles in the order they were added. An unknown
     * workspace or user gives an empty list.
     */
    public List<String> getRolesForWorkspaceUser(int workspaceId, String user) {
        HashMap<String, List<String>> workspaceUsers = lookup.get(workspaceId);
        if (workspaceUsers == null) {
            return Collections.emptyList();
        }
        List<String> userRoles = workspaceUsers.get(user);
        if (userRoles == null) {
            return Collections.emptyList();
        }
        else {
            return userRoles;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        HashMap<Integer, HashMap<String, List<String>>> lookup = new HashMap<>();
        HashMap<String, Integer> workspaces = new HashMap<>();

        Builder() {
        }

        /**
         * Roles are appended without checking for duplicates, so calling add(3, "A", "u", "r")
         * twice gives u -> [r, r]. Adding a known name with a new id replaces that name's id.
         */
        public void add(int workspaceId, String workspaceName, String user, String role) {
            workspaces.put(workspaceName, workspaceId);

            HashMap<String, List<String>> workspaceUsers = lookup.get(workspaceId);
            if (workspaceUsers == null) {
                workspaceUsers = new HashMap<>();
                lookup.put(workspaceId, workspaceUsers);
            }
            List<String> userRoles = workspaceUsers.get(user);
            if (userRoles == null) {
                userRoles = new ArrayList<>(2);
                workspaceUsers.put(user, userRoles);
            }
            userRoles.add(role);
        }

        public WorkspaceUserRoles build() {
            return new WorkspaceUserRoles(lookup, workspaces);
        }
    }
}
