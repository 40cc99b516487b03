package com.talrarex.client.event;

/**
 * The receiver's volume as its control port reports it: the current value and the maximum.
 */
public class VolumeEvent {
    private final String source;
    private final int maxVolume;
    private final int volume;

    public VolumeEvent(String source, int maxVolume, int volume) {
        this.source = source;
        this.maxVolume = maxVolume;
        this.volume = volume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getVolume() {
        return volume;
    }
}
