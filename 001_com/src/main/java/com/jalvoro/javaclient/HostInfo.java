package com.jalvoro.javaclient;

public class HostInfo {
    public int id;

    public String name;

    public String address;

    private int kind;

    private boolean enabled;

    private boolean selected;

    private boolean locked;

    private boolean hidden;

    private boolean isDefault;

    public HostInfo() {
        this.enabled = true;
        this.selected = false;
        this.locked = false;
        this.hidden = false;
        this.isDefault = false;
        this.address = null;
    }

    public HostInfo(int hostId, String keyAddress, int kind) {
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

    public boolean isKind4() {
        if (kind == 4)
            return true;
        return false;
    }

    public boolean isKind8() {
        if (kind == 8)
            return true;
        return false;
    }

    public void setKind(int value) {
        kind = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDefault() {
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
