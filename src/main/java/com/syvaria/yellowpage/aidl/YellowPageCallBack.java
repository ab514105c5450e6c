/*
 * Binder IPC interface with a single call, onResult(number, mode), in the usual stub and proxy
 * shape. Proxy writes the descriptor token, the string and the int into a Parcel and transacts
 * code 1. Stub.onTransact() on the receiving side checks the token, reads the values back in the
 * same order and calls the implementation. asInterface() returns the local object when the binder
 * lives in this process and wraps it in a Proxy otherwise.
 */
package com.syvaria.yellowpage.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface YellowPageCallBack extends IInterface {
    void onResult(String incomeNumber, int showMode) throws RemoteException;

    public static abstract class Stub extends Binder implements YellowPageCallBack {
        private static final String DESCRIPTOR = "com.syvaria.yellowpage.aidl.YellowPageCallBack";
        static final int TRANSACTION_onResult = 1;

        private static class Proxy implements YellowPageCallBack {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onResult(String incomeNumber, int showMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The write order must match the reads in onTransact(): token, then string,
                    // then int.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(incomeNumber);
                    _data.writeInt(showMode);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface() in
            // asInterface() finds it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static YellowPageCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof YellowPageCallBack)) {
                return new Proxy(obj);
            }
            return (YellowPageCallBack) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query with DESCRIPTOR and calls no method.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
