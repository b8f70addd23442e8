/*
 * Three engines in one channel check that publishing, muting, unsubscribing and stream-type
 * changes reach both the sender's and the receivers' recorders. a publishes audio and video, and b
 * and a later joiner c must both be told about a's tracks. Then a mutes and b changes its
 * subscriptions, and each change must show up as a line on b's recorder. The second test checks
 * that calls naming a user who is not in the channel are refused.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import org.junit.Test;

public class PublishTest extends LoopbackTestBase {

    @Test
    public void publishMuteAndSubscribeEventsReachBothSides() {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        DingRtcEngine a = joined(ra, "pub", "a");
        DingRtcEngine b = joined(rb, "pub", "b");

        assertEquals(0, a.publishLocalAudioStream(true));
        assertEquals(0, a.publishLocalVideoStream(true));
        // Both publish flags read back true right after the calls return.
        assertTrue(a.isLocalAudioStreamPublished() && a.isLocalVideoStreamPublished());
        // Publishing records a change from NoPublish to Published, with the channel id as the last
        // part.
        assertTrue(ra.has("onAudioPublishStateChanged", DingRtcPublishState.DingRtcStatsNoPublish,
                DingRtcPublishState.DingRtcStatsPublished, "pub"));
        assertTrue(rb.has("onRemoteTrackAvailableNotify", "a", DingRtcAudioTrack.DingRtcAudioTrackMic,
                DingRtcVideoTrack.DingRtcVideoTrackCamera));
        Recorder rc = new Recorder();
        // c joins only after a has published, yet it is still told of a's mic and camera tracks.
        joined(rc, "pub", "c");
        assertTrue(rc.has("onRemoteTrackAvailableNotify", "a", DingRtcAudioTrack.DingRtcAudioTrackMic,
                DingRtcVideoTrack.DingRtcVideoTrackCamera));

        a.muteLocalAudio(true);
        a.muteLocalVideo(true, DingRtcVideoTrack.DingRtcVideoTrackCamera);
        assertTrue(rb.has("onUserAudioMuted", "a", true));
        assertTrue(rb.has("onUserVideoMuted", "a", true, DingRtcVideoTrack.DingRtcVideoTrackCamera));

        // Receivers start out subscribed, so switching off records a change from Subscribed to
        // NoSubscribe.
        assertEquals(0, b.subscribeAllRemoteAudioStreams(false));
        assertEquals(0, b.subscribeRemoteVideoStream("a", DingRtcVideoTrack.DingRtcVideoTrackCamera, false));
        assertTrue(rb.has("onAudioSubscribeStateChanged", "a", DingRtcSubscribeState.DingRtcStatsSubscribed,
                DingRtcSubscribeState.DingRtcStatsNoSubscribe, "pub"));
        assertTrue(rb.has("onVideoSubscribeStateChanged", "a", DingRtcSubscribeState.DingRtcStatsSubscribed,
                DingRtcSubscribeState.DingRtcStatsNoSubscribe, "pub"));

        // The default is set to Low first, so the per-user change below records Low to High; this
        // call's return value is not checked.
        b.setRemoteDefaultVideoStreamType(DingRtcVideoStreamType.DingRtcVideoStreamTypeLow);
        assertEquals(0, b.setRemoteVideoStreamType("a", DingRtcVideoStreamType.DingRtcVideoStreamTypeHigh));
        assertTrue(rb.has("onSubscribeStreamTypeChanged", "a", DingRtcVideoStreamType.DingRtcVideoStreamTypeLow,
                DingRtcVideoStreamType.DingRtcVideoStreamTypeHigh, "pub"));
    }

    @Test
    public void callsNamingAnAbsentUserAreRefused() {
        DingRtcEngine a = joined(new Recorder(), "absent", "a");
        // "nobody" never joined, so per-user calls naming them return -1.
        assertEquals(-1, a.subscribeRemoteVideoStream("nobody", DingRtcVideoTrack.DingRtcVideoTrackCamera, false));
        assertEquals(-1, a.setRemoteVideoStreamType("nobody", DingRtcVideoStreamType.DingRtcVideoStreamTypeLow));
    }
}
