/*
 * Checks the external audio path from end to end over two engines from LoopbackTestBase. Frames
 * pushed by sender "a" have to reach each enabled observer position on both sides. Bad frames, or
 * pushes with the source disabled, have to be refused with the matching error or warning events.
 * The call helper and the tests share the recorder fields that collect these events and frames.
 */
package com.mitabex.rtc;

import static org.junit.Assert.*;

import com.mitabex.rtc.DingRtcEngine.*;

import java.util.Arrays;

import org.junit.Test;

public class AudioTest extends LoopbackTestBase {

    private final Recorder mSenderEvents = new Recorder();
    private final Recorder mReceiverEvents = new Recorder();
    private final AudioRecorder mSenderFrames = new AudioRecorder();
    private final AudioRecorder mReceiverFrames = new AudioRecorder();

    /**
     * Joins "a" and "b" and publishes a's 16 kHz mono source. It enables captured, processed and
     * published frames on a, and playback and remote frames on b, with config applied to b only.
     * It returns the sender.
     */
    private DingRtcEngine call(String channel, DingRtcAudioFrameObserverConfig config) {
        DingRtcEngine a = joined(mSenderEvents, channel, "a");
        DingRtcEngine b = joined(mReceiverEvents, channel, "b");
        a.setExternalAudioSource(true, 16000, 1);
        a.publishLocalAudioStream(true);
        a.registerAudioFrameObserver(mSenderFrames);
        a.enableAudioFrameObserver(true, 1 | 2 | 4);
        b.registerAudioFrameObserver(mReceiverFrames);
        assertEquals(0, b.enableAudioFrameObserver(true, 8 | 16, config));
        a.enableAudioVolumeIndication(300, 3, 1);
        b.enableAudioVolumeIndication(300, 3, 1);
        return a;
    }

    @Test
    public void pushedFrameReachesEachObserverWithItsVolume() {
        DingRtcEngine a = call("audio", new DingRtcAudioFrameObserverConfig());
        DingRtcAudioFrame frame = audioFrame((short) 1000, (short) -16384, (short) 0, (short) 50);
        assertEquals(0, a.pushExternalAudioFrame(frame));

        String fields = AudioRecorder.frame(frame);
        assertEquals(Arrays.asList("captured " + fields, "processed " + fields, "publish " + fields),
                mSenderFrames.frames);
        assertEquals(Arrays.asList("playback " + fields, "remote a " + fields), mReceiverFrames.frames);
        // The bracketed bytes are the four samples as little-endian 16-bit values: 1000 = 0x03E8
        // gives -24, 3, and -16384 = 0xC000 gives 0, -64.
        assertTrue(fields, fields.startsWith("4 2 1 16000 1234 [-24, 3, 0, -64, 0, 0, 50, 0]"));
        assertTrue(mSenderEvents.has("onAudioVolumeIndication", "a", 127, 1));
        assertTrue(mReceiverEvents.has("onAudioVolumeIndication", "a", 127, 1));
    }

    @Test
    public void refusedFramesDefaultConfigAndFirstFrameEvents() {
        DingRtcEngine a = call("audio-refused", null);
        DingRtcAudioFrame frame = audioFrame((short) 1);
        frame.buffer = null;
        assertEquals(-1, a.pushExternalAudioFrame(frame));
        frame = audioFrame((short) 1);
        // Claims two samples for a frame built from one, which is the second refused case.
        frame.numSamples = 2;
        assertEquals(-1, a.pushExternalAudioFrame(frame));
        assertTrue(mSenderEvents.has("onError", 2001));

        assertEquals(0, a.pushExternalAudioFrame(audioFrame((short) 1)));
        assertTrue(mSenderEvents.has("onFirstAudioPacketSend"));
        assertTrue(mReceiverEvents.has("onFirstAudioPacketReceived", "a"));
        // Only the one accepted frame reached b, as one playback entry and one remote entry.
        assertEquals(2, mReceiverFrames.frames.size());

        a.setExternalAudioSource(false, 16000, 1);
        assertEquals(-1, a.pushExternalAudioFrame(audioFrame((short) 1)));
        assertTrue(mSenderEvents.has("onWarning", 1001));
    }
}
