/*
 * Runs pairs of engines joined to one channel id and checks both the lines their recorders keep
 * and what the engines' query methods report. The first test has two users join, checks that each
 * sees the other, then has one leave and checks that the other's view of the channel empties. The
 * second test covers joins the engine refuses. It also covers a second engine joining under a user
 * id already in the channel, which pushes the first engine out.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import org.junit.Test;

public class ChannelTest extends LoopbackTestBase {

    @Test
    public void twoEnginesSeeEachOtherAndTheOneLeaving() {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        // a joins before b, so a's recorder sees b come online and b's recorder sees a already
        // present.
        DingRtcEngine a = joined(ra, "ch", "a");
        DingRtcEngine b = joined(rb, "ch", "b");

        assertTrue(ra.has("onJoinChannelResult", 0, "ch", "a"));
        assertTrue(ra.has("onConnectionStatusChanged", DingRtcConnectionStatus.DingRtcConnectionStatusConnected,
                DingRtcConnectionStatusChangeReason.DingRtcConnectionChangedJoinChannel));
        assertTrue(ra.has("onRemoteUserOnLineNotify", "b"));
        assertTrue(rb.has("onRemoteUserOnLineNotify", "a"));
        assertTrue(a.isInCall());
        assertArrayEquals(new String[] {"b"}, a.getOnlineRemoteUsers());
        assertTrue(a.isUserOnline("b"));
        DingRtcRemoteUserInfo info = a.getUserInfo("b");
        assertEquals("b", info.userId);
        assertEquals("b name", info.displayName);

        // After leaving, b's status is Disconnected, not the Failed status a destroyed engine
        // reports.
        assertEquals(0, b.leaveChannel());
        assertTrue(rb.has("onLeaveChannelResult", 0));
        assertEquals(DingRtcConnectionStatus.DingRtcConnectionStatusDisconnected, b.getCurrentConnectionStatus());
        assertTrue(ra.has("onRemoteUserOffLineNotify", "b", DingRtcUserOfflineReason.DingRtcUserOfflineQuit));
        assertEquals(0, a.getOnlineRemoteUsers().length);
        // Once b has gone, getUserInfo still returns an object but with a null userId; only a
        // destroyed engine returns null itself.
        assertNull(a.getUserInfo("b").userId);
    }

    @Test
    public void joinRefusalsAndReplacedUser() {
        Recorder ra = new Recorder();
        DingRtcEngine a = engine(ra);
        DingRtcAuthInfo noToken = auth("refuse", "a");
        noToken.token = null;
        // A null token makes the join fail with -1 and leaves the engine out of the call, so the
        // following leave is refused as well.
        assertEquals(-1, a.joinChannel(noToken, "a"));
        assertFalse(a.isInCall());
        assertEquals(-1, a.leaveChannel());

        assertEquals(0, a.joinChannel(auth("refuse", "a"), "a"));
        // A second join on an engine that is already in the channel is refused.
        assertEquals(-1, a.joinChannel(auth("refuse", "a"), "a"));

        Recorder rb = new Recorder();
        // A new engine joining with the same channel and user id "a" replaces the first one, which
        // gets onBye with the replaced reason and drops out of the call.
        joined(rb, "refuse", "a");
        assertTrue(ra.has("onBye", DingRtcOnByeType.DingRtcOnByeUserReplaced));
        assertFalse(a.isInCall());
        assertTrue(rb.has("onJoinChannelResult", 0, "refuse", "a"));
    }
}
