package com.braletor.bmc.bmc_mini;

/**
 * A device found by the scan.
 */
public class DeviceInfo {

    private String address;
    private String name;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
