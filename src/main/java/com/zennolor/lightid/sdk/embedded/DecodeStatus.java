/*
 * Wraps a single DecodePhase given at construction; with no setter, the phase never changes
 * afterwards.
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;

public class DecodeStatus {

    private DecodePhase mDecodePhase;

    public DecodeStatus(DecodePhase decodePhase) {
        mDecodePhase = decodePhase;
    }

    public DecodePhase getDecodePhase() {
        return mDecodePhase;
    }

}
