/*
 * Test base that builds engines through the public factory and records every callback as one text
 * line. A test calls engine() or joined() to get an engine and passes a Recorder as its listener.
 * The test then asserts with has() that an exact line was recorded. Lines leave out timings such
 * as elapsed or timeCost, so they stay the same from run to run. VideoRecorder and AudioRecorder
 * do the same for frame observers. Every engine made through engine() is kept in one list and
 * destroyed after each test.
 */
package com.mitabex.rtc;

import com.mitabex.rtc.DingRtcEngine.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

/**
 * Engines created through the public factory on the native stand-in, with listeners and observers
 * that record each event as a line: the callback's name and its arguments, times left out.
 */
abstract class LoopbackTestBase {

    private final List<DingRtcEngine> mEngines = new ArrayList<>();

    @After
    public void destroyEngines() {
        // Engines a test already destroyed are destroyed again here, which EngineTest shows is
        // harmless.
        for (DingRtcEngine engine : mEngines) {
            engine.destroy();
        }
    }

    /**
     * Joins the parts with single spaces, printing a byte[] through Arrays.toString and any other
     * part through StringBuilder.append(Object), which prints null as "null". For example,
     * line("x", 5, new byte[] {1, 2}) gives "x 5 [1, 2]".
     */
    static String line(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // The space is chosen by whether anything has been written yet, so a first part that
            // prints as an empty string gets no space after it.
            sb.append(sb.length() > 0 ? " " : "").append(part instanceof byte[] ? Arrays.toString((byte[]) part) : part);
        }
        return sb.toString();
    }

    DingRtcEngine engine(Recorder recorder) {
        // The empty second argument is passed as-is to create.
        DingRtcEngine engine = DingRtcEngine.create(recorder, "");
        mEngines.add(engine);
        return engine;
    }

    /**
     * Only channel and user vary; appId, token and gslb are fixed, and a test that wants a refused
     * join clears the token afterwards.
     */
    static DingRtcAuthInfo auth(String channelId, String userId) {
        DingRtcAuthInfo info = new DingRtcAuthInfo();
        info.channelId = channelId;
        info.userId = userId;
        info.appId = "app";
        info.token = "token";
        info.gslb = "localhost";
        return info;
    }

    /** Creates an engine, joins it and returns it. */
    DingRtcEngine joined(Recorder recorder, String channelId, String userId) {
        DingRtcEngine engine = engine(recorder);
        // The display name is the user id plus " name", which ChannelTest reads back through
        // getUserInfo; the join's return value is ignored.
        engine.joinChannel(auth(channelId, userId), userId + " name");
        return engine;
    }

    /** A 4x2 I420 frame: 8 luma bytes, then 2 U and 2 V bytes. */
    static DingRtcVideoFrame i420Frame() {
        // The luma plane is 4 by 2, so 8 bytes, and each chroma plane is 2 by 1, so 2 bytes; 8 + 2
        // + 2 = 12 matches videoFrameLength, and lineSize 4 is the luma row width.
        DingRtcVideoFrame frame = new DingRtcVideoFrame();
        frame.format = DingRtcVideoFormat.DingRtcVideoI420;
        frame.width = 4;
        frame.height = 2;
        frame.lineSize = 4;
        frame.buffer = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        frame.videoFrameLength = 12;
        return frame;
    }

    /** 16-bit mono samples at 16 kHz, little-endian. */
    static DingRtcAudioFrame audioFrame(short... samples) {
        DingRtcAudioFrame frame = new DingRtcAudioFrame();
        // Two bytes per sample, so four samples give an 8-byte buffer.
        frame.buffer = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte comes first: sample 258 becomes bytes 2 and 1, and sample -2 becomes -2
            // and -1 because the shift keeps the sign.
            frame.buffer[2 * i] = (byte) samples[i];
            frame.buffer[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        frame.numSamples = samples.length;
        frame.bytesPerSample = 2;
        frame.numChannels = 1;
        frame.samplesPerSec = 16000;
        // A fixed timestamp, so the recorded line is the same on every run.
        frame.timestamp = 1234;
        return frame;
    }

    /**
     * Listener that stores one line per callback it overrides, in the order the engine calls them.
     */
    static class Recorder extends DingRtcEngineListener {
        final List<String> events = new ArrayList<>();

        /**
         * Matches a whole line exactly, so the parts must be given in the order the callback
         * records them, with enums and booleans as they print.
         */
        boolean has(Object... parts) {
            return events.contains(line(parts));
        }

        @Override
        public void onError(int errorCode) {
            events.add(line("onError", errorCode));
        }

        @Override
        public void onWarning(int warningCode) {
            events.add(line("onWarning", warningCode));
        }

        @Override
        public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
            // The elapsed time is left out so the line can be matched exactly.
            events.add(line("onJoinChannelResult", result, channel, userId));
        }

        @Override
        public void onLeaveChannelResult(int result) {
            events.add(line("onLeaveChannelResult", result));
        }

        @Override
        public void onRemoteUserOnLineNotify(String uid, int elapsed) {
            events.add(line("onRemoteUserOnLineNotify", uid));
        }

        @Override
        public void onRemoteUserOffLineNotify(String uid, DingRtcUserOfflineReason reason) {
            events.add(line("onRemoteUserOffLineNotify", uid, reason));
        }

        @Override
        public void onAudioPublishStateChanged(DingRtcPublishState oldState, DingRtcPublishState newState,
                                               int elapseSinceLastState, String channel) {
            events.add(line("onAudioPublishStateChanged", oldState, newState, channel));
        }

        @Override
        public void onVideoPublishStateChanged(DingRtcPublishState oldState, DingRtcPublishState newState,
                                               int elapseSinceLastState, String channel) {
            events.add(line("onVideoPublishStateChanged", oldState, newState, channel));
        }

        @Override
        public void onFirstAudioPacketSend(int timeCost) {
            events.add(line("onFirstAudioPacketSend"));
        }

        @Override
        public void onFirstVideoPacketSend(DingRtcVideoTrack videoTrack, int timeCost) {
            events.add(line("onFirstVideoPacketSend", videoTrack));
        }

        @Override
        public void onConnectionStatusChanged(DingRtcConnectionStatus status,
                                              DingRtcConnectionStatusChangeReason reason) {
            events.add(line("onConnectionStatusChanged", status, reason));
        }

        @Override
        public void onBye(DingRtcOnByeType code) {
            events.add(line("onBye", code));
        }

        @Override
        public void onRemoteTrackAvailableNotify(String uid, DingRtcAudioTrack audioTrack, DingRtcVideoTrack videoTrack) {
            events.add(line("onRemoteTrackAvailableNotify", uid, audioTrack, videoTrack));
        }

        @Override
        public void onUserAudioMuted(String uid, boolean isMute) {
            events.add(line("onUserAudioMuted", uid, isMute));
        }

        @Override
        public void onUserVideoMuted(String uid, boolean isMute, DingRtcVideoTrack videoTrack) {
            events.add(line("onUserVideoMuted", uid, isMute, videoTrack));
        }

        @Override
        public void onFirstVideoPacketReceived(String uid, DingRtcVideoTrack videoTrack, int timeCost) {
            events.add(line("onFirstVideoPacketReceived", uid, videoTrack));
        }

        @Override
        public void onFirstVideoFrameReceived(String uid, DingRtcVideoTrack videoTrack, int timeCost) {
            events.add(line("onFirstVideoFrameReceived", uid, videoTrack));
        }

        @Override
        public void onFirstAudioPacketReceived(String uid, int timeCost) {
            events.add(line("onFirstAudioPacketReceived", uid));
        }

        @Override
        public void onAudioSubscribeStateChanged(String uid, DingRtcSubscribeState oldState,
                                                 DingRtcSubscribeState newState, int elapse, String channel) {
            events.add(line("onAudioSubscribeStateChanged", uid, oldState, newState, channel));
        }

        @Override
        public void onVideoSubscribeStateChanged(String uid, DingRtcSubscribeState oldState,
                                                 DingRtcSubscribeState newState, int elapse, String channel) {
            events.add(line("onVideoSubscribeStateChanged", uid, oldState, newState, channel));
        }

        @Override
        public void onSubscribeStreamTypeChanged(String uid, DingRtcVideoStreamType oldStreamType,
                                                 DingRtcVideoStreamType newStreamType, int elapse, String channel) {
            events.add(line("onSubscribeStreamTypeChanged", uid, oldStreamType, newStreamType, channel));
        }

        @Override
        public void onLocalAudioStats(DingRtcLocalAudioStats s) {
            // Only the track, sample rate and channel count are kept from the local audio stats.
            events.add(line("onLocalAudioStats", s.track, s.sentSamplerate, s.numChannel));
        }

        @Override
        public void onRemoteAudioStats(DingRtcRemoteAudioStats s) {
            events.add(line("onRemoteAudioStats", s.userId));
        }

        @Override
        public void onLocalVideoStats(DingRtcLocalVideoStats s) {
            // Records encoder size before capture size; StatsTest expects the configured 320x240
            // first and the pushed 4x2 second.
            events.add(line("onLocalVideoStats", s.track, s.encoderFrameWidth, s.encoderFrameHeight,
                    s.captureFrameWidth, s.captureFrameHeight));
        }

        @Override
        public void onRemoteVideoStats(DingRtcRemoteVideoStats s) {
            events.add(line("onRemoteVideoStats", s.userId, s.track, s.width, s.height));
        }

        @Override
        public void onStats(DingRtcStats s) {
            // The "tx" and "rx" words mark where the sent totals end and the received totals
            // begin, so a line reads like "onStats tx 48 24 24 rx 0 0 0 0".
            events.add(line("onStats", "tx", s.txBytes, s.txAudioBytes, s.txVideoBytes,
                    "rx", s.rxBytes, s.rxAudioBytes, s.rxVideoBytes, s.rxPackets));
        }

        @Override
        public void onSnapshotComplete(String uid, DingRtcVideoTrack videoTrack, String filePath, int width,
                                       int height, boolean success) {
            events.add(line("onSnapshotComplete", uid, videoTrack, filePath, width, height, success));
        }

        @Override
        public void onAudioVolumeIndication(DingRtcAudioVolumeInfo[] speakers, int count) {
            // Writes one line per entry of the speakers array and does not read count.
            for (DingRtcAudioVolumeInfo info : speakers) {
                events.add(line("onAudioVolumeIndication", info.uid, info.volume, info.speechState));
            }
        }
    }

    /**
     * Same recording scheme as Recorder, for RTM session events.
     */
    static class RtmRecorder extends DingRtmEventListener {
        final List<String> events = new ArrayList<>();

        boolean has(Object... parts) {
            return events.contains(line(parts));
        }

        @Override
        public void onRtmServerStateChanged(DingRtmServerState state, int reason) {
            // The reason code is left out, so only the state is matched.
            events.add(line("onRtmServerStateChanged", state));
        }

        @Override
        public void onJoinSessionResult(String sessionId, int result) {
            events.add(line("onJoinSessionResult", sessionId, result));
        }

        @Override
        public void onLeaveSessionResult(String sessionId, int result) {
            events.add(line("onLeaveSessionResult", sessionId, result));
        }

        @Override
        public void onCloseSessionResult(String sessionId, int result) {
            events.add(line("onCloseSessionResult", sessionId, result));
        }

        @Override
        public void onRemovedFromSession(String sessionId, int reason) {
            events.add(line("onRemovedFromSession", sessionId, reason));
        }

        @Override
        public void onSessionCreate(String sessionId) {
            events.add(line("onSessionCreate", sessionId));
        }

        @Override
        public void onSessionClose(String sessionId) {
            events.add(line("onSessionClose", sessionId));
        }

        @Override
        public void onSessionRemoteUserJoin(String sessionId, String userId) {
            events.add(line("onSessionRemoteUserJoin", sessionId, userId));
        }

        @Override
        public void onSessionRemoteUserLeave(String sessionId, String userId) {
            events.add(line("onSessionRemoteUserLeave", sessionId, userId));
        }

        @Override
        public void onMessage(String sessionId, String fromUserId, boolean isBroadcast, byte[] message) {
            // Turns the message bytes into a String with the platform's default charset, so tests
            // compare plain text.
            events.add(line("onMessage", sessionId, fromUserId, isBroadcast, new String(message)));
        }
    }

    /** Records each sample: the callback, uid and track where given, then every field. */
    static class VideoRecorder implements DingRtcVideoFrameObserver {
        final List<String> frames = new ArrayList<>();

        /**
         * The field order here fixes the layout of the SAMPLE string in VideoTest.
         */
        static String sample(DingRtcVideoSample s) {
            return line(s.format, s.width, s.height, s.strideY, s.strideU, s.strideV,
                    s.offsetY, s.offsetU, s.offsetV, s.data);
        }

        @Override
        public DingRtcVideoFormat getVideoFormatPreference() {
            // Returns null as its format preference.
            return null;
        }

        @Override
        public boolean onCaptureVideoFrame(DingRtcVideoSample s) {
            // List.add on an ArrayList returns true, so every callback returns true.
            return frames.add(line("capture", sample(s)));
        }

        @Override
        public boolean onPreEncodeVideoFrame(DingRtcVideoTrack track, DingRtcVideoSample s) {
            return frames.add(line("preEncode", track, sample(s)));
        }

        @Override
        public boolean onRemoteVideoFrame(String uid, DingRtcVideoTrack track, DingRtcVideoSample s) {
            return frames.add(line("remote", uid, track, sample(s)));
        }
    }

    /**
     * Records each audio frame the observer sees, tagged by which callback delivered it.
     */
    static class AudioRecorder implements DingRtcAudioFrameObserver {
        final List<String> frames = new ArrayList<>();

        static String frame(DingRtcAudioFrame f) {
            // The buffer is printed through Arrays.toString by line(), so its bytes appear in the
            // recorded text.
            return line(f.numSamples, f.bytesPerSample, f.numChannels, f.samplesPerSec, f.timestamp, f.buffer);
        }

        @Override
        public void onCapturedAudioFrame(DingRtcAudioFrame f) {
            frames.add(line("captured", frame(f)));
        }

        @Override
        public void onProcessCapturedAudioFrame(DingRtcAudioFrame f) {
            frames.add(line("processed", frame(f)));
        }

        @Override
        public void onPublishAudioFrame(DingRtcAudioFrame f) {
            frames.add(line("publish", frame(f)));
        }

        @Override
        public void onPlaybackAudioFrame(DingRtcAudioFrame f) {
            frames.add(line("playback", frame(f)));
        }

        @Override
        public void onRemoteUserAudioFrame(String uid, DingRtcAudioFrame f) {
            frames.add(line("remote", uid, frame(f)));
        }
    }
}
