/*
 * Names the two kinds of ecasound process, pairing each one's thread name with the chain name its
 * chainsetup uses.
 */
package net.telnerio.xm32pirecording.server.ecasound;

import net.telnerio.xm32pirecording.server.iam.Chain;

public enum EcasoundProcessType {
    RECORD("Recording", Chain.RECORD),
    PLAYBACK("Playback", Chain.PLAYBACK);

    public final String threadName;
    public final String chainName;

    EcasoundProcessType(String threadName, String chainName)
    {
        this.threadName = threadName;
        this.chainName = chainName;
    }
}
