/*
 * Receives an engine's events as callbacks that take the enum and statistics types of
 * DingRtcEngine. create binds one listener per engine, and the example builds one per party from a
 * single factory. The callbacks cover join and leave results, and remote users coming and going.
 * Others carry old and new publish or subscribe states with the time since the last state,
 * first-packet and first-frame timings, periodic statistics, snapshot results and volume reports.
 */
package com.mitabex.rtc;

import com.mitabex.rtc.DingRtcEngine.*;

/**
 * The engine's events, already converted to the public types. Every callback is empty, so a
 * caller overrides only what it needs.
 */
public abstract class DingRtcEngineListener {

    /**
     * AudioTest expects code 2001 here after refused audio frames.
     */
    public void onError(int errorCode) {
    }

    /**
     * AudioTest expects code 1001 here after a push made with the external audio source switched
     * off.
     */
    public void onWarning(int warningCode) {
    }

    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    public void onLeaveChannelResult(int result) {
    }

    public void onChannelRemainingTimeNotify(int remainingTimeInSec) {
    }

    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
    }

    public void onRemoteUserOffLineNotify(String uid, DingRtcUserOfflineReason reason) {
    }

    public void onAudioPublishStateChanged(DingRtcPublishState oldState, DingRtcPublishState newState,
                                           int elapseSinceLastState, String channel) {
    }

    public void onVideoPublishStateChanged(DingRtcPublishState oldState, DingRtcPublishState newState,
                                           int elapseSinceLastState, String channel) {
    }

    public void onFirstAudioPacketSend(int timeCost) {
    }

    public void onFirstVideoPacketSend(DingRtcVideoTrack videoTrack, int timeCost) {
    }

    public void onConnectionStatusChanged(DingRtcConnectionStatus status, DingRtcConnectionStatusChangeReason reason) {
    }

    public void onBye(DingRtcOnByeType code) {
    }

    public void onNetworkQualityChanged(String uid, DingRtcNetworkQuality upQuality, DingRtcNetworkQuality downQuality) {
    }

    public void onRemoteTrackAvailableNotify(String uid, DingRtcAudioTrack audioTrack, DingRtcVideoTrack videoTrack) {
    }

    public void onUserAudioMuted(String uid, boolean isMute) {
    }

    public void onUserVideoMuted(String uid, boolean isMute, DingRtcVideoTrack videoTrack) {
    }

    public void onFirstVideoPacketReceived(String uid, DingRtcVideoTrack videoTrack, int timeCost) {
    }

    public void onFirstVideoFrameReceived(String uid, DingRtcVideoTrack videoTrack, int timeCost) {
    }

    public void onFirstAudioPacketReceived(String uid, int timeCost) {
    }

    public void onAudioSubscribeStateChanged(String uid, DingRtcSubscribeState oldState, DingRtcSubscribeState newState,
                                             int elapseSinceLastState, String channel) {
    }

    public void onVideoSubscribeStateChanged(String uid, DingRtcSubscribeState oldState, DingRtcSubscribeState newState,
                                             int elapseSinceLastState, String channel) {
    }

    public void onScreenShareSubscribeStateChanged(String uid, DingRtcSubscribeState oldState,
                                                   DingRtcSubscribeState newState, int elapseSinceLastState,
                                                   String channel) {
    }

    public void onSubscribeStreamTypeChanged(String uid, DingRtcVideoStreamType oldStreamType,
                                             DingRtcVideoStreamType newStreamType, int elapseSinceLastState,
                                             String channel) {
    }

    public void onLocalAudioStats(DingRtcLocalAudioStats stats) {
    }

    public void onRemoteAudioStats(DingRtcRemoteAudioStats stats) {
    }

    public void onLocalVideoStats(DingRtcLocalVideoStats stats) {
    }

    public void onRemoteVideoStats(DingRtcRemoteVideoStats stats) {
    }

    /**
     * The example prints txBytes and rxBytes from each report.
     */
    public void onStats(DingRtcStats stats) {
    }

    public void onSnapshotComplete(String uid, DingRtcVideoTrack videoTrack, String filePath, int width, int height,
                                   boolean success) {
    }

    /**
     * speakers pairs each uid with a volume and a speech state. AudioTest expects an entry for
     * sender "a" on both engines.
     */
    public void onAudioVolumeIndication(DingRtcAudioVolumeInfo[] speakers, int count) {
    }
}
