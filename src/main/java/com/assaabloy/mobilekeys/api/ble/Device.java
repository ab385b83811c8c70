/*
 * A BLE device whose identity is its address alone. Two devices with the same address are equal
 * and hash alike even when their names differ, so renaming a device keeps it the same key in sets
 * and maps.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * A BLE device known by its address.
 */
public class Device {
    private final String address;
    private String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && address.equals(((Device) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
