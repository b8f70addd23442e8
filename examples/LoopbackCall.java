/*
 * Runs a two-party call inside one process. Two engines join the same channel, and one of them
 * feeds a single synthetic video frame and a single audio frame through its external sources. The
 * other prints each event, frame and message it sees. The sender then sends one message in a
 * messaging session, and both engines leave and are destroyed. Bob's observers and message
 * listener are set before either engine joins, and alice's sources are switched on before anything
 * is pushed.
 */
import com.mitabex.rtc.DingRtcEngine;
import com.mitabex.rtc.DingRtcEngine.*;
import com.mitabex.rtc.DingRtcEngineListener;
import com.mitabex.rtc.DingRtmClient;
import com.mitabex.rtc.DingRtmEventListener;

/**
 * Two engines in one channel: "alice" publishes one video and one audio frame through the external
 * sources, "bob" observes them, and alice sends bob a message in a session. Run after the build:
 * java -Djava.library.path=target/native -cp target/classes examples/LoopbackCall.java
 */
public class LoopbackCall {

    /**
     * Builds a listener that only prints, so one factory serves both engines. who prefixes every
     * line, which keeps the interleaved output readable. Callbacks not overridden here keep their
     * empty defaults.
     */
    static DingRtcEngineListener listener(String who) {
        return new DingRtcEngineListener() {
            @Override
            public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
                System.out.println(who + ": joined " + channel + " as " + userId + ", result " + result);
            }

            @Override
            public void onRemoteUserOnLineNotify(String uid, int elapsed) {
                System.out.println(who + ": " + uid + " is online");
            }

            @Override
            public void onRemoteTrackAvailableNotify(String uid, DingRtcAudioTrack audioTrack, DingRtcVideoTrack videoTrack) {
                System.out.println(who + ": " + uid + " publishes " + audioTrack + ", " + videoTrack);
            }

            @Override
            public void onRemoteUserOffLineNotify(String uid, DingRtcUserOfflineReason reason) {
                System.out.println(who + ": " + uid + " is offline, " + reason);
            }

            @Override
            public void onStats(DingRtcStats stats) {
                System.out.println(who + ": sent " + stats.txBytes + " bytes, received " + stats.rxBytes);
            }

            @Override
            public void onLeaveChannelResult(int result) {
                System.out.println(who + ": left, result " + result);
            }
        };
    }

    public static void main(String[] args) {
        System.out.println("SDK " + DingRtcEngine.getSDKVersion());
        DingRtcEngine alice = DingRtcEngine.create(listener("alice"), "");
        DingRtcEngine bob = DingRtcEngine.create(listener("bob"), "");

        bob.registerVideoFrameObserver(new DingRtcVideoFrameObserver() {
            public DingRtcVideoFormat getVideoFormatPreference() {
                return DingRtcVideoFormat.DingRtcVideoI420;
            }

            // Returning false reports the frame as not handled.
            public boolean onCaptureVideoFrame(DingRtcVideoSample sample) {
                return false;
            }

            public boolean onPreEncodeVideoFrame(DingRtcVideoTrack track, DingRtcVideoSample sample) {
                return false;
            }

            public boolean onRemoteVideoFrame(String uid, DingRtcVideoTrack track, DingRtcVideoSample sample) {
                System.out.println("bob: video frame from " + uid + ", " + track + ", " + sample.format + " "
                        + sample.width + "x" + sample.height);
                return true;
            }
        });
        // Bit 4 selects remote frames only, so of the three callbacks only onRemoteVideoFrame is
        // asked for.
        bob.enableVideoFrameObserver(true, 4);
        bob.registerAudioFrameObserver(new DingRtcAudioFrameObserver() {
            public void onCapturedAudioFrame(DingRtcAudioFrame frame) {
            }

            public void onProcessCapturedAudioFrame(DingRtcAudioFrame frame) {
            }

            public void onPublishAudioFrame(DingRtcAudioFrame frame) {
            }

            public void onPlaybackAudioFrame(DingRtcAudioFrame frame) {
            }

            public void onRemoteUserAudioFrame(String uid, DingRtcAudioFrame frame) {
                System.out.println("bob: audio frame from " + uid + ", " + frame.numSamples + " samples at "
                        + frame.samplesPerSec + " Hz");
            }
        });
        // Bit 16 selects each remote user's frames, so only onRemoteUserAudioFrame is asked for
        // and the other four callbacks stay empty.
        bob.enableAudioFrameObserver(true, 16);
        bob.getRtmClient().setListener(new DingRtmEventListener() {
            @Override
            public void onMessage(String sessionId, String fromUserId, boolean isBroadcast, byte[] message) {
                // new String uses the platform default charset, the same one getBytes used on
                // alice's side, so the text round-trips within one JVM.
                System.out.println("bob: message in " + sessionId + " from " + fromUserId + ": " + new String(message));
            }
        });

        // Both engines join channel "demo". The identity test on engine picks the user id, which
        // is also passed as the user name.
        for (DingRtcEngine engine : new DingRtcEngine[] {alice, bob}) {
            DingRtcAuthInfo auth = new DingRtcAuthInfo();
            auth.channelId = "demo";
            auth.userId = engine == alice ? "alice" : "bob";
            auth.appId = "app";
            auth.token = "token";
            auth.gslb = "localhost";
            engine.joinChannel(auth, auth.userId);
        }

        // The camera track is switched to the external source, and audio is set to 16 kHz mono,
        // before publishing and pushing; the frames built below match these settings.
        alice.setExternalVideoSource(true, DingRtcVideoTrack.DingRtcVideoTrackCamera);
        alice.setExternalAudioSource(true, 16000, 1);
        alice.publishLocalVideoStream(true);
        alice.publishLocalAudioStream(true);

        DingRtcVideoFrame video = new DingRtcVideoFrame();
        video.format = DingRtcVideoFormat.DingRtcVideoI420;
        video.width = 16;
        video.height = 16;
        video.lineSize = 16;
        // I420 holds a full Y plane plus quarter-size U and V planes: 16*16 = 256 bytes of Y and
        // 64 bytes each of U and V, 384 bytes in all. lineSize 16 is the Y stride at one byte per
        // pixel.
        video.videoFrameLength = 16 * 16 * 3 / 2;
        video.buffer = new byte[video.videoFrameLength];
        alice.pushExternalVideoFrame(video, DingRtcVideoTrack.DingRtcVideoTrackCamera);

        DingRtcAudioFrame audio = new DingRtcAudioFrame();
        // 160 mono 16-bit samples at 16000 Hz make 10 ms of audio, and the buffer needs 160 * 2 =
        // 320 bytes (all zero here).
        audio.numSamples = 160;
        audio.bytesPerSample = 2;
        audio.numChannels = 1;
        audio.samplesPerSec = 16000;
        audio.buffer = new byte[160 * 2];
        alice.pushExternalAudioFrame(audio);

        DingRtmClient aliceMessages = alice.getRtmClient();
        // Both clients join "chat" before alice sends, and sendData addresses bob by his user id
        // within that session.
        aliceMessages.joinSession("chat");
        bob.getRtmClient().joinSession("chat");
        aliceMessages.sendData("chat", "bob", "hello bob".getBytes());

        // Each engine leaves the channel before it is destroyed, and nothing uses either engine
        // after destroy.
        alice.leaveChannel();
        bob.leaveChannel();
        alice.destroy();
        bob.destroy();
    }
}
