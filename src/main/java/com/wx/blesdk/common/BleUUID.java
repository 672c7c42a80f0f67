/*
 * Groups the notify, service and write UUIDs of one device profile with an integer type tag. The
 * string constructor parses each value and delegates to the UUID constructor.
 */
package com.wx.blesdk.common;

import java.util.UUID;

public class BleUUID {
    private UUID notify;
    private UUID service;
    private UUID write;
    private int type;

    /**
     * Throws IllegalArgumentException if any of the three strings is not a valid UUID.
     */
    public BleUUID(String notify, String service, String write, int type) {
        this(
                UUID.fromString(notify),
                UUID.fromString(service),
                UUID.fromString(write),
                type);
    }

    public BleUUID(UUID notify, UUID service, UUID write, int type) {
        this.notify = notify;
        this.service = service;
        this.write = write;
        this.type = type;
    }

    public UUID getNotify() {
        return notify;
    }

    /**
     * Setters change the set in place, so later service discovery matches an already registered
     * entry by its new values.
     */
    public void setNotify(UUID notify) {
        this.notify = notify;
    }

    public UUID getService() {
        return service;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public UUID getWrite() {
        return write;
    }

    public void setWrite(UUID write) {
        this.write = write;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
