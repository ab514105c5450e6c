/*
 * Binder interface for the launcher process's speech queue. A client wraps the service binder with
 * Stub.asInterface, and the Proxy encodes each call into a Parcel led by the interface token. A
 * Stub subclass in the service process decodes the call in onTransact and runs the matching
 * method. Every call except remount gets back one int: booleans travel as 1 or 0 and the provider
 * type as an ordinal. The transaction codes, the order of fields in each Parcel and TTSTask's
 * parcel layout must match on both sides.
 */
package com.syvaria.common.foundation.tts.global;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The TTS of the launcher process, offered to other processes by TTSGlobalService. */
public interface IGlobalTTS extends IInterface {
    boolean speak(TTSTask task, ITTSCallback callback) throws RemoteException;

    boolean stop() throws RemoteException;

    void remount() throws RemoteException;

    boolean isSpeaking() throws RemoteException;

    /** The ordinal of the provider's TTSProviderType. */
    int getTtsProviderType() throws RemoteException;

    boolean checkTtsValid() throws RemoteException;

    boolean shutdown() throws RemoteException;

    abstract class Stub extends Binder implements IGlobalTTS {
        private static final String DESCRIPTOR = "com.syvaria.common.foundation.tts.global.IGlobalTTS";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION to shutdown at +6. onTransact's
         * range check depends on that order, so a new method belongs after shutdown with the next
         * code.
         */
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_remount = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isSpeaking = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getTtsProviderType = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_checkTtsValid = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; in the same process the stub itself is returned. */
        public static IGlobalTTS asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IGlobalTTS) {
                return (IGlobalTTS) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the seven go to Binder's default handling, which covers system codes
            // and otherwise returns false.
            if (code < TRANSACTION_speak || code > TRANSACTION_shutdown) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for all seven codes, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            int result;
            switch (code) {
                case TRANSACTION_speak:
                    // The leading int is the null flag the Proxy writes. A 0 means no task, so
                    // speak receives null; otherwise TTSTask reads its three fields.
                    TTSTask task = data.readInt() != 0 ? TTSTask.CREATOR.createFromParcel(data) : null;
                    // The callback binder becomes a proxy to the client process, or the client's
                    // own stub when both sides share a process. A null binder yields null.
                    result = speak(task, ITTSCallback.Stub.asInterface(data.readStrongBinder())) ? 1 : 0;
                    break;
                case TRANSACTION_stop:
                    result = stop() ? 1 : 0;
                    break;
                case TRANSACTION_remount:
                    // remount has no result, so its reply carries only the no-exception marker and
                    // returns before the shared writeInt.
                    remount();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isSpeaking:
                    result = isSpeaking() ? 1 : 0;
                    break;
                case TRANSACTION_getTtsProviderType:
                    result = getTtsProviderType();
                    break;
                case TRANSACTION_checkTtsValid:
                    result = checkTtsValid() ? 1 : 0;
                    break;
                // Only TRANSACTION_shutdown reaches this branch, since the range check above
                // already turned away every other code.
                default:
                    result = shutdown() ? 1 : 0;
                    break;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IGlobalTTS {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call whose arguments are already in data; returns the int reply, if any. */
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                // The token must come first because enforceInterface on the stub side reads it
                // before any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean speak(TTSTask task, ITTSCallback callback) throws RemoteException {
                Parcel data = request();
                // Writes the null flag that onTransact reads for TRANSACTION_speak: either 1
                // followed by the task's fields, or 0 alone.
                if (task != null) {
                    data.writeInt(1);
                    task.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // The client passes its own ITTSCallback stub, and that binder lets the service
                // call onCompleted in this process when the task ends.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return call(TRANSACTION_speak, data, true) != 0;
            }

            @Override
            public boolean stop() throws RemoteException {
                return call(TRANSACTION_stop, request(), true) != 0;
            }

            @Override
            public void remount() throws RemoteException {
                call(TRANSACTION_remount, request(), false);
            }

            @Override
            public boolean isSpeaking() throws RemoteException {
                return call(TRANSACTION_isSpeaking, request(), true) != 0;
            }

            @Override
            public int getTtsProviderType() throws RemoteException {
                // Returns the raw ordinal, which the caller maps back to TTSProviderType; for
                // example, 3 means AISOUND.
                return call(TRANSACTION_getTtsProviderType, request(), true);
            }

            @Override
            public boolean checkTtsValid() throws RemoteException {
                return call(TRANSACTION_checkTtsValid, request(), true) != 0;
            }

            @Override
            public boolean shutdown() throws RemoteException {
                return call(TRANSACTION_shutdown, request(), true) != 0;
            }
        }
    }
}
