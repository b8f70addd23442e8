/*
 * Defines the engine's public API as an abstract class whose create factory returns a
 * DingRtcEngineImpl, along with the value types that cross that API: int-coded enums, plain
 * mutable frame, configuration and statistics holders, and two frame-observer interfaces. The
 * static initializer loads the native library before any factory or static call can run. The
 * static version and log calls forward to native methods on DingRtcEngineImpl. The example uses an
 * engine in this order: create, register and enable observers, joinChannel, set external sources
 * and publish, push frames, leaveChannel, destroy.
 */
package com.mitabex.rtc;

import java.util.HashMap;

/**
 * Public entry point of the engine. create returns an engine backed by the native library, which
 * is loaded once, when this class is first used.
 */
public abstract class DingRtcEngine {

    static {
        // Runs once, during class initialization. If the library is not on java.library.path, this
        // throws UnsatisfiedLinkError and no member of the class can be used.
        System.loadLibrary("mitabexrtc");
    }

    /**
     * Each call builds a new DingRtcEngineImpl from listener and parameter. That listener receives
     * the events of this engine only.
     */
    public static DingRtcEngine create(DingRtcEngineListener listener, String parameter) {
        return new DingRtcEngineImpl(listener, parameter);
    }

    /**
     * These need no engine.
     */
    public static String getSDKVersion() {
        // Forwards to a static native method of DingRtcEngineImpl; the example prints the version
        // before creating any engine.
        return DingRtcEngineImpl.nativeGetSDKVersion();
    }

    /**
     * Returns -1 when the folder can't be written.
     */
    public static int setLogDirPath(String path) {
        return DingRtcEngineImpl.nativeSetLogDirPath(path);
    }

    /**
     * Log lines below this level (0 debug, 1 info, 2 warning, 3 error) are dropped.
     */
    public static void setLogLevel(int level) {
        // The Java side applies no range check, so level reaches native code exactly as given.
        DingRtcEngineImpl.nativeSetLogLevel(level);
    }

    /**
     * Each constant carries the integer code that getValue returns and fromValue maps back.
     * Lookups go through mValue, not through the declaration ordinal.
     */
    public enum DingRtcVideoFormat {
        DingRtcVideoBGRA(0),
        DingRtcVideoI420(1),
        DingRtcVideoNV21(2),
        DingRtcVideoNV12(3),
        DingRtcVideoRGBA(4);

        private final int mValue;

