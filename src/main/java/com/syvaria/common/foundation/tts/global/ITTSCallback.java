/*
 * Binder interface with one call, onCompleted, which carries no arguments and returns no result.
 * The service holds a Proxy that wraps the client's binder and transacts on it. The client's Stub
 * subclass receives the transaction and runs its own onCompleted. asInterface returns the local
 * object when the binder lives in the same process, so the call is then a plain method call.
 */
package com.syvaria.common.foundation.tts.global;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback through which TTSGlobalService tells a client process that its task is done. */
public interface ITTSCallback extends IInterface {
    void onCompleted() throws RemoteException;

    abstract class Stub extends Binder implements ITTSCallback {
        private static final String DESCRIPTOR = "com.syvaria.common.foundation.tts.global.ITTSCallback";
        /**
         * Both sides must use this code; the stub answers only this code and the descriptor query.
         */
        static final int TRANSACTION_onCompleted = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; in the same process the stub itself is returned. */
        public static ITTSCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITTSCallback) {
                return (ITTSCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onCompleted) {
                // Fails with SecurityException when the interface token does not match.
                data.enforceInterface(DESCRIPTOR);
                onCompleted();
                reply.writeNoException();
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITTSCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCompleted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call, so the sending thread waits until the
                    // client's onCompleted returns or throws.
                    mRemote.transact(TRANSACTION_onCompleted, data, reply, 0);
                    // Rethrows any exception the client's stub wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
