/*
 * Checks RTM sessions carried over engines joined to one channel. Each client comes from its
 * engine's getRtmClient, with an RtmRecorder set as listener. The recorders are instance fields,
 * and JUnit makes a new test object for each test, so each test starts with empty ones. The tests
 * cover joining a session, direct and broadcast messages, leaving, and closing a session, which
 * removes the other members. They also cover refused calls outside the channel, to non-members and
 * after destroy.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class RtmTest extends LoopbackTestBase {

    private final RtmRecorder mA = new RtmRecorder();
    private final RtmRecorder mB = new RtmRecorder();

    /**
     * Sets the recorder as the listener before returning, so events from the next calls are
     * caught.
     */
    private DingRtmClient client(DingRtcEngine engine, RtmRecorder recorder) {
        DingRtmClient client = engine.getRtmClient();
        client.setListener(recorder);
        return client;
    }

    @Test
    public void sessionMembersMessageAndSeeEachOther() {
        DingRtcEngine engineA = engine(new Recorder());
        DingRtmClient a = client(engineA, mA);
        // The listener is set before the join, so any server state change brought by joining or
        // leaving lands in mA.
        engineA.joinChannel(auth("rtm", "a"), "a");
        DingRtmClient b = client(joined(new Recorder(), "rtm", "b"), mB);

        assertEquals(0, a.joinSession("s"));
        assertEquals(0, b.joinSession("s"));
        assertTrue(mA.has("onSessionCreate", "s") && mA.has("onJoinSessionResult", "s", 0));
        // The first member to join gets onSessionCreate; b joins an existing session and does not.
        assertTrue(mB.has("onJoinSessionResult", "s", 0) && !mB.has("onSessionCreate", "s"));
        assertTrue(mA.has("onSessionRemoteUserJoin", "s", "b"));

        assertEquals(0, a.sendData("s", "b", "to b".getBytes()));
        assertEquals(0, b.broadcastData("s", "to all".getBytes()));
        // A direct message arrives with isBroadcast false and a broadcast arrives with true.
        assertTrue(mB.has("onMessage", "s", "a", false, "to b"));
        assertTrue(mA.has("onMessage", "s", "b", true, "to all"));

        assertEquals(0, b.leaveSession("s"));
        assertTrue(mB.has("onLeaveSessionResult", "s", 0) && mA.has("onSessionRemoteUserLeave", "s", "b"));
        // b joins again so that the close below has another member to remove.
        b.joinSession("s");
        assertEquals(0, a.closeSession("s"));
        assertTrue(mA.has("onSessionClose", "s") && mA.has("onCloseSessionResult", "s", 0));
        // Members still inside when the session closes get onSessionClose and onRemovedFromSession
        // with reason 1.
        assertTrue(mB.has("onSessionClose", "s") && mB.has("onRemovedFromSession", "s", 1));
        // After the close, sending into the session is refused.
        assertEquals(-1, a.sendData("s", "b", "gone".getBytes()));

        engineA.leaveChannel();
        assertTrue(mA.has("onRtmServerStateChanged", DingRtmServerState.DingRtmServerStateAvailable));
        assertTrue(mA.has("onRtmServerStateChanged", DingRtmServerState.DingRtmServerStateUnavailable));
    }

    @Test
    public void sessionCallsOutsideTheChannelToNonMembersOrAfterDestroyAreRefused() {
        DingRtcEngine outside = engine(new Recorder());
        // An engine that has not joined a channel cannot join a session.
        assertEquals(-1, client(outside, mA).joinSession("s"));

        DingRtmClient a = client(joined(new Recorder(), "rtm-refused", "a"), mA);
        DingRtcEngine engineB = joined(new Recorder(), "rtm-refused", "b");
        DingRtmClient b = client(engineB, mB);
        // Only a joins "s", so b is not a member in the calls below.
        a.joinSession("s");
        assertEquals(-1, a.sendData("s", "b", "x".getBytes()));
        assertEquals(-1, b.broadcastData("s", "x".getBytes()));
        assertEquals(-1, b.leaveSession("s"));
        // A refused leave is also reported through the callback with result -1.
        assertTrue(mB.has("onLeaveSessionResult", "s", -1));

        b.joinSession("s");
        // Destroying b's engine takes b out of the session, which a sees, and each later call on
        // b's client is refused.
        engineB.destroy();
        assertTrue(mA.has("onSessionRemoteUserLeave", "s", "b"));
        assertEquals(-1, b.joinSession("t"));
        assertEquals(-1, b.sendData("s", "a", "x".getBytes()));
        assertEquals(-1, b.closeSession("s"));
    }

    @Test
    public void aClientHandedALiveHandleServesSessions() throws Exception {
        DingRtcEngine engine = joined(new Recorder(), "rtm-handle", "a");
        DingRtmClientImpl client = (DingRtmClientImpl) client(engine, mA);
        // Reads the engine's private mNativeHandle field by reflection and hands it to the client
        // through setNativeHandle.
        Field handle = DingRtcEngineImpl.class.getDeclaredField("mNativeHandle");
        handle.setAccessible(true);
        client.setNativeHandle(handle.getLong(engine));
        assertEquals(0, client.joinSession("s"));
        assertTrue(mA.has("onJoinSessionResult", "s", 0));
    }
}
