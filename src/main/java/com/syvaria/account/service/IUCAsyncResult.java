/*
 * Binder plumbing for a one-method callback that carries a JSON string. A sender holding a Proxy
 * writes the interface token and the string into a Parcel and transacts. In the receiving process
 * the Stub checks the token, reads the string and calls onResult. asInterface picks between the
 * two and hands back the local stub when the binder lives in this process, so no marshalling
 * happens then. The reads in onTransact must follow the same order as the Proxy's writes.
 */
package com.syvaria.account.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the account service answers IUCService calls with a JSON reply.
 * Both processes must agree on the descriptor and the transaction code.
 */
public interface IUCAsyncResult extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IUCAsyncResult {
        private static final java.lang.String DESCRIPTOR = "com.syvaria.account.service.IUCAsyncResult";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; in the same process the stub itself is returned. */
        public static IUCAsyncResult asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUCAsyncResult))) {
                return ((IUCAsyncResult) iin);
            }
            return new IUCAsyncResult.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Both processes switch on this code, so changing the offset breaks any peer still using
         * the old value.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Throws SecurityException if the caller wrote a different interface token, so
                    // a mismatched peer fails before the string is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    this.onResult(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Client-side proxy that marshals the call into a transaction on the remote binder. */
        private static class Proxy implements IUCAsyncResult {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(java.lang.String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows here any exception the receiving stub wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onResult(java.lang.String json) throws RemoteException;
}
