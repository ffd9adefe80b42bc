package com.calnefen.controler.remote.device;

/**
 * A device found on the network. Two entries are the same device when host and port match, so a
 * device seen again in a later scan keeps its place in maps and lists.
 */
public class DeviceInfo {
    /**
     * Address of the device; for Wi-Fi it is the sender of the discovery reply.
     */
    public String host;
    /**
     * UDP control port.
     */
    public int port;
    /**
     * TCP port that receives uploaded files.
     */
    public int dataPort;
    public String name;
    /**
     * Version of the device's server; 30000 and above also has the file side on TCP 5060/5061.
     */
    public int calnefenServerVersionCode = -1;
    public int reqAndroidVersionCode = -1;
    public int transportVersion;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo other = (DeviceInfo) o;
        return port == other.port && (host == null ? other.host == null : host.equals(other.host));
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + name + ", " + host + ":" + port + ", data " + dataPort
                + ", version " + calnefenServerVersionCode + "}";
    }
}
