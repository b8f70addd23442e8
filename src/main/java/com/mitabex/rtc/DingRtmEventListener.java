/*
 * Receives the messaging client's events: server availability, results of joining, leaving and
 * closing sessions, session membership changes, and incoming messages. It is attached to a
 * DingRtmClient with setListener.
 */
package com.mitabex.rtc;

/**
 * The messaging client's events. Every callback is empty, so a caller overrides only what it
 * needs.
 */
public abstract class DingRtmEventListener {

    public void onRtmServerStateChanged(DingRtmServerState state, int reason) {
    }

    public void onJoinSessionResult(String sessionId, int result) {
    }

    public void onLeaveSessionResult(String sessionId, int result) {
    }

    public void onCloseSessionResult(String sessionId, int result) {
    }

    public void onRemovedFromSession(String sessionId, int reason) {
    }

    public void onSessionCreate(String sessionId) {
    }

    public void onSessionClose(String sessionId) {
    }

    public void onSessionRemoteUserJoin(String sessionId, String userId) {
    }

    public void onSessionRemoteUserLeave(String sessionId, String userId) {
    }

    /**
     * message holds raw bytes; the example decodes them with the default charset.
     */
    public void onMessage(String sessionId, String fromUserId, boolean isBroadcast, byte[] message) {
    }
}
