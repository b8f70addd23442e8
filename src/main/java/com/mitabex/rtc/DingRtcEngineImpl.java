/*
 * Connects the engine's public API to the object held in mJni. Every public method except
 * getRtmClient first checks that the handle returned by mJni.create is non-zero, turns enum
 * arguments into their int values and forwards the call with that handle. Events come back through
 * the anonymous InternalListener registered in the constructor: it turns raw ints into enum types
 * or fills reusable stats objects, then calls the DingRtcEngineListener under a single lock.
 * VideoObserver and AudioObserver do the same for per-frame data, wrapping raw buffers into sample
 * or frame objects for whichever user observer is currently set. After destroy zeroes the handle,
 * each handle-checked method prints a message and returns its failure value.
 */
package com.mitabex.rtc;

class DingRtcEngineImpl extends DingRtcEngine {

    /**
     * Prefix for every console message this class prints; getSimpleName yields just the class
     * name, without the package.
     */
    private static final String TAG = DingRtcEngineImpl.class.getSimpleName();


    /**
     * Wrapper passed to mJni.registerVideoFrameObserver. The engine keeps one instance,
     * mVideoObserver, and changes which user observer it forwards to through setObserver. Each
     * callback turns its raw arguments into typed objects before calling that observer.
     */
    static class VideoObserver {

        /**
         * Leaves mObserver null, so until setObserver is called every frame callback returns false
         * and the format query returns the I420 default. The mVideoObserver field is built with
         * this constructor.
         */
        VideoObserver() {
        }

        /**
         * Assigns without taking mLock, because no other thread can hold a reference to the object
         * while its constructor is still running.
         */
        VideoObserver(DingRtcVideoFrameObserver observer) {
            this.mObserver = observer;
        }

        /**
         * Takes the same lock the callbacks hold while they call the observer. It therefore waits
         * for any frame in progress, and once it returns, no later frame reaches the old observer.
         * Passing null switches forwarding off.
         */
        void setObserver(DingRtcVideoFrameObserver observer) {
            synchronized (mLock) {
                this.mObserver = observer;
            }
        }

        /**
         * Guards mObserver. It is held for the whole user callback, so a slow observer delays
         * setObserver and every other frame callback on this wrapper.
         */
        final Object mLock = new Object();
        /**
         * Null means no observer: the video callbacks return false and build no sample.
         */
        DingRtcVideoFrameObserver mObserver;

