package app.dlna.core.model;

import org.jupnp.model.meta.Device;

/**
 * A UPnP device as the DLNA screens list it. Two entries are equal when they hold the same device.
 */
public class DeviceEntry {
    private final Device device;
    private String label;

    public DeviceEntry(Device device) {
        this.device = device;
    }

    public DeviceEntry(Device device, String display) {
        this.device = device;
    }

    public DeviceEntry(Device device, String label, String display, String typeLabel) {
        this.device = device;
        this.label = label;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceEntry && device.equals(((DeviceEntry) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    /**
     * The friendly name (the label given, else the device's own).
     */
    @Override
    public String toString() {
        if (label != null) {
            return label;
        }
        return device.getDetails() != null && device.getDetails().getFriendlyName() != null
                ? device.getDetails().getFriendlyName() : device.getDisplayString();
    }
}
