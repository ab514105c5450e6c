/*
 * Defines the binder calls into the container app, together with the client proxy that makes them.
 * Stub.asInterface wraps a binder. Each proxy method builds a parcel headed by the interface
 * token, writes its arguments and sends it under its own transaction code. It then reads the
 * result from the reply, after the remote exception header has been consumed. Request and reply
 * parcels come from the pool and are recycled on both the success and the failure path.
 */
package com.syvaria.container.miui.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the MIUI container service (the separate container app, which serves it).
 * Both sides must agree on the descriptor, the transaction codes and the argument order.
 */
public interface IMiuiInterceptUtil extends IInterface {
    /** The container app serves the interface, so only the client side is here. */
    public static final class Stub {
        /**
         * Written as the interface token on every call and used to look up a local object, so it
         * must equal the descriptor the container app serves.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvaria.container.miui.aidl.IMiuiInterceptUtil";

        private Stub() {
        }

        /** A null binder gives null; in the same process the local object is returned. */
        public static IMiuiInterceptUtil asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Finds an object only when the binder lives in this process under this descriptor; in
            // every other case, calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMiuiInterceptUtil))) {
                return ((IMiuiInterceptUtil) iin);
            }
            return new IMiuiInterceptUtil.Stub.Proxy(obj);
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, 0 to 6. Reordering or
         * inserting a method shifts them, and the server would then run a different method.
         */
        static final int TRANSACTION_cancelSysNotificationOfMissedCallsGracefully = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getZenModeConfigAllwCalls = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getZenModeConfigAllowMessages = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getZenModeConfigAllwFrom = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getDefaultSmsReceivedUri = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_saveDefaultSound = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setMobileNetwork = (IBinder.FIRST_CALL_TRANSACTION + 6);

        /** Client-side proxy that marshals each call into a transaction on the remote binder. */
        private static class Proxy implements IMiuiInterceptUtil {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call and returns its reply, read past the exception header; the caller recycles it. */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply, so a failed
                    // remote call surfaces as an exception instead of a misread value.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // No caller receives the reply on failure, so it is recycled here before the
                    // rethrow.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so a caller must not touch
                    // _data after passing it in.
                    _data.recycle();
                }
            }

            private static Parcel data() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void cancelSysNotificationOfMissedCallsGracefully() throws RemoteException {
                call(Stub.TRANSACTION_cancelSysNotificationOfMissedCallsGracefully, data()).recycle();
            }

            @Override
            public boolean getZenModeConfigAllwCalls() throws RemoteException {
                // The boolean comes back as an int: 0 is false, any other value is true.
                return readInt(call(Stub.TRANSACTION_getZenModeConfigAllwCalls, data())) != 0;
            }

            @Override
            public boolean getZenModeConfigAllowMessages() throws RemoteException {
                return readInt(call(Stub.TRANSACTION_getZenModeConfigAllowMessages, data())) != 0;
            }

            @Override
            public int getZenModeConfigAllwFrom() throws RemoteException {
                return readInt(call(Stub.TRANSACTION_getZenModeConfigAllwFrom, data()));
            }

            @Override
            public java.lang.String getDefaultSmsReceivedUri(int simId) throws RemoteException {
                Parcel _data = data();
                // Arguments must be written in the order the server reads them.
                _data.writeInt(simId);
                Parcel _reply = call(Stub.TRANSACTION_getDefaultSmsReceivedUri, _data);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void saveDefaultSound(int type, java.lang.String uri) throws RemoteException {
                Parcel _data = data();
                _data.writeInt(type);
                // type goes first, then uri; swapping the two writes would misread both on the
                // server.
                _data.writeString(uri);
                call(Stub.TRANSACTION_saveDefaultSound, _data).recycle();
            }

            @Override
            public void setMobileNetwork(boolean on) throws RemoteException {
                Parcel _data = data();
                // The boolean is sent as the int 1 or 0.
                _data.writeInt(((on) ? (1) : (0)));
                call(Stub.TRANSACTION_setMobileNetwork, _data).recycle();
            }

            private static int readInt(Parcel _reply) {
                try {
                    // The reply is recycled right after this single read, so it cannot be read
                    // again.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }
        }
    }

    public void cancelSysNotificationOfMissedCallsGracefully() throws RemoteException;

    public boolean getZenModeConfigAllwCalls() throws RemoteException;

    public boolean getZenModeConfigAllowMessages() throws RemoteException;

    public int getZenModeConfigAllwFrom() throws RemoteException;

    public java.lang.String getDefaultSmsReceivedUri(int simId) throws RemoteException;

    public void saveDefaultSound(int type, java.lang.String uri) throws RemoteException;

    public void setMobileNetwork(boolean on) throws RemoteException;
}
