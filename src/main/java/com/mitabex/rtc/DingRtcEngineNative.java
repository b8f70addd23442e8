/*
 * Declares the Java entry points of a native RTC engine library; each method is implemented
 * outside Java through JNI, and the class keeps no state of its own. create turns a configuration
 * string into a long handle, and every other method takes that handle as its first argument. A
 * caller therefore calls create first, passes the same handle to each later call, and calls
 * destroy last. HashMap is imported only for the return type of getUserInfo.
 */
package com.mitabex.rtc;

import java.util.HashMap;

class DingRtcEngineNative {
    /**
     * Returns the engine handle that every other method in this class expects as its nativeHandle
     * argument.
     */
    native long create(String config);
    /**
     * Unlike the other setters, this returns a long rather than an int status code.
     */
    native long setListener(long nativeHandle, Object listener);
    native void destroy(long nativeHandle);
    native int joinChannel(long nativeHandle, DingRtcEngine.DingRtcAuthInfo authInfo, String userName);
    native int leaveChannel(long nativeHandle);
    native int setExternalVideoSource(long nativeHandle, boolean enable, int videoTrack);
    /**
     * Pixels can arrive either as an int array or as a byte array with an explicit long length,
     * and fmt, stride and rotation travel with them; videoTrack selects the track, matching
     * setExternalVideoSource.
     */
    native int pushExternalVideoFrame(long nativeHandle,
                        final int width,
                        final int height,
                        final int fmt,
                        final int rotation, 
                        final int videoTrack,
                        final int[] data, 
                        final byte[] yuvData, 
                        final long yuvDataLen, 
                        final int stride);
    native int setExternalAudioSource(long nativeHandle, boolean enable, int sampleRate, int channels);
    /**
     * The byte buffer's length is passed separately as dataLength, along with its sample rate,
     * channel count and sample width, so those values must describe the same buffer.
     */
    native int  pushExternalAudioFrame(long nativeHandle,
                           final byte[] data,
                           final int sampleRate, 
                           final int numberOfChannels, 
                           final int bitsPerSample, 
                           final int playoutTimestamp, 
                           final long dataLength);
    native int publishLocalVideoStream(long nativeHandle, boolean publish);
    native int publishLocalAudioStream(long nativeHandle, boolean publish);
    native boolean isInCall(long nativeHandle);
    /**
     * This is one of the few engine calls that returns void, so the caller gets no status code
     * back.
     */
    native void setVideoEncoderConfiguration(long nativeHandle,
        final int width,
        final int height, 
        final int fps, 
        final int bps,
        final int keyFrameInterval, 
        final int encodeType);
    native int subscribeAllRemoteAudioStreams(long nativeHandle, boolean subscribe);
    native int subscribeAllRemoteVideoStreams(long nativeHandle, boolean subscribe);
    native int subscribeRemoteVideoStream(long nativeHandle, final String uid, final int videoTrack, final boolean isSubscribe);
    native int setRemoteVideoStreamType(long nativeHandle, final String uid, final int streamType);
    native int setRemoteDefaultVideoStreamType(long nativeHandle,final int streamType);
    native int getCurrentConnectionStatus(long nativeHandle);
    /**
     * Both the user list and the user-info map are created by native code and returned as new Java
     * objects.
     */
    native String[] getOnlineRemoteUsers(long nativeHandle);
    native HashMap<String, String> getUserInfo(long nativeHandle, final String uid);
    native boolean isUserOnline(long nativeHandle, final String uid);
    native int  enableLocalVideo(long nativeHandle, boolean enable);
    native int muteLocalVideo(long nativeHandle, boolean mute, int videoTrack);
    native int muteLocalAudio(long nativeHandle, boolean mute);
    native boolean isLocalVideoStreamPublished(long nativeHandle);
    native boolean isLocalAudioStreamPublished(long nativeHandle);
    native int snapshotVideo(long nativeHandle, String uid, int videoTrack, String path);
    native int setAudioProfile(long nativeHandle, int profile, int scenario);
    native int enableAudioVolumeIndication(long nativeHandle, int interval, int smooth, int reportVad);
    native int enableAudioFrameObserver2(long nativeHandle, boolean enable, int observePosition);
    /**
     * Same as enableAudioFrameObserver2, but it also passes a sample rate, a channel count and an
     * onlyReadable flag.
     */
    native int enableAudioFrameObserver3(long nativeHandle, boolean enable, int observePosition, int sampleRate, int channels, boolean onlyReadable);
    /**
     * Observer objects are typed as classes nested in DingRtcEngineImpl, so only that class can
     * supply them.
     */
    native int registerVideoFrameObserver(long nativeHandle, DingRtcEngineImpl.VideoObserver userVideoDataObserver);
    native int enableVideoFrameObserver(long nativeHandle, boolean enable, int observePosition);
    native int registerAudioFrameObserver(long nativeHandle, DingRtcEngineImpl.AudioObserver userAudioDataObserver);
}
