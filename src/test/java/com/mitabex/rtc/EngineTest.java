/*
 * Checks the engine's lifecycle and its log output. After destroy, each call is refused with -1 or
 * answers empty, null or the Failed status, and that also holds for the RTM client fetched
 * afterwards. The log test points the static log folder at a temporary one and switches the static
 * log level between engines. It sets the level back to 1 at the end, because the level is shared
 * by every engine in the run.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineTest extends LoopbackTestBase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void callsAfterDestroyAreRefused() {
        // Made with create directly rather than engine(), so the @After hook does not track it;
        // the test destroys it itself.
        DingRtcEngine engine = DingRtcEngine.create(new Recorder(), "");
        assertEquals(DingRtcConnectionStatus.DingRtcConnectionStatusInit, engine.getCurrentConnectionStatus());
        engine.destroy();
        // A second destroy must return quietly; the test would fail here if it threw.
        engine.destroy();

        assertEquals(-1, engine.joinChannel(auth("c", "u"), "u"));
        assertEquals(-1, engine.leaveChannel());
        assertEquals(-1, engine.publishLocalAudioStream(true));
        assertEquals(-1, engine.pushExternalVideoFrame(i420Frame(), DingRtcVideoTrack.DingRtcVideoTrackCamera));
        assertFalse(engine.isInCall());
        assertFalse(engine.isUserOnline("u"));
        assertEquals(0, engine.getOnlineRemoteUsers().length);
        assertNull(engine.getUserInfo("u"));
        assertEquals(DingRtcConnectionStatus.DingRtcConnectionStatusFailed, engine.getCurrentConnectionStatus());
        assertEquals(-1, engine.getRtmClient().joinSession("s"));
    }

    @Test
    public void logFolderGetsTheEngineLines() throws Exception {
        assertNotNull(DingRtcEngine.getSDKVersion());
        File dir = mFolder.newFolder();
        assertEquals(0, DingRtcEngine.setLogDirPath(dir.getPath()));
        // Level 1 lets the create and destroy lines reach the file.
        DingRtcEngine.setLogLevel(1);
        DingRtcEngine.create(new Recorder(), "").destroy();
        // Under level 3 the join of user "quiet" must leave no line naming it, which the assertion
        // below checks.
        DingRtcEngine.setLogLevel(3);
        joined(new Recorder(), "log", "quiet");
        DingRtcEngine.setLogLevel(1);

        String log = new String(Files.readAllBytes(new File(dir, "mitabexrtc.log").toPath()));
        assertTrue(log, log.contains("create engine") && log.contains("destroy engine"));
        assertFalse(log, log.contains("quiet"));
        // A folder that does not exist is refused with -1.
        assertEquals(-1, DingRtcEngine.setLogDirPath(new File(dir, "missing/folder").getPath()));
    }
}
