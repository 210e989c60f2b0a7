package com.jalvoro.javaclient;

public class UserEntry {
    public int id;

    public String name;

    public String address;

    private int kind;

    private boolean enabled;

    private boolean selected;

    private boolean locked;

    private boolean hidden;

    private boolean isDefault;

    public UserEntry() {
        this.enabled = true;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.isDefault = false;
        this.address = null;
    }

    public UserEntry(int hostId, String keyAddress, int kind) {
        this.id = hostId;
        this.name = keyAddress;
        this.kind = kind;
        this.enabled = true;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.isDefault = false;
        this.address = null;
    }

    public boolean isSelf() {
        if (kind == 4)
            return true;
        return false;
    }

    public boolean isAllUsers() {
        if (kind == 8)
            return true;
        return false;
    }

    public void setType(int value) {
        kind = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPrimaryAccess(boolean value) {
        selected = value;
    }

    public boolean isKvmLocked() {
        return selected;
    }

    public void setSecondaryAccess(boolean value) {
        locked = value;
    }

    public boolean isKmLocked() {
        return locked;
    }

    public boolean isKvmOccupied() {
        return hidden;
    }

    public boolean isKmOccupied() {
        return isDefault;
    }

    @Override
    public String toString() {
        if (address != null && !address.equals("") && !address.equals("0.0.0.0")) {
            return name + "@" + address;
        } else {
            return name;
        }
    }
}