        /**
         * Builds a new DingRtcVideoSample on every frame, unlike the stats objects further down,
         * which are reused. The data array is assigned by reference, not copied, so the observer
         * reads and may write the caller's own buffer. The result is the observer's boolean, or
         * false when no observer is set.
         */
        public boolean onCaptureVideoFrame(int track, byte[] data, int format, int width, int height,
                                           int strideY, int strideU, int strideV,
                                           int offsetY, int offsetU, int offsetV, int rotation, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcVideoSample sample = new DingRtcVideoSample();
                    sample.data = data;
                    // The format arrives as an int and is mapped to its enum here; the observer
                    // never sees the raw value.
                    sample.format = DingRtcVideoFormat.fromValue(format);
                    sample.width = width;
                    sample.height = height;
                    sample.strideY = strideY;
                    sample.strideU = strideU;
                    sample.strideV = strideV;
                    sample.offsetY = offsetY;
                    sample.offsetU = offsetU;
                    sample.offsetV = offsetV;
                    sample.rotation = rotation;
                    sample.timestamp = timestamp;
                    // The observer runs while mLock is still held, so setObserver cannot replace
                    // it partway through this frame.
                    return mObserver.onCaptureVideoFrame(sample);
                } else
                    return false;
            }
        }

        /**
         * Same packing as the capture path, plus the remote user's uid and the track, which is
         * mapped from int to DingRtcVideoTrack before the observer is called.
         */
        public boolean onRemoteVideoFrame(String uid, int track, byte[] data, int format, int width, int height,
                                          int strideY, int strideU, int strideV,
                                          int offsetY, int offsetU, int offsetV, int rotation, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcVideoSample sample = new DingRtcVideoSample();
                    sample.data = data;
                    sample.format = DingRtcVideoFormat.fromValue(format);
                    sample.width = width;
                    sample.height = height;
                    sample.strideY = strideY;
                    sample.strideU = strideU;
                    sample.strideV = strideV;
                    sample.offsetY = offsetY;
                    sample.offsetU = offsetU;
                    sample.offsetV = offsetV;
                    sample.rotation = rotation;
                    sample.timestamp = timestamp;
                    return mObserver.onRemoteVideoFrame(uid, DingRtcVideoTrack.fromValue(track), sample);
                } else
                    return false;
            }
        }

        /**
         * Same packing again; the track is converted to DingRtcVideoTrack and passed with the
         * sample. No uid is involved, because the frame is local.
         */
        public boolean onPreEncodeVideoFrame(int track, byte[] data, int format, int width, int height,
                                             int strideY, int strideU, int strideV,
                                             int offsetY, int offsetU, int offsetV, int rotation, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcVideoSample sample = new DingRtcVideoSample();
                    sample.data = data;
                    sample.format = DingRtcVideoFormat.fromValue(format);
                    sample.width = width;
                    sample.height = height;
                    sample.strideY = strideY;
                    sample.strideU = strideU;
                    sample.strideV = strideV;
                    sample.offsetY = offsetY;
                    sample.offsetU = offsetU;
                    sample.offsetV = offsetV;
                    sample.rotation = rotation;
                    sample.timestamp = timestamp;
                    return mObserver.onPreEncodeVideoFrame(DingRtcVideoTrack.fromValue(track), sample);
                } else
                    return false;
            }
        }

        /**
         * Returns the observer's preferred format as its int value. It falls back to I420 in two
         * cases: no observer is set, or the observer returns null. For example, an observer
         * answering null yields DingRtcVideoI420.getValue().
         */
        public int onGetVideoFormatPreference() {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcVideoFormat format = mObserver.getVideoFormatPreference();
                    if (format != null)
                        return format.getValue();
                }
                return DingRtcEngine.DingRtcVideoFormat.DingRtcVideoI420.getValue();
            }
        }
    }

    /**
     * Audio counterpart of VideoObserver, passed to mJni.registerAudioFrameObserver. Its callbacks
     * return nothing, so the observer cannot send a result back through them.
     */
    static class AudioObserver {

        /**
         * Starts with no observer, so audio callbacks do nothing until setObserver is called;
         * mAudioObserver is built this way.
         */
        AudioObserver() {
        }

        /**
         * Assigns without locking, since the object cannot be shared before its constructor
         * finishes.
         */
        AudioObserver(DingRtcAudioFrameObserver observer) {
            this.mObserver = observer;
        }

        /**
         * Locks like the video version: it waits for a callback in progress, and after it returns,
         * later frames go to the new observer or, if it is null, to nobody.
         */
        void setObserver(DingRtcAudioFrameObserver observer) {
            synchronized (mLock) {
                this.mObserver = observer;
            }
        }

        /**
         * Held across each whole user callback, which serializes all five audio callbacks of this
         * wrapper with one another and with setObserver.
         */
        final Object mLock = new Object();

        DingRtcAudioFrameObserver mObserver;

        /**
         * Packs the six raw values into a new DingRtcAudioFrame and hands it to the observer. The
         * buffer is shared by reference. Without an observer the call returns at once and
         * allocates nothing.
         */
        public void onCapturedAudioFrame(byte[] buffer, int numSamples, int bytesPerSample, int numChannels,
                                         int samplesPerSec, long timestamp) {

            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcAudioFrame frame = new DingRtcAudioFrame();
                    frame.buffer = buffer;
                    frame.numSamples = numSamples;
                    frame.bytesPerSample = bytesPerSample;
                    frame.numChannels = numChannels;
                    frame.samplesPerSec = samplesPerSec;
                    frame.timestamp = timestamp;
                    mObserver.onCapturedAudioFrame(frame);
                }
            }
        }

        /**
         * Same packing as onCapturedAudioFrame, delivered to the observer's
         * onProcessCapturedAudioFrame.
         */
        public void onProcessCapturedAudioFrame(byte[] buffer, int numSamples, int bytesPerSample, int numChannels,
                                                int samplesPerSec, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcAudioFrame frame = new DingRtcAudioFrame();
                    frame.buffer = buffer;
                    frame.numSamples = numSamples;
                    frame.bytesPerSample = bytesPerSample;
                    frame.numChannels = numChannels;
                    frame.samplesPerSec = samplesPerSec;
                    frame.timestamp = timestamp;
                    mObserver.onProcessCapturedAudioFrame(frame);
                }
            }
        }

        /**
         * Same packing, delivered to onPublishAudioFrame.
         */
        public void onPublishAudioFrame(byte[] buffer, int numSamples, int bytesPerSample, int numChannels,
                                        int samplesPerSec, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcAudioFrame frame = new DingRtcAudioFrame();
                    frame.buffer = buffer;
                    frame.numSamples = numSamples;
                    frame.bytesPerSample = bytesPerSample;
                    frame.numChannels = numChannels;
                    frame.samplesPerSec = samplesPerSec;
                    frame.timestamp = timestamp;
                    mObserver.onPublishAudioFrame(frame);
                }
            }
        }

        /**
         * Same packing, delivered to onPlaybackAudioFrame.
         */
        public void onPlaybackAudioFrame(byte[] buffer, int numSamples, int bytesPerSample, int numChannels,
                                         int samplesPerSec, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcAudioFrame frame = new DingRtcAudioFrame();
                    frame.buffer = buffer;
                    frame.numSamples = numSamples;
                    frame.bytesPerSample = bytesPerSample;
                    frame.numChannels = numChannels;
                    frame.samplesPerSec = samplesPerSec;
                    frame.timestamp = timestamp;
                    mObserver.onPlaybackAudioFrame(frame);
                }
            }
        }

        /**
         * Same packing, plus the uid of the remote user the frame belongs to.
         */
        public void onRemoteUserAudioFrame(String uid, byte[] buffer, int numSamples, int bytesPerSample, int numChannels,
                                           int samplesPerSec, long timestamp) {
            synchronized (mLock) {
                if (mObserver != null) {
                    DingRtcAudioFrame frame = new DingRtcAudioFrame();
                    frame.buffer = buffer;
                    frame.numSamples = numSamples;
                    frame.bytesPerSample = bytesPerSample;
                    frame.numChannels = numChannels;
                    frame.samplesPerSec = samplesPerSec;
                    frame.timestamp = timestamp;
                    mObserver.onRemoteUserAudioFrame(uid, frame);
                }
            }
        }
    }

    /**
     * The order of steps matters. mListener is assigned first because the internal listener reads
     * it. mJni.create produces the handle that both DingRtmClientImpl and setListener need.
     * Registration with setListener comes last, after the listener object and its cached stats
     * objects exist. A null listener is accepted; each callback checks for it.
     */
    DingRtcEngineImpl(DingRtcEngineListener listener, String parameter) {
        mListener = listener;
        // The parameter string goes to create unchanged. The constructor does not look at the
        // returned handle; if it is zero, each later handle-checked call prints a message and
        // returns its failure value.
        mNativeHandle = mJni.create(parameter);
        mDingRtmClient = new DingRtmClientImpl(mNativeHandle);
        // Each callback takes mEngineListenerLock, returns quietly if mListener is null, turns int
        // codes into enums with the matching fromValue, and forwards the result.
        InternalListener internalListener = new InternalListener() {

            // Serializes every event passed through this listener. Listener methods therefore
            // never overlap through this path, and the shared stats objects below are not refilled
            // while a listener is still reading them.
            private final Object mEngineListenerLock = new Object();

            // One instance per stats kind, refilled on every report and passed by reference. A
            // listener that keeps the object will see its fields change on the next report, so it
            // must copy any values it wants to keep.
            private final DingRtcLocalAudioStats mLocalAudioStats = new DingRtcLocalAudioStats();
            private final DingRtcRemoteAudioStats mRemoteAudioStats = new DingRtcRemoteAudioStats();
            private final DingRtcLocalVideoStats mLocalVideoStats = new DingRtcLocalVideoStats();
            private final DingRtcRemoteVideoStats mRemoteVideoStats = new DingRtcRemoteVideoStats();
            private final DingRtcStats mStats = new DingRtcStats();

            @Override
            public void onError(int errorCode, String msg) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onError(errorCode);
                    }
                }
            }

            @Override
            public void onWarning(int warningCode, String msg) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onWarning(warningCode);
                    }
                }
            }

            // Passes the result code, channel, user id and elapsed time to the listener without
            // conversion.
            @Override
            public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onJoinChannelResult(result, channel, userId, elapsed);
                    }
                }
            }

            @Override
            public void onLeaveChannelResult(int result) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onLeaveChannelResult(result);
                    }
                }
            }

            @Override
            public void onChannelRemainingTimeNotify(int remainingTimeInSec) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onChannelRemainingTimeNotify(remainingTimeInSec);
                    }
                }
            }

            @Override
            public void onRemoteUserOnLineNotify(String uid, int elapsed) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onRemoteUserOnLineNotify(uid, elapsed);
                    }
                }
            }

            // The offline reason arrives as an int and is mapped to DingRtcUserOfflineReason
            // before delivery.
            @Override
            public void onRemoteUserOffLineNotify(String uid, int reason) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onRemoteUserOffLineNotify(uid, DingRtcUserOfflineReason.fromValue(reason));
                    }
                }
            }

            // The old and new states are both mapped with DingRtcPublishState; the elapsed time
            // and channel pass through unchanged. The video variant below works the same way.
            @Override
            public void onAudioPublishStateChanged(int oldState, int newState, int elapseSinceLastState, String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onAudioPublishStateChanged(DingRtcPublishState.fromValue(oldState), DingRtcPublishState.fromValue(newState),
                                elapseSinceLastState, channel);
                    }
                }
            }

            @Override
            public void onVideoPublishStateChanged(int oldState, int newState, int elapseSinceLastState, String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onVideoPublishStateChanged(DingRtcPublishState.fromValue(oldState), DingRtcPublishState.fromValue(newState),
                                elapseSinceLastState, channel);
                    }
                }
            }

            @Override
            public void onFirstAudioPacketSend(int timeCost) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onFirstAudioPacketSend(timeCost);
                    }
                }
            }

            // Only the track needs mapping; timeCost is forwarded as received.
            @Override
            public void onFirstVideoPacketSend(int videoTrack, int timeCost) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onFirstVideoPacketSend(DingRtcVideoTrack.fromValue(videoTrack), timeCost);
                    }
                }
            }

            // Status and reason are mapped with two different enums, DingRtcConnectionStatus and
            // DingRtcConnectionStatusChangeReason.
            @Override
            public void onConnectionStatusChanged(int status, int reason) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onConnectionStatusChanged(DingRtcConnectionStatus.fromValue(status), DingRtcConnectionStatusChangeReason.fromValue(reason));
                    }
                }
            }

            // The bye code is mapped to DingRtcOnByeType.
            @Override
            public void onBye(int code) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onBye(DingRtcOnByeType.fromValue(code));
                    }
                }
            }

            // The upstream and downstream qualities are mapped separately with
            // DingRtcNetworkQuality.
            @Override
            public void onNetworkQualityChanged(String uid, int upQuality, int downQuality) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onNetworkQualityChanged(uid, DingRtcNetworkQuality.fromValue(upQuality), DingRtcNetworkQuality.fromValue(downQuality));
                    }
                }
            }

            // One event carries both the audio and the video track of the user; each is mapped
            // with its own enum.
            @Override
            public void onRemoteTrackAvailableNotify(String uid, int audioTrack, int videoTrack) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onRemoteTrackAvailableNotify(uid, DingRtcAudioTrack.fromValue(audioTrack), DingRtcVideoTrack.fromValue(videoTrack));
                    }
                }
            }

            @Override
            public void onUserAudioMuted(String uid, boolean isMute) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onUserAudioMuted(uid, isMute);
                    }
                }
            }

            // The mute flag passes through as it is; only the track is mapped.
            @Override
            public void onUserVideoMuted(String uid, boolean isMute, int videoTrack) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onUserVideoMuted(uid, isMute, DingRtcVideoTrack.fromValue(videoTrack));
                    }
                }
            }

            @Override
            public void onFirstVideoPacketReceived(String uid, int videoTrack, int timeCost) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onFirstVideoPacketReceived(uid, DingRtcVideoTrack.fromValue(videoTrack), timeCost);
                    }
                }
            }

            @Override
            public void onFirstVideoFrameReceived(String uid, int videoTrack, int timeCost) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onFirstVideoFrameReceived(uid, DingRtcVideoTrack.fromValue(videoTrack), timeCost);
                    }
                }
            }

            @Override
            public void onFirstAudioPacketReceived(String uid, int timeCost) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onFirstAudioPacketReceived(uid, timeCost);
                    }
                }
            }

            // Audio, video and screen-share subscribe changes all map their states with
            // DingRtcSubscribeState and differ only in the listener method they call.
            @Override
            public void onAudioSubscribeStateChanged(String uid, int oldState, int newState, int elapseSinceLastState,
                                                     String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onAudioSubscribeStateChanged(uid, DingRtcSubscribeState.fromValue(oldState),
                                DingRtcSubscribeState.fromValue(newState), elapseSinceLastState, channel);
                    }
                }
            }

            @Override
            public void onVideoSubscribeStateChanged(String uid, int oldState, int newState, int elapseSinceLastState,
                                                     String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onVideoSubscribeStateChanged(uid, DingRtcSubscribeState.fromValue(oldState),
                                DingRtcSubscribeState.fromValue(newState), elapseSinceLastState, channel);
                    }
                }
            }

            @Override
            public void onScreenShareSubscribeStateChanged(String uid, int oldState, int newState,
                                                           int elapseSinceLastState, String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onScreenShareSubscribeStateChanged(uid, DingRtcSubscribeState.fromValue(oldState),
                                DingRtcSubscribeState.fromValue(newState), elapseSinceLastState, channel);
                    }
                }
            }

            // Old and new stream types are mapped with DingRtcVideoStreamType, the same enum that
            // setRemoteVideoStreamType takes.
            @Override
            public void onSubscribeStreamTypeChanged(String uid, int oldStreamType, int newStreamType,
                                                     int elapseSinceLastState, String channel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onSubscribeStreamTypeChanged(uid, DingRtcVideoStreamType.fromValue(oldStreamType),
                                DingRtcVideoStreamType.fromValue(newStreamType), elapseSinceLastState, channel);
                    }
                }
            }

            // Fields are written only when a listener exists, so with no listener the cached
            // object keeps its previous values. The track is mapped to DingRtcAudioTrack; the
            // other values are copied as they are.
            @Override
            public void onLocalAudioStats(int track, int sentBitrate, int sentSamplerate, int numChannel, int inputLevel) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mLocalAudioStats.track = DingRtcAudioTrack.fromValue(track);
                        mLocalAudioStats.sentBitrate = sentBitrate;
                        mLocalAudioStats.sentSamplerate = sentSamplerate;
                        mLocalAudioStats.numChannel = numChannel;
                        mLocalAudioStats.inputLevel = inputLevel;
                        mListener.onLocalAudioStats(mLocalAudioStats);
                    }
                }
            }

            // userId is overwritten on every report, so the shared object always describes the
            // most recently reported user, whichever user that was.
            @Override
            public void onRemoteAudioStats(String userId, int packetLossRate, int recvBitrate, int totalFrozenTime, int speechExpandRate) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mRemoteAudioStats.userId = userId;
                        mRemoteAudioStats.packetLossRate = packetLossRate;
                        mRemoteAudioStats.recvBitrate = recvBitrate;
                        mRemoteAudioStats.totalFrozenTime = totalFrozenTime;
                        mRemoteAudioStats.speechExpandRate = speechExpandRate;
                        mListener.onRemoteAudioStats(mRemoteAudioStats);
                    }
                }
            }

            // Copies the thirteen values one to one into mLocalVideoStats; only the track is
            // converted, the rest keep their int values with no unit change.
            @Override
            public void onLocalVideoStats(int track, int targetEncodeBitrate, int actualEncodeBitrate, int sentBitrate,
                                          int sentFps, int encodeFps, int captureFps, int renderFps, int avgQpPerSec,
                                          int encoderFrameWidth, int encoderFrameHeight,
                                          int captureFrameWidth, int captureFrameHeight) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mLocalVideoStats.track = DingRtcVideoTrack.fromValue(track);
                        mLocalVideoStats.targetEncodeBitrate = targetEncodeBitrate;
                        mLocalVideoStats.actualEncodeBitrate = actualEncodeBitrate;
                        mLocalVideoStats.sentBitrate = sentBitrate;
                        mLocalVideoStats.sentFps = sentFps;
                        mLocalVideoStats.encodeFps = encodeFps;
                        mLocalVideoStats.captureFps = captureFps;
                        mLocalVideoStats.renderFps = renderFps;
                        mLocalVideoStats.avgQpPerSec = avgQpPerSec;
                        mLocalVideoStats.encoderFrameWidth = encoderFrameWidth;
                        mLocalVideoStats.encoderFrameHeight = encoderFrameHeight;
                        mLocalVideoStats.captureFrameWidth = captureFrameWidth;
                        mLocalVideoStats.captureFrameHeight = captureFrameHeight;
                        mListener.onLocalVideoStats(mLocalVideoStats);
                    }
                }
            }

            // Same pattern for remote video: userId and the mapped track identify which stream the
            // other seven values describe.
            @Override
            public void onRemoteVideoStats(String userId, int track, int width, int height, int recvBitrate,
                                           int decoderOutputFrameRate, int rendererOutputFrameRate, int packetLossRate, int stuckTime) {

                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mRemoteVideoStats.userId = userId;
                        mRemoteVideoStats.track = DingRtcVideoTrack.fromValue(track);
                        mRemoteVideoStats.width = width;
                        mRemoteVideoStats.height = height;
                        mRemoteVideoStats.recvBitrate = recvBitrate;
                        mRemoteVideoStats.decoderOutputFrameRate = decoderOutputFrameRate;
                        mRemoteVideoStats.rendererOutputFrameRate = rendererOutputFrameRate;
                        mRemoteVideoStats.packetLossRate = packetLossRate;
                        mRemoteVideoStats.stuckTime = stuckTime;
                        mListener.onRemoteVideoStats(mRemoteVideoStats);
                    }
                }
            }

            // Copies all twenty-one session values into mStats with no conversion. The byte
            // counters and duration stay long, and the rates and percentages stay int.
            @Override
            public void onStats(long duration, long txBytes, long txAudioBytes, long txVideoBytes, int txKBitrate,
                                int txAudioKBitrate, int txVideoKBitrate, int txPacketLossRate, long rxBytes,
                                int rxPackets, long rxAudioBytes, long rxVideoBytes, int rxKBitrate, int rxAudioKBitrate,
                                int rxVideoKBitrate, int rxPacketLossRate, long rxLostPackets, int lastmileDelay,
                                int connectTimeMs, int systemCpuRate, int appCpuRate) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mStats.duration = duration;
                        mStats.txBytes = txBytes;
                        mStats.txAudioBytes = txAudioBytes;
                        mStats.txVideoBytes = txVideoBytes;
                        mStats.txKBitrate = txKBitrate;
                        mStats.txAudioKBitrate = txAudioKBitrate;
                        mStats.txVideoKBitrate = txVideoKBitrate;
                        mStats.txPacketLossRate = txPacketLossRate;
                        mStats.rxBytes = rxBytes;
                        mStats.rxPackets = rxPackets;
                        mStats.rxAudioBytes = rxAudioBytes;
                        mStats.rxVideoBytes = rxVideoBytes;
                        mStats.rxKBitrate = rxKBitrate;
                        mStats.rxAudioKBitrate = rxAudioKBitrate;
                        mStats.rxVideoKBitrate = rxVideoKBitrate;
                        mStats.rxPacketLossRate = rxPacketLossRate;
                        mStats.rxLostPackets = rxLostPackets;
                        mStats.lastmileDelay = lastmileDelay;
                        mStats.connectTimeMs = connectTimeMs;
                        mStats.systemCpuRate = systemCpuRate;
                        mStats.appCpuRate = appCpuRate;
                        mListener.onStats(mStats);
                    }
                }
            }

            // Forwards the snapshot result with its track mapped; filePath, size and the success
            // flag pass through unchanged.
            @Override
            public void onSnapshotComplete(String uid, int track, String filePath, int width, int height, boolean success) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null) {
                        mListener.onSnapshotComplete(uid, DingRtcVideoTrack.fromValue(track), filePath, width, height, success);
                    }
                }
            }

            // The three arrays are parallel: index i of uids, volumes and states describes one
            // user. The event is delivered only if all three arrays are non-null and each length
            // equals count. For example, count 2 with arrays of lengths 2, 2 and 3 is dropped
            // silently. A negative count always fails, because no array length can match it.
            @Override
            public void onAudioVolumeIndication(String[] uids, int[] volumes, int[] states, int count) {
                synchronized (mEngineListenerLock) {
                    if (mListener != null && uids != null && uids.length == count
                            && volumes != null && volumes.length == count
                            && states != null && states.length == count) {
                        // A count of zero with empty arrays passes the length checks, but no call
                        // is made, so the listener never receives an empty array.
                        if (count > 0) {
                            // A new array is built on every event, unlike the stats objects, so
                            // the listener may keep it.
                            DingRtcAudioVolumeInfo[] infos = new DingRtcAudioVolumeInfo[count];
                            for (int i = 0; i < count; i++) {
                                infos[i] = new DingRtcAudioVolumeInfo(uids[i], volumes[i], states[i]);
                            }
                            mListener.onAudioVolumeIndication(infos, count);
                        }
                    }
                }
            }
        };
        // Registering last means the listener object is complete before events can be delivered
        // through it.
        mJni.setListener(mNativeHandle, internalListener);
    }

    /**
     * Calling destroy a second time only prints a message and returns, because the handle is
     * already zero.
     */
    @Override
    public void destroy() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return;
        }
        // The RTM client gets a zero handle before the handle is passed to mJni.destroy.
        mDingRtmClient.setNativeHandle(0);
        mJni.destroy(mNativeHandle);
        // Zeroing the handle makes every later handle-checked call print and return its failure
        // value instead of using the released handle.
        mNativeHandle = 0;
    }

    /**
     * Returns -1 both when the handle is missing and when authInfo or one of its five required
     * fields is null. Empty strings pass these checks, and userName is not checked. Otherwise it
     * returns mJni's result.
     */
    @Override
    public int joinChannel(DingRtcEngine.DingRtcAuthInfo authInfo, String userName) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        if (authInfo == null
                || authInfo.channelId == null
                || authInfo.userId == null
                || authInfo.appId == null
                || authInfo.token == null
                || authInfo.gslb == null) {
            System.out.println(TAG + " - auth info param invalid");
            return -1;
        }

        return mJni.joinChannel(mNativeHandle, authInfo, userName);
    }

    /**
     * Returns mJni's result code. The outcome is also reported later through onLeaveChannelResult.
     */
    @Override
    public int leaveChannel() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }
        return mJni.leaveChannel(mNativeHandle);
    }

    /**
     * Does not check the handle. It returns the single client built in the constructor, which
     * after destroy holds a zero handle.
     */
    @Override
    public DingRtmClient getRtmClient() {
        return mDingRtmClient;
    }

    /**
     * The raw callback contract passed to mJni.setListener. Enum-like values arrive as ints, stats
     * as flat parameter lists, and volume data as parallel arrays; the anonymous implementation in
     * the constructor converts each of these for DingRtcEngineListener.
     */
    interface InternalListener {
        void onError(int errorCode, String msg);

        void onWarning(int warningCode, String msg);

        void onJoinChannelResult(int result, String channel, String userId, int elapsed);

        void onLeaveChannelResult(int result);

        void onChannelRemainingTimeNotify(int remainingTimeInSec);

        void onRemoteUserOnLineNotify(String uid, int elapsed);

        void onRemoteUserOffLineNotify(String uid, int reason);

        void onAudioPublishStateChanged(int oldState, int newState, int elapseSinceLastState, String channel);

        void onVideoPublishStateChanged(int oldState, int newState, int elapseSinceLastState, String channel);

        void onFirstAudioPacketSend(int timeCost);

        void onFirstVideoPacketSend(int videoTrack, int timeCost);

        void onConnectionStatusChanged(int status, int reason);

        void onBye(int code);

        void onNetworkQualityChanged(String uid, int upQuality, int downQuality);

        void onRemoteTrackAvailableNotify(String uid, int audioTrack, int videoTrack);

        void onUserAudioMuted(String uid, boolean isMute);

        void onUserVideoMuted(String uid, boolean isMute, int videoTrack);

        void onFirstVideoPacketReceived(String uid, int videoTrack, int timeCost);

        void onFirstVideoFrameReceived(String uid, int videoTrack, int timeCost);

        void onFirstAudioPacketReceived(String uid, int timeCost);

        void onAudioSubscribeStateChanged(String uid, int oldState, int newState, int elapseSinceLastState, String channel);

        void onVideoSubscribeStateChanged(String uid, int oldState, int newState, int elapseSinceLastState, String channel);

        void onScreenShareSubscribeStateChanged(String uid, int oldState, int newState, int elapseSinceLastState,
                                                String channel);

        void onSubscribeStreamTypeChanged(String uid, int oldStreamType, int newStreamType,
                                          int elapseSinceLastState, String channel);

        void onLocalAudioStats(int track, int sentBitrate, int sentSamplerate, int numChannel, int inputLevel);

        void onRemoteAudioStats(String userId, int packetLossRate, int recvBitrate, int totalFrozenTime, int speechExpandRate);

        void onLocalVideoStats(int track, int targetEncodeBitrate, int actualEncodeBitrate, int sentBitrate,
                               int sentFps, int encodeFps, int captureFps, int renderFps, int avgQpPerSec,
                               int encoderFrameWidth, int encoderFrameHeight,
                               int captureFrameWidth, int captureFrameHeight
        );

        void onRemoteVideoStats(String userId, int track, int width, int height, int recvBitrate,
                                int decoderOutputFrameRate, int rendererOutputFrameRate, int packetLossRate, int stuckTime);

        void onStats(long duration, long txBytes, long txAudioBytes, long txVideoBytes, int txKBitrate, int txAudioKBitrate,
                     int txVideoKBitrate, int txPacketLossRate, long rxBytes, int rxPackets,
                     long rxAudioBytes, long rxVideoBytes, int rxKBitrate, int rxAudioKBitrate,
                     int rxVideoKBitrate, int rxPacketLossRate, long rxLostPackets,
                     int lastmileDelay, int connectTimeMs, int systemCpuRate, int appCpuRate);

        void onSnapshotComplete(String uid, int track, String filePath, int width, int height, boolean success);

        /**
         * The three arrays are parallel and count should equal each length; the implementation
         * drops any event where it does not.
         */
        void onAudioVolumeIndication(String[] uids, int[] volumes, int[] states, int count);
    }


    /**
     * Forwards the flag and the track's int value; mJni's result code is returned as it is.
     */
    @Override
    public int setExternalVideoSource(boolean enable, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.setExternalVideoSource(mNativeHandle, enable, videoTrack.getValue());
    }

    /**
     * Requires the frame, its buffer and its format to be non-null, and returns -1 otherwise.
     * Width, height, rotation, videoFrameLength and lineSize are forwarded unchanged, and the
     * format and track are passed as their int values.
     */
    @Override
    public int pushExternalVideoFrame(DingRtcEngine.DingRtcVideoFrame frame, DingRtcEngine.DingRtcVideoTrack videoTrack) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        if (frame == null || frame.buffer == null || frame.format == null) {
            System.out.println(TAG + " - invalid param frame");
            return -1;
        }

        return mJni.pushExternalVideoFrame(mNativeHandle, frame.width, frame.height, frame.format.getValue(), frame.rotation,
                videoTrack.getValue(), null, frame.buffer, frame.videoFrameLength, frame.lineSize);
    }

    /**
     * The sample rate and channel count are forwarded without validation.
     */
    @Override
    public int setExternalAudioSource(boolean enable, int sampleRate, int channels) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.setExternalAudioSource(mNativeHandle, enable, sampleRate, channels);
    }

    /**
     * Derives two values from the frame: the bit depth is bytesPerSample times 8, and the byte
     * length is numSamples times numChannels times bytesPerSample. For example, 480 samples, 2
     * channels and 2 bytes per sample give 16 bits and 1920 bytes.
     */
    @Override
    public int pushExternalAudioFrame(DingRtcEngine.DingRtcAudioFrame frame) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        if (frame == null || frame.buffer == null) {
            System.out.println(TAG + " - invalid param frame");
            return -1;
        }

        return mJni.pushExternalAudioFrame(mNativeHandle, frame.buffer, frame.samplesPerSec, frame.numChannels,
                frame.bytesPerSample * 8, (int) frame.timestamp, frame.numSamples * frame.numChannels * frame.bytesPerSample);
    }

    /**
     * Returns -1 without a handle; otherwise it returns mJni's result for the publish flag.
     */
    @Override
    public int publishLocalVideoStream(boolean publish) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.publishLocalVideoStream(mNativeHandle, publish);
    }

    @Override
    public int publishLocalAudioStream(boolean publish) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.publishLocalAudioStream(mNativeHandle, publish);
    }

    /**
     * Returns false without a handle, so callers cannot tell "not published" from "no engine".
     */
    @Override
    public boolean isLocalVideoStreamPublished() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return false;
        }

        return mJni.isLocalVideoStreamPublished(mNativeHandle);
    }

    @Override
    public boolean isLocalAudioStreamPublished() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return false;
        }

        return mJni.isLocalAudioStreamPublished(mNativeHandle);
    }

    /**
     * Returns false when no handle exists, the same value as not being in a call.
     */
    @Override
    public boolean isInCall() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return false;
        }

        return mJni.isInCall(mNativeHandle);
    }

    /**
     * Returns nothing, so invalid input and a missing handle are reported only through the
     * console. The config, its dimensions and its orientationMode must be non-null. Width, height,
     * frame rate, orientation, rotation and mirror mode are then unpacked into separate arguments.
     */
    @Override
    public void setVideoEncoderConfiguration(DingRtcVideoEncoderConfiguration videoEncoderConfiguration) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return;
        }

        if (videoEncoderConfiguration == null || videoEncoderConfiguration.dimensions == null || videoEncoderConfiguration.orientationMode == null) {
            System.out.println(TAG + " - invalid param config");
            return;
        }
        mJni.setVideoEncoderConfiguration(mNativeHandle, videoEncoderConfiguration.dimensions.width,
                videoEncoderConfiguration.dimensions.height, videoEncoderConfiguration.frameRate,
                videoEncoderConfiguration.orientationMode.getValue(),
                videoEncoderConfiguration.rotation, videoEncoderConfiguration.mirrorMode.getValue());
    }

    /**
     * Applies the subscribe flag to all remote audio at once; the video version below does the
     * same for video.
     */
    @Override
    public int subscribeAllRemoteAudioStreams(boolean subscribe) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.subscribeAllRemoteAudioStreams(mNativeHandle, subscribe);
    }

    @Override
    public int subscribeAllRemoteVideoStreams(boolean subscribe) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.subscribeAllRemoteVideoStreams(mNativeHandle, subscribe);
    }

    /**
     * Subscribes or unsubscribes a single user's track, named by uid and by the track's int value.
     */
    @Override
    public int subscribeRemoteVideoStream(String uid, DingRtcEngine.DingRtcVideoTrack videoTrack, boolean subscribe) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.subscribeRemoteVideoStream(mNativeHandle, uid, videoTrack.getValue(), subscribe);
    }

    /**
     * Chooses the stream type for one user; setRemoteDefaultVideoStreamType below sets it for
     * users in general.
     */
    @Override
    public int setRemoteVideoStreamType(String uid, DingRtcEngine.DingRtcVideoStreamType streamType) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.setRemoteVideoStreamType(mNativeHandle, uid, streamType.getValue());
    }

    @Override
    public int setRemoteDefaultVideoStreamType(DingRtcEngine.DingRtcVideoStreamType streamType) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.setRemoteDefaultVideoStreamType(mNativeHandle, streamType.getValue());
    }

    /**
     * Without a handle it reports DingRtcConnectionStatusFailed; otherwise it maps mJni's int with
     * fromValue.
     */
    @Override
    public DingRtcEngine.DingRtcConnectionStatus getCurrentConnectionStatus() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return DingRtcConnectionStatus.DingRtcConnectionStatusFailed;
        }

        return DingRtcConnectionStatus.fromValue(mJni.getCurrentConnectionStatus(mNativeHandle));
    }

    /**
     * Returns an empty array rather than null when no handle exists, so callers can iterate over
     * the result without a null check.
     */
    @Override
    public String[] getOnlineRemoteUsers() {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return new String[0];
        }

        return mJni.getOnlineRemoteUsers(mNativeHandle);
    }

    /**
     * Returns null when there is no handle; otherwise it always returns a new
     * DingRtcRemoteUserInfo.
     */
    @Override
    public DingRtcRemoteUserInfo getUserInfo(String uid) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return null;
        }

        // The native layer returns a map of strings, which DingRtcRemoteUserInfo reads.
        return new DingRtcRemoteUserInfo(mJni.getUserInfo(mNativeHandle, uid));
    }

    /**
     * Returns false without a handle, the same value as an offline user.
     */
    @Override
    public boolean isUserOnline(String uid) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return false;
        }
        return mJni.isUserOnline(mNativeHandle, uid);
    }

    /**
     * Returns -1 without a handle; otherwise it returns mJni's result for the enable flag.
     */
    @Override
    public int enableLocalVideo(boolean enable) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }
        return mJni.enableLocalVideo(mNativeHandle, enable);
    }

    /**
     * The mute flag goes with the track's int value, so each track is muted on its own.
     */
    @Override
    public int muteLocalVideo(boolean mute, DingRtcVideoTrack videoTrack) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }
        return mJni.muteLocalVideo(mNativeHandle, mute, videoTrack.getValue());
    }

    /**
     * Returns -1 without a handle; otherwise it returns mJni's result for the audio mute flag.
     */
    @Override
    public int muteLocalAudio(boolean mute) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }
        return mJni.muteLocalAudio(mNativeHandle, mute);
    }

    /**
     * Returns mJni's immediate result. InternalListener also has an onSnapshotComplete callback
     * carrying the same uid, track and filePath.
     */
    @Override
    public int snapshotVideo(String uid, DingRtcVideoTrack videoTrack, String filePath) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.snapshotVideo(mNativeHandle, uid, videoTrack.getValue(), filePath);
    }

    /**
     * The user observer is placed in the shared wrapper before registration, so frames arriving
     * right after registration already find it. A null observer clears the wrapper and registers
     * null instead of the wrapper.
     */
    @Override
    public int registerVideoFrameObserver(DingRtcVideoFrameObserver observer) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        mVideoObserver.setObserver(observer);

        return mJni.registerVideoFrameObserver(mNativeHandle, observer != null ? mVideoObserver : null);
    }

    /**
     * Forwards observePosition as a raw int; which positions are valid is decided by mJni.
     */
    @Override
    public int enableVideoFrameObserver(boolean enable, int observePosition) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.enableVideoFrameObserver(mNativeHandle, enable, observePosition);
    }

    /**
     * The profile and the scenario are each sent as their int values.
     */
    @Override
    public int setAudioProfile(DingRtcAudioProfile audioProfile, DingRtcAudioScenario audioScenario) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.setAudioProfile(mNativeHandle, audioProfile.getValue(), audioScenario.getValue());
    }

    /**
     * The three ints are forwarded unchanged; the readings arrive later through
     * onAudioVolumeIndication.
     */
    @Override
    public int enableAudioVolumeIndication(int interval, int smooth, int reportVad) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.enableAudioVolumeIndication(mNativeHandle, interval, smooth, reportVad);
    }

    /**
     * Mirrors registerVideoFrameObserver: the wrapper is updated first, and null is registered
     * when the observer is null.
     */
    @Override
    public int registerAudioFrameObserver(DingRtcAudioFrameObserver observer) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        mAudioObserver.setObserver(observer);

        return mJni.registerAudioFrameObserver(mNativeHandle, observer != null ? mAudioObserver : null);
    }

    /**
     * The two-argument form calls enableAudioFrameObserver2, while the overload below, which takes
     * a config, calls enableAudioFrameObserver3.
     */
    @Override
    public int enableAudioFrameObserver(boolean enable, int observePosition) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        return mJni.enableAudioFrameObserver2(mNativeHandle, enable, observePosition);
    }

    /**
     * A null config, or one with a null sampleRate or channels, is replaced by a new
     * DingRtcAudioFrameObserverConfig and the call goes ahead instead of failing.
     */
    @Override
    public int enableAudioFrameObserver(boolean enable, int observePosition, DingRtcAudioFrameObserverConfig config) {
        if (mNativeHandle == 0) {
            System.out.println(TAG + " - native handle not initialize");
            return -1;
        }

        if (config == null || config.sampleRate == null || config.channels == null) {
            System.out.println(TAG + " - config param invalid, use dafault params");
            config = new DingRtcAudioFrameObserverConfig();
        }

        int sampleRate = config.sampleRate.getValue();
        int channels = config.channels.getValue();
        // True only when permission equals ReadOnly; any other permission, including null, gives
        // false.
        boolean onlyReadable = config.permission
                == DingRtcAudioFramePermission.DingRtcAudioFramePermissionReadOnly;
        return mJni.enableAudioFrameObserver3(mNativeHandle, enable, observePosition, sampleRate, channels, onlyReadable);
    }


    /**
     * Final and possibly null; every forwarding callback checks it before use.
     */
    private final DingRtcEngineListener mListener;

    /**
     * Zero means there is no usable engine, either because create returned zero or because destroy
     * has run. Every handle-checked method tests it first.
     */
    private long mNativeHandle;


    private final DingRtcEngineNative mJni = new DingRtcEngineNative();

    /**
     * The single video wrapper reused by every registerVideoFrameObserver call; only its inner
     * observer changes.
     */
    private VideoObserver mVideoObserver = new VideoObserver();

    /**
     * The single audio wrapper reused by every registerAudioFrameObserver call.
     */
    private AudioObserver mAudioObserver = new AudioObserver();

    /**
     * Built in the constructor with the same handle and returned by getRtmClient.
     */
    private final DingRtmClientImpl mDingRtmClient;


    /**
     * Static and native, so these three can be called without an engine instance or handle.
     */
    static native String nativeGetSDKVersion();

    static native int nativeSetLogDirPath(String path);

    static native void nativeSetLogLevel(int level);
}
