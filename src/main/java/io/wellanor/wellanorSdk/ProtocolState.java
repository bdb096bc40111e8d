package io.wellanor.wellanorSdk;

/**
 * Values of ProtocolManager.protocolState. TCP is the start. A response advertising a QUIC URL moves
 * TCP to QUIC_ADVERTISED, one advertising version 36 moves TCP to QUIC_PROBE, and the other half
 * completes QUIC. QUIC_FALLBACK follows a failed native connection while QUIC is probed again.
 */
final class ProtocolState {
    static final int TCP = 0;
    static final int QUIC_ADVERTISED = 1;
    static final int QUIC_PROBE = 2;
    static final int QUIC = 3;
    static final int QUIC_FALLBACK = 4;

    private ProtocolState() {
    }
}
