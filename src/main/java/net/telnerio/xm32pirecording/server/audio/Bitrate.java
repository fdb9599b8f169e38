package net.telnerio.xm32pirecording.server.audio;

/**
 * Sample width in bits, as cs-set-audio-format takes it.
 */
public enum Bitrate {
    S16_LE(16),
    S32_LE(32);

    public final int rate;

    private Bitrate(int rate) {
        this.rate = rate;
    }
}
