package net.telnerio.xm32pirecording.server.audio;

/**
 * Sample rates in Hz. The X32/M32 runs at 48 kHz by default.
 */
public enum Samplerate {
    SR_44100(44100),
    SR_48000(48000);

    public final int rate;

    private Samplerate(int rate) {
        this.rate = rate;
    }
}
