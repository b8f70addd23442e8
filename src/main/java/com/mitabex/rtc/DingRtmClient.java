package com.mitabex.rtc;

/**
 * Messaging sessions inside the channel that the engine has joined. Each call returns 0, or -1
 * when it is refused; results arrive through the DingRtmEventListener.
 */
public abstract class DingRtmClient {

    public abstract void setListener(DingRtmEventListener listener);

    public abstract int joinSession(String sessionId);

    public abstract int leaveSession(String sessionId);

    public abstract int closeSession(String sessionId);

    public abstract int sendData(String sessionId, String toUserId, byte[] data);

    public abstract int broadcastData(String sessionId, byte[] data);
}
