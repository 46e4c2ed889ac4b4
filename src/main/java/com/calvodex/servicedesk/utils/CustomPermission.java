package com.calvodex.servicedesk.utils;

/**
 * The permission of a custom module.
 */
public class CustomPermission {
    private final Long id;

    public CustomPermission(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
