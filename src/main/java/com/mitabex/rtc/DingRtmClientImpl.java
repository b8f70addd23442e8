/*
 * Wraps a native real-time messaging client handle behind the DingRtmClient API. The constructor
 * stores the handle and, if it is nonzero, registers one internal forwarding listener with native
 * code. Native callbacks reach that object, which relays each event to the user listener currently
 * set; it does this under its own lock, so the listener can be swapped or cleared while callbacks
 * run. Each session and send operation takes the outer lock, prints a message and returns -1 when
 * the handle is 0, and otherwise passes the handle to the matching native method. setNativeHandle
 * replaces the handle under that same lock but does not register the listener again.
 */
package com.mitabex.rtc;

class DingRtmClientImpl extends DingRtmClient {

    /**
     * Lets the client hand native code one fixed listener object while still accepting a
     * replaceable user listener through the package-private setListener.
     */
    abstract static class ListenerInternal extends DingRtmEventListener {
        abstract void setListener(DingRtmEventListener listener);
    }

    /**
     * Zero means no native client, and every operation then fails with -1; after construction the
     * handle is read and written only under mLock.
     */
    private long mNativeHandle;
    private final Object mLock = new Object();
    private static final String TAG = DingRtmClientImpl.class.getSimpleName();

    private final ListenerInternal mListenerInternal = new ListenerInternal() {
        private DingRtmEventListener mListener;
        // This lock shadows the outer mLock, so callback delivery and client operations never wait
        // on each other's lock.
        private final Object mLock = new Object();

        @Override
        void setListener(DingRtmEventListener listener) {
            synchronized (mLock) {
                mListener = listener;
            }
        }

        // State is the only argument that is converted, through DingRtmServerState.fromValue,
        // before reaching the user; the reason stays a raw int.
        public void onRtmServerStateChanged(int state, int stateChangeReason) {
            synchronized (mLock) {
                // Events that arrive before a listener is set, or after it is cleared with null,
                // are dropped.
                if (mListener != null) {
                    mListener.onRtmServerStateChanged(DingRtmServerState.fromValue(state),
                            stateChangeReason);
                }
            }
        }

        @Override
        public void onJoinSessionResult(String sessionId, int result) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onJoinSessionResult(sessionId, result);
                }
            }
        }

        @Override
        public void onLeaveSessionResult(String sessionId, int result) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onLeaveSessionResult(sessionId, result);
                }
            }
        }

        @Override
        public void onCloseSessionResult(String sessionId, int result) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onCloseSessionResult(sessionId, result);
                }
            }
        }

        @Override
        public void onRemovedFromSession(String sessionId, int reason) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onRemovedFromSession(sessionId, reason);
                }
            }
        }

        @Override
        public void onSessionCreate(String sessionId) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onSessionCreate(sessionId);
                }
            }
        }

        @Override
        public void onSessionClose(String sessionId) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onSessionClose(sessionId);
                }
            }
        }

        @Override
        public void onSessionRemoteUserJoin(String sessionId, String userId) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onSessionRemoteUserJoin(sessionId, userId);
                }
            }
        }

        @Override
        public void onSessionRemoteUserLeave(String sessionId, String userId) {
            synchronized (mLock) {
                if (mListener != null) {
                    mListener.onSessionRemoteUserLeave(sessionId, userId);
                }
            }
        }

        @Override
        public void onMessage(String sessionId, String fromUserId, boolean isBroadcast, byte[] message) {
            synchronized (mLock) {
                if (mListener != null) {
                    // The message array is handed to the user listener as the same reference it
                    // arrived as.
                    mListener.onMessage(sessionId, fromUserId, isBroadcast, message);
                }
            }
        }
    };

    /**
     * Field initializers run before this body, so mListenerInternal already exists when it is
     * registered; a zero handle skips registration entirely.
     */
    DingRtmClientImpl(final long nativeHandle) {
        mNativeHandle = nativeHandle;
        if (mNativeHandle != 0) {
            nativeSetListener(mNativeHandle, mListenerInternal);
        }
    }

    /**
     * Waits for any in-flight operation to finish because it uses the same lock, so a handle is
     * never swapped in the middle of a native call.
     */
    void setNativeHandle(final long nativeHandle) {
        synchronized (mLock) {
            mNativeHandle = nativeHandle;
        }
    }

    @Override
    public void setListener(DingRtmEventListener listener) {
        // Uses only the inner listener lock, so it never blocks on the client's native operations.
        mListenerInternal.setListener(listener);
    }

    @Override
    public int joinSession(String sessionId) {
        // The lock is held across the native call, so a concurrent setNativeHandle cannot
        // invalidate the handle being used.
        synchronized (mLock) {
            if (mNativeHandle == 0) {
                System.out.println(TAG + " - native handle invalid");
                return -1;
            }
            return nativeJoinSession(mNativeHandle, sessionId);
        }
    }

    @Override
    public int leaveSession(String sessionId) {
        synchronized (mLock) {
            if (mNativeHandle == 0) {
                System.out.println(TAG + " - native handle invalid");
                return -1;
            }
            return nativeLeaveSession(mNativeHandle, sessionId);
        }
    }

    @Override
    public int closeSession(String sessionId) {
        synchronized (mLock) {
            if (mNativeHandle == 0) {
                System.out.println(TAG + " - native handle invalid");
                return -1;
            }
            return nativeCloseSession(mNativeHandle, sessionId);
        }
    }

    @Override
    public int sendData(String sessionId, String toUserId, byte[] data) {
        synchronized (mLock) {
            if (mNativeHandle == 0) {
                System.out.println(TAG + " - native handle invalid");
                return -1;
            }
            return nativeSendData(mNativeHandle, sessionId, toUserId, data);
        }
    }

    @Override
    public int broadcastData(String sessionId, byte[] data) {
        synchronized (mLock) {
            if (mNativeHandle == 0) {
                System.out.println(TAG + " - native handle invalid");
                return -1;
            }
            return nativeBroadcastData(mNativeHandle, sessionId, data);
        }
    }

    /**
     * Receives mListenerInternal, which is the only listener object ever passed to native code.
     */
    private native void nativeSetListener(long handle, Object listener);

    private native int nativeJoinSession(long handle, String sessionId);

    private native int nativeLeaveSession(long handle, String sessionId);

    private native int nativeCloseSession(long handle, String sessionId);

    private native int nativeSendData(long handle, String sessionId, String toUserId, byte[] data);

    private native int nativeBroadcastData(long handle, String sessionId, byte[] data);
}
