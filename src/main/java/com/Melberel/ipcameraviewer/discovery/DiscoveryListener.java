/*
 * Receives devices found by a discovery scan; UdpDiscovery also passes null.
 */
package com.Melberel.ipcameraviewer.discovery;

import com.Melberel.ipcameraviewer.model.DiscoveredDevice;

public interface DiscoveryListener {
    void onDeviceDiscovered(final DiscoveredDevice device);
}
