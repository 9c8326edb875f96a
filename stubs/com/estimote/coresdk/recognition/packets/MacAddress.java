// Stand-in for the Estimote SDK's MAC address type (what Beacon.getMacAddress() returns): just the text of the address.
package com.estimote.coresdk.recognition.packets;

public class MacAddress {
    private final String address;

    /** Takes "aabbccddeeff", "AA:BB:CC:DD:EE:FF" or "aa-bb-..."; 12 hex digits come out as upper-case XX:XX:XX:XX:XX:XX, anything else is kept as given. */
    public MacAddress(String address) {
        String hex = address == null ? "" : address.replaceAll("[:\\-\\s]", "");
        if (hex.matches("[0-9a-fA-F]{12}")) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 12; i += 2) b.append(i == 0 ? "" : ":").append(hex, i, i + 2);
            this.address = b.toString().toUpperCase();
        } else {
            this.address = address;
        }
    }

    public String toStandardString() { return address; }

    @Override public boolean equals(Object o) {
        return o instanceof MacAddress && String.valueOf(address).equals(String.valueOf(((MacAddress) o).address));
    }

    @Override public int hashCode() { return String.valueOf(address).hashCode(); }

    @Override public String toString() { return address; }
}
