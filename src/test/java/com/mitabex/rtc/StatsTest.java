/*
 * Sends known amounts of external audio and video from a to b and checks the totals each side
 * reports when it leaves. a pushes 3 audio frames of 4 16-bit samples, which is 3 × 4 × 2 = 24
 * bytes. It also pushes 2 I420 frames of 12 bytes, which is 24 bytes. So a reports 48 sent and b
 * 48 received over 3 + 2 = 5 packets. The local video stats show the configured 320x240 for the
 * encoder and the pushed 4x2 for capture.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import org.junit.Test;

public class StatsTest extends LoopbackTestBase {

    @Test
    public void leavingReportsWhatWasSentAndReceived() {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        DingRtcEngine a = joined(ra, "stats", "a");
        DingRtcEngine b = joined(rb, "stats", "b");
        DingRtcVideoEncoderConfiguration config = new DingRtcVideoEncoderConfiguration();
        config.dimensions = new DingRtcVideoDimensions(320, 240);
        a.setVideoEncoderConfiguration(config);
        // The external audio source is set to 16000 Hz mono, matching what audioFrame builds and
        // what the local audio stats line expects.
        a.setExternalAudioSource(true, 16000, 1);
        a.setExternalVideoSource(true, DingRtcVideoTrack.DingRtcVideoTrackCamera);
        a.publishLocalAudioStream(true);
        a.publishLocalVideoStream(true);
        for (int i = 0; i < 3; i++) {
            a.pushExternalAudioFrame(audioFrame((short) 1, (short) 2, (short) 3, (short) 4));
        }
        for (int i = 0; i < 2; i++) {
            a.pushExternalVideoFrame(i420Frame(), DingRtcVideoTrack.DingRtcVideoTrackCamera);
        }
        // b leaves before a; each engine's stats are checked only after both have left.
        b.leaveChannel();
        a.leaveChannel();

        assertTrue(ra.has("onLocalAudioStats", DingRtcAudioTrack.DingRtcAudioTrackMic, 16000, 1));
        // The encoder size comes from the configuration set above and the capture size from the
        // pushed 4x2 frames.
        assertTrue(ra.has("onLocalVideoStats", DingRtcVideoTrack.DingRtcVideoTrackCamera, 320, 240, 4, 2));
        assertTrue(ra.has("onStats", "tx", 48, 24, 24, "rx", 0, 0, 0, 0));
        assertTrue(rb.has("onRemoteAudioStats", "a"));
        assertTrue(rb.has("onRemoteVideoStats", "a", DingRtcVideoTrack.DingRtcVideoTrackCamera, 4, 2));
        assertTrue(rb.has("onStats", "tx", 0, 0, 0, "rx", 48, 24, 24, 5));
        // The line right after b's onStats is its onLeaveChannelResult, so the stats come just
        // before the leave result.
        assertEquals("onLeaveChannelResult 0", rb.events.get(rb.events.indexOf(
                "onStats tx 0 0 0 rx 48 24 24 5") + 1));
    }
}
