/*
 * Sends pushed I420 frames from a to b and checks what each video frame observer records, the
 * first-packet and first-frame events, and a snapshot file. call() joins a and b, sets up a's
 * external camera source and publishing, and registers the observers. The sender is enabled with
 * positions 1|2 and the receiver with 4. The second test checks refused frames, an unsubscribed
 * receiver, and pushing after the external source is turned off.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoTest extends LoopbackTestBase {

    private static final DingRtcVideoTrack CAMERA = DingRtcVideoTrack.DingRtcVideoTrackCamera;
    /**
     * Fields in VideoRecorder.sample order: format, 4x2, strides 4/2/2, offsets 0, 8 = 4 × 2 and
     * 10 = 8 + 2, then the 12 data bytes.
     */
    private static final String SAMPLE = "DingRtcVideoI420 4 2 4 2 2 0 8 10 [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Recorder mSenderEvents = new Recorder();
    private final Recorder mReceiverEvents = new Recorder();
    private final VideoRecorder mSenderFrames = new VideoRecorder();
    private final VideoRecorder mReceiverFrames = new VideoRecorder();

    private DingRtcEngine[] call(String channel) {
        DingRtcEngine a = joined(mSenderEvents, channel, "a");
        DingRtcEngine b = joined(mReceiverEvents, channel, "b");
        a.setExternalVideoSource(true, CAMERA);
        a.publishLocalVideoStream(true);
        a.registerVideoFrameObserver(mSenderFrames);
        // With 1|2 the sender records a capture line and a preEncode line per frame; with 4 the
        // receiver records a remote line.
        a.enableVideoFrameObserver(true, 1 | 2);
        b.registerVideoFrameObserver(mReceiverFrames);
        b.enableVideoFrameObserver(true, 4);
        return new DingRtcEngine[] {a, b};
    }

    @Test
    public void pushedFrameReachesEachObserverAndTheSnapshot() throws Exception {
        DingRtcEngine[] engines = call("video");
        assertEquals(0, engines[0].pushExternalVideoFrame(i420Frame(), CAMERA));

        assertEquals(Arrays.asList("capture " + SAMPLE, "preEncode DingRtcVideoTrackCamera " + SAMPLE),
                mSenderFrames.frames);
        assertEquals(Arrays.asList("remote a DingRtcVideoTrackCamera " + SAMPLE), mReceiverFrames.frames);
        assertTrue(mSenderEvents.has("onFirstVideoPacketSend", CAMERA));
        assertTrue(mReceiverEvents.has("onFirstVideoPacketReceived", "a", CAMERA));
        assertTrue(mReceiverEvents.has("onFirstVideoFrameReceived", "a", CAMERA));

        File file = new File(mFolder.getRoot(), "a.pgm");
        assertEquals(0, engines[1].snapshotVideo("a", CAMERA, file.getPath()));
        assertTrue(mReceiverEvents.has("onSnapshotComplete", "a", CAMERA, file.getPath(), 4, 2, true));
        // A binary PGM header: P5, the width and height, and the maximum value 255.
        byte[] header = "P5\n4 2\n255\n".getBytes();
        byte[] expected = Arrays.copyOf(header, header.length + 8);
        // Only the 8 luma bytes follow the header, so the snapshot is the Y plane of the 4x2
        // frame.
        System.arraycopy(i420Frame().buffer, 0, expected, header.length, 8);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // Taking a snapshot of "b", the receiving engine's own user, is refused.
        assertEquals(-1, engines[1].snapshotVideo("b", CAMERA, file.getPath()));
    }

    @Test
    public void refusedFramesAndUnsubscribedReceiver() {
        DingRtcEngine[] engines = call("video-refused");
        DingRtcVideoFrame frame = i420Frame();
        // A null format, a null buffer and a length of 13 on a 12-byte buffer are each refused,
        // and an onError 2001 line is recorded.
        frame.format = null;
        assertEquals(-1, engines[0].pushExternalVideoFrame(frame, CAMERA));
        frame = i420Frame();
        frame.buffer = null;
        assertEquals(-1, engines[0].pushExternalVideoFrame(frame, CAMERA));
        frame = i420Frame();
        frame.videoFrameLength = 13;
        assertEquals(-1, engines[0].pushExternalVideoFrame(frame, CAMERA));
        assertTrue(mSenderEvents.has("onError", 2001));

        // After b unsubscribes from a's camera, the push still succeeds and a's observers still
        // record; b's observer gets nothing.
        engines[1].subscribeRemoteVideoStream("a", CAMERA, false);
        assertEquals(0, engines[0].pushExternalVideoFrame(i420Frame(), CAMERA));
        assertTrue(mReceiverFrames.frames.isEmpty());
        // Two lines, capture and preEncode, come from the one accepted push; the refused pushes
        // added none.
        assertEquals(2, mSenderFrames.frames.size());

        // With the external source off, the push is refused and an onWarning 1001 line is
        // recorded.
        engines[0].setExternalVideoSource(false, CAMERA);
        assertEquals(-1, engines[0].pushExternalVideoFrame(i420Frame(), CAMERA));
        assertTrue(mSenderEvents.has("onWarning", 1001));
    }
}