        DingRtcVideoFormat(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans values() linearly. An unknown code, such as 5 here, yields null rather than an
         * exception, so callers have to check for null.
         */
        public static DingRtcVideoFormat fromValue(int value) {
            for (DingRtcVideoFormat item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * DingRtcVideoTrackBoth has code 3, which equals Camera 1 OR Screen 2. The enum still treats
     * it as a separate constant, not as a bit set.
     */
    public enum DingRtcVideoTrack {
        DingRtcVideoTrackNo(0),
        DingRtcVideoTrackCamera(1),
        DingRtcVideoTrackScreen(2),
        DingRtcVideoTrackBoth(3);

        private final int mValue;

        DingRtcVideoTrack(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Uses the same scan as DingRtcVideoFormat.fromValue, so codes outside 0..3 give null.
         */
        public static DingRtcVideoTrack fromValue(int value) {
            for (DingRtcVideoTrack item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum DingRtcAudioTrack {
        DingRtcAudioTrackNo(0),
        DingRtcAudioTrackMic(1);

        private final int mValue;

        DingRtcAudioTrack(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcAudioTrack fromValue(int value) {
            for (DingRtcAudioTrack item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Delivered by onRemoteUserOffLineNotify; fromValue returns null for any code other than 0 and
     * 1.
     */
    public enum DingRtcUserOfflineReason {
        DingRtcUserOfflineQuit(0),
        DingRtcUserOfflineDropped(1);

        private final int mValue;

        DingRtcUserOfflineReason(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcUserOfflineReason fromValue(int value) {
            for (DingRtcUserOfflineReason item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Arrives as an old and new pair, together with the time since the last state, in the
     * publish-state callbacks of DingRtcEngineListener.
     */
    public enum DingRtcPublishState {
        DingRtcStatsNoPublish(0),
        DingRtcStatsPublished(1);

        private final int mValue;

        DingRtcPublishState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcPublishState fromValue(int value) {
            for (DingRtcPublishState item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Arrives as an old and new pair in the audio, video and screen-share subscribe-state
     * callbacks of DingRtcEngineListener.
     */
    public enum DingRtcSubscribeState {
        DingRtcStatsNoSubscribe(0),
        DingRtcStatsSubscribed(1);

        private final int mValue;

        DingRtcSubscribeState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcSubscribeState fromValue(int value) {
            for (DingRtcSubscribeState item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Returned by getCurrentConnectionStatus and reported, together with a
     * DingRtcConnectionStatusChangeReason, by onConnectionStatusChanged.
     */
    public enum DingRtcConnectionStatus {
        DingRtcConnectionStatusInit(0),
        DingRtcConnectionStatusDisconnected(1),
        DingRtcConnectionStatusConnected(2),
        DingRtcConnectionStatusFailed(3);

        private final int mValue;

        DingRtcConnectionStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcConnectionStatus fromValue(int value) {
            for (DingRtcConnectionStatus item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum DingRtcConnectionStatusChangeReason {
        DingRtcConnectionChangedJoinChannel(0),
        DingRtcConnectionChangedLeaveChannel(1);

        private final int mValue;

        DingRtcConnectionStatusChangeReason(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcConnectionStatusChangeReason fromValue(int value) {
            for (DingRtcConnectionStatusChangeReason item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Has a single constant, so fromValue returns null for any code other than 0.
     */
    public enum DingRtcOnByeType {
        DingRtcOnByeUserReplaced(0);

        private final int mValue;

        DingRtcOnByeType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcOnByeType fromValue(int value) {
            for (DingRtcOnByeType item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Reported per uid by onNetworkQualityChanged for both directions. Codes rise from 0 Excellent
     * to 4 Disconnected, with 5 Unknown last.
     */
    public enum DingRtcNetworkQuality {
        DingRtcNetworkExcellent(0),
        DingRtcNetworkGood(1),
        DingRtcNetworkPoor(2),
        DingRtcNetworkBad(3),
        DingRtcNetworkDisconnected(4),
        DingRtcNetworkUnknown(5);

        private final int mValue;

        DingRtcNetworkQuality(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcNetworkQuality fromValue(int value) {
            for (DingRtcNetworkQuality item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Used by setRemoteVideoStreamType, setRemoteDefaultVideoStreamType and
     * onSubscribeStreamTypeChanged.
     */
    public enum DingRtcVideoStreamType {
        DingRtcVideoStreamTypeNone(0),
        DingRtcVideoStreamTypeHigh(1),
        DingRtcVideoStreamTypeLow(2);

        private final int mValue;

        DingRtcVideoStreamType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static DingRtcVideoStreamType fromValue(int value) {
            for (DingRtcVideoStreamType item : values()) {
                if (item.mValue == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * This enum and every enum after it offer getValue only, with no fromValue. A constant can be
     * turned into its code, but an int cannot be turned back into a constant.
     */
    public enum DingRtcAudioProfile {
        DingRtcEngineLowQualityMode(0),
        DingRtcEngineBasicQualityMode(1),
        DingRtcEngineHighQualityMode(2),
        DingRtcEngineStereoHighQualityMode(3);

        private final int mValue;

        DingRtcAudioProfile(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum DingRtcAudioScenario {
        DingRtcSceneDefaultMode(0),
        DingRtcSceneMusicMode(1);

        private final int mValue;

        DingRtcAudioScenario(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum DingRtcAudioFramePermission {
        DingRtcAudioFramePermissionReadOnly(0),
        DingRtcAudioFramePermissionReadWrite(1);

        private final int mValue;

        DingRtcAudioFramePermission(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum DingRtcVideoEncoderOrientationMode {
        DingRtcVideoEncoderOrientationModeAdaptive(0),
        DingRtcVideoEncoderOrientationModeFixedLandscape(1),
        DingRtcVideoEncoderOrientationModeFixedPortrait(2);

        private final int mValue;

        DingRtcVideoEncoderOrientationMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum DingRtcVideoMirrorMode {
        DingRtcVideoMirrorModeDisabled(0),
        DingRtcVideoMirrorModeEnabled(1);

        private final int mValue;

        DingRtcVideoMirrorMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The code is the rate itself in Hz: DingRtcAudioSampleRate_16000.getValue() returns 16000,
     * unlike the index-style codes above.
     */
    public enum DingRtcAudioSampleRate {
        DingRtcAudioSampleRate_8000(8000),
        DingRtcAudioSampleRate_16000(16000),
        DingRtcAudioSampleRate_32000(32000),
        DingRtcAudioSampleRate_44100(44100),
        DingRtcAudioSampleRate_48000(48000);

        private final int mValue;

        DingRtcAudioSampleRate(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The code equals the channel count: 1 for mono, 2 for stereo.
     */
    public enum DingRtcAudioNumChannel {
        DingRtcMonoAudio(1),
        DingRtcStereoAudio(2);

        private final int mValue;

        DingRtcAudioNumChannel(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * All five fields are required by joinChannel. The native side reads channelId and userId.
     */
    public static class DingRtcAuthInfo {
        public String channelId;
        public String userId;
        public String appId;
        public String token;
        public String gslb;
    }

    /**
     * A frame for pushExternalVideoFrame. buffer holds videoFrameLength bytes, and lineSize is the
     * stride of the first plane in bytes.
     */
    public static class DingRtcVideoFrame {
        public DingRtcVideoFormat format;
        public int width;
        public int height;
        public int rotation;
        /**
         * For I420 at width x height this is width*height*3/2; for example, 384 for the 16x16
         * frame in the example. buffer is expected to be this long.
         */
        public int videoFrameLength;
        public int lineSize;
        public byte[] buffer;
    }

    /**
     * A frame handed to a DingRtcVideoFrameObserver. The offsets locate each plane in data.
     */
    public static class DingRtcVideoSample {
        /**
         * One array holds every plane. A plane starts at its offset, and each row advances by that
         * plane's stride, so row r of Y begins at offsetY + r * strideY.
         */
        public byte[] data;
        public DingRtcVideoFormat format;
        public int width;
        public int height;
        public int strideY;
        public int strideU;
        public int strideV;
        public int offsetY;
        public int offsetU;
        public int offsetV;
        public int rotation;
        public long timestamp;
    }

    /**
     * Interleaved PCM: numSamples samples per channel, bytesPerSample bytes each.
     */
    public static class DingRtcAudioFrame {
        /**
         * Because the samples are interleaved, the length is numSamples * numChannels *
         * bytesPerSample; 160 mono 16-bit samples take 320 bytes.
         */
        public byte[] buffer;
        public int numSamples;
        public int bytesPerSample;
        public int numChannels;
        /**
         * The frame's duration follows as numSamples / samplesPerSec: 160 / 16000 = 10 ms.
         */
        public int samplesPerSec;
        public long timestamp;
    }

    public static class DingRtcVideoDimensions {
        public int width;
        public int height;

        public DingRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class DingRtcVideoEncoderConfiguration {
        /**
         * A fresh configuration gives 640x480 at 15 fps, adaptive orientation, no mirroring, and
         * rotation 0 from Java's default int.
         */
        public DingRtcVideoDimensions dimensions = new DingRtcVideoDimensions(640, 480);
        public int frameRate = 15;
        public DingRtcVideoEncoderOrientationMode orientationMode =
                DingRtcVideoEncoderOrientationMode.DingRtcVideoEncoderOrientationModeAdaptive;
        public int rotation;
        public DingRtcVideoMirrorMode mirrorMode = DingRtcVideoMirrorMode.DingRtcVideoMirrorModeDisabled;
    }

    public static class DingRtcAudioFrameObserverConfig {
        public DingRtcAudioSampleRate sampleRate;
        public DingRtcAudioNumChannel channels;
        public DingRtcAudioFramePermission permission;

        /**
         * Only sampleRate and channels get defaults here, 48000 Hz mono; permission stays null
         * until set.
         */
        public DingRtcAudioFrameObserverConfig() {
            sampleRate = DingRtcAudioSampleRate.DingRtcAudioSampleRate_48000;
            channels = DingRtcAudioNumChannel.DingRtcMonoAudio;
        }
    }

    public static class DingRtcLocalAudioStats {
        public DingRtcAudioTrack track;
        public int sentBitrate;
        public int sentSamplerate;
        public int numChannel;
        public int inputLevel;
    }

    public static class DingRtcRemoteAudioStats {
        public String userId;
        public int packetLossRate;
        public int recvBitrate;
        public int totalFrozenTime;
        public int speechExpandRate;
    }

    public static class DingRtcLocalVideoStats {
        public DingRtcVideoTrack track;
        public int targetEncodeBitrate;
        public int actualEncodeBitrate;
        public int sentBitrate;
        public int sentFps;
        public int encodeFps;
        public int captureFps;
        public int renderFps;
        public int avgQpPerSec;
        public int encoderFrameWidth;
        public int encoderFrameHeight;
        public int captureFrameWidth;
        public int captureFrameHeight;
    }

    public static class DingRtcRemoteVideoStats {
        public String userId;
        public DingRtcVideoTrack track;
        public int width;
        public int height;
        public int recvBitrate;
        public int decoderOutputFrameRate;
        public int rendererOutputFrameRate;
        public int packetLossRate;
        public int stuckTime;
    }

    /**
     * Byte totals and the lost-packet total are long, and the other counters are int. The example
     * prints txBytes and rxBytes from each onStats report.
     */
    public static class DingRtcStats {
        public long duration;
        public long txBytes;
        public long txAudioBytes;
        public long txVideoBytes;
        public int txKBitrate;
        public int txAudioKBitrate;
        public int txVideoKBitrate;
        public int txPacketLossRate;
        public long rxBytes;
        public int rxPackets;
        public long rxAudioBytes;
        public long rxVideoBytes;
        public int rxKBitrate;
        public int rxAudioKBitrate;
        public int rxVideoKBitrate;
        public int rxPacketLossRate;
        public long rxLostPackets;
        public int lastmileDelay;
        public int connectTimeMs;
        public int systemCpuRate;
        public int appCpuRate;
    }

    public static class DingRtcAudioVolumeInfo {
        public String uid;
        public int volume;
        public int speechState;

        public DingRtcAudioVolumeInfo(String uid, int volume, int speechState) {
            this.uid = uid;
            this.volume = volume;
            this.speechState = speechState;
        }
    }

    /**
     * Reads the map that the native side builds for getUserInfo. Both fields are null for a user
     * who is not in the channel.
     */
    public static class DingRtcRemoteUserInfo {
        public String userId;
        public String displayName;

        /**
         * Reads the keys "userId" and "displayName". An absent key leaves its field null through
         * HashMap.get, and a null map throws NullPointerException.
         */
        public DingRtcRemoteUserInfo(HashMap<String, String> info) {
            userId = info.get("userId");
            displayName = info.get("displayName");
        }
    }

    /**
     * Each callback returns whether the frame was handled. getVideoFormatPreference picks the
     * format of the frames delivered; null means I420.
     */
    public interface DingRtcVideoFrameObserver {
        /**
         * The observePosition bits of enableVideoFrameObserver follow declaration order: 1 for
         * onCaptureVideoFrame, 2 for onPreEncodeVideoFrame, 4 for onRemoteVideoFrame.
         */
        DingRtcVideoFormat getVideoFormatPreference();

        boolean onCaptureVideoFrame(DingRtcVideoSample sample);

        boolean onPreEncodeVideoFrame(DingRtcVideoTrack track, DingRtcVideoSample sample);

        boolean onRemoteVideoFrame(String uid, DingRtcVideoTrack track, DingRtcVideoSample sample);
    }

    /**
     * Unlike the video callbacks, these return nothing. The observePosition bits of
     * enableAudioFrameObserver map one bit per callback in declaration order, from 1 for
     * onCapturedAudioFrame up to 16 for onRemoteUserAudioFrame.
     */
    public interface DingRtcAudioFrameObserver {
        void onCapturedAudioFrame(DingRtcAudioFrame frame);

        void onProcessCapturedAudioFrame(DingRtcAudioFrame frame);

        void onPublishAudioFrame(DingRtcAudioFrame frame);

        void onPlaybackAudioFrame(DingRtcAudioFrame frame);

        void onRemoteUserAudioFrame(String uid, DingRtcAudioFrame frame);
    }

    /**
     * In the example this is the last call made on an engine, after leaveChannel.
     */
    public abstract void destroy();

    /**
     * userName is separate from authInfo.userId; the example passes the same string for both.
     */
    public abstract int joinChannel(DingRtcAuthInfo authInfo, String userName);

    public abstract int leaveChannel();

    public abstract DingRtmClient getRtmClient();

    public abstract int setExternalVideoSource(boolean enable, DingRtcVideoTrack videoTrack);

    /**
     * The example passes the camera track both here and to setExternalVideoSource.
     */
    public abstract int pushExternalVideoFrame(DingRtcVideoFrame frame, DingRtcVideoTrack videoTrack);

    public abstract int setExternalAudioSource(boolean enable, int sampleRate, int channels);

    /**
     * AudioTest expects 0 for an accepted frame. It expects -1 for a null buffer, for a sample
     * count the buffer cannot hold, or for a push after the external source is switched off.
     */
    public abstract int pushExternalAudioFrame(DingRtcAudioFrame frame);

    public abstract int publishLocalVideoStream(boolean publish);

    public abstract int publishLocalAudioStream(boolean publish);

    public abstract boolean isLocalVideoStreamPublished();

    public abstract boolean isLocalAudioStreamPublished();

    public abstract boolean isInCall();

    public abstract void setVideoEncoderConfiguration(DingRtcVideoEncoderConfiguration videoEncoderConfiguration);

    public abstract int subscribeAllRemoteAudioStreams(boolean subscribe);

    public abstract int subscribeAllRemoteVideoStreams(boolean subscribe);

    public abstract int subscribeRemoteVideoStream(String uid, DingRtcVideoTrack videoTrack, boolean subscribe);

    public abstract int setRemoteVideoStreamType(String uid, DingRtcVideoStreamType streamType);

    public abstract int setRemoteDefaultVideoStreamType(DingRtcVideoStreamType streamType);

    public abstract DingRtcConnectionStatus getCurrentConnectionStatus();

    public abstract String[] getOnlineRemoteUsers();

    public abstract DingRtcRemoteUserInfo getUserInfo(String uid);

    public abstract boolean isUserOnline(String uid);

    public abstract int enableLocalVideo(boolean enable);

    public abstract int muteLocalVideo(boolean mute, DingRtcVideoTrack videoTrack);

    public abstract int muteLocalAudio(boolean mute);

    /**
     * The result arrives through DingRtcEngineListener.onSnapshotComplete, which carries a uid,
     * track, file path, picture size and success flag.
     */
    public abstract int snapshotVideo(String uid, DingRtcVideoTrack videoTrack, String filePath);

    public abstract int registerVideoFrameObserver(DingRtcVideoFrameObserver observer);

    /**
     * observePosition bits: 1 captured frames, 2 pre-encode frames, 4 remote frames.
     */
    public abstract int enableVideoFrameObserver(boolean enable, int observePosition);

    public abstract int setAudioProfile(DingRtcAudioProfile audioProfile, DingRtcAudioScenario audioScenario);

    /**
     * AudioTest enables this on both engines with interval 300, smooth 3 and reportVad 1, after
     * which both report the sender "a".
     */
    public abstract int enableAudioVolumeIndication(int interval, int smooth, int reportVad);

    public abstract int registerAudioFrameObserver(DingRtcAudioFrameObserver observer);

    /**
     * observePosition bits: 1 captured, 2 processed captured, 4 published, 8 playback, 16 each
     * remote user's frames.
     */
    public abstract int enableAudioFrameObserver(boolean enable, int observePosition);

    /**
     * Takes a DingRtcAudioFrameObserverConfig as well. AudioTest passes both a default-constructed
     * config and null, and expects 0 each time.
     */
    public abstract int enableAudioFrameObserver(boolean enable, int observePosition, DingRtcAudioFrameObserverConfig config);
}
