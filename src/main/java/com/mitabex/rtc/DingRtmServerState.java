/*
 * Maps the messaging server's availability to codes 0 and 1 for onRtmServerStateChanged; fromValue
 * returns null for any other code.
 */
package com.mitabex.rtc;

public enum DingRtmServerState {
    DingRtmServerStateUnavailable(0),
    DingRtmServerStateAvailable(1);

    private final int mValue;

    DingRtmServerState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static DingRtmServerState fromValue(int value) {
        for (DingRtmServerState item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return null;
    }
}
