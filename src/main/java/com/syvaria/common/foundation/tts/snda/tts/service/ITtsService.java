/*
 * Client proxy for the binder service of an external speech app. asInterface wraps the service
 * binder. Each method writes the interface token and its arguments into a Parcel, transacts with a
 * fixed code and reads back one int, except activate. There is no receiving Stub, so this process
 * only sends. The descriptor string, the codes and the argument order have to match what the
 * service side expects.
 */
package com.syvaria.common.foundation.tts.snda.tts.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the binder interface of the Snda TingTing TTS app (package com.snda.tts.service).
 * The service lives in that app, so only the proxy is here.
 */
public interface ITtsService extends IInterface {
    int method9() throws RemoteException;

    /** Below 0 on failure; -1 and -2 mean the service lost its connection. */
    int speak(TtsTask task) throws RemoteException;

    int stopCaller(String caller) throws RemoteException;

    int stopCallerAll(String caller) throws RemoteException;

    void activate() throws RemoteException;

    final class Stub {
        /**
         * Must equal the descriptor the remote service checks, which names that app's package
         * rather than this one.
         */
        private static final String DESCRIPTOR = "com.snda.tts.service.ITtsService";

        /**
         * Stub only hosts the static asInterface and the Proxy, so it is never instantiated.
         */
        private Stub() {
        }

        public static ITtsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITtsService) {
                return (ITtsService) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements ITtsService {
            /**
             * The codes are offsets from FIRST_CALL_TRANSACTION that the remote side fixes;
             * method9 sits at +8, and +4 to +7 are not used here.
             */
            private static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION;
            private static final int TRANSACTION_stopCaller = IBinder.FIRST_CALL_TRANSACTION + 1;
            private static final int TRANSACTION_stopCallerAll = IBinder.FIRST_CALL_TRANSACTION + 2;
            private static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 3;
            private static final int TRANSACTION_method9 = IBinder.FIRST_CALL_TRANSACTION + 8;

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
                // The token leads every request so the remote side can check it before reading
                // arguments.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public int method9() throws RemoteException {
                return call(TRANSACTION_method9, request(), true);
            }

            @Override
            public int speak(TtsTask task) throws RemoteException {
                Parcel data = request();
                // The leading 1 is the non-null flag the remote side reads before the task's
                // fields.
                data.writeInt(1);
                task.writeToParcel(data, 0);
                return call(TRANSACTION_speak, data, true);
            }

            @Override
            public int stopCaller(String caller) throws RemoteException {
                Parcel data = request();
                // The string is the only argument and follows the token, in the order the remote
                // side reads.
                data.writeString(caller);
                return call(TRANSACTION_stopCaller, data, true);
            }

            @Override
            public int stopCallerAll(String caller) throws RemoteException {
                Parcel data = request();
                data.writeString(caller);
                return call(TRANSACTION_stopCallerAll, data, true);
            }

            @Override
            public void activate() throws RemoteException {
                // The remote side writes no int for activate, so hasResult is false and the return
                // value is dropped.
                call(TRANSACTION_activate, request(), false);
            }
        }
    }
}
