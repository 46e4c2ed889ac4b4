/*
 * Pairs a module's id with its CustomPermission; both are final, set once by the constructor
 * without null checks, and only read afterwards.
 */
package com.calvodex.common.util;

import com.calvodex.servicedesk.utils.CustomPermission;

/**
 * A custom module: its id and its permission.
 */
public class SDModuleDetail {
    private final Long id;
    private final CustomPermission modulePermission;

    public SDModuleDetail(Long id, CustomPermission modulePermission) {
        this.id = id;
        this.modulePermission = modulePermission;
    }

    public Long getId() {
        return id;
    }

    public CustomPermission getModulePermission() {
        return modulePermission;
    }
}
