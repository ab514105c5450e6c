/*
 * Defines a Binder IPC contract for an account service with six calls: setup with an app id,
 * redirect URL, version and callback; version and login-state queries; a code request; and reading
 * or writing a user-info item by key. A client turns a raw IBinder into this interface through
 * Stub.asInterface. That returns the local object when the service lives in the same process and
 * otherwise wraps the binder in Proxy. Proxy writes the interface token and arguments into a
 * Parcel and calls transact with a per-method code. On the service side, Stub.onTransact checks
 * the token, reads the arguments back in the same order and dispatches to the abstract methods the
 * service implements; results and exceptions travel back in the reply Parcel.
 */
package com.syvaria.account.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUCService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IUCService {
        /**
         * Token written by every Proxy call and checked by onTransact; both sides must use the
         * same string or enforceInterface rejects the call, and it also keys the local-interface
         * lookup in asInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvaria.account.service.IUCService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so same-process callers get the object itself rather than a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.syvaria.account.service.IUCService interface,
         * generating a proxy if needed.
         */
        public static com.syvaria.account.service.IUCService asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface instead of a Proxy wrapped around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null match means the service object is in this process, so calls go straight
            // to it with no Parcel marshaling.
            if (((iin != null) && (iin instanceof com.syvaria.account.service.IUCService))) {
                return ((com.syvaria.account.service.IUCService) iin);
            }
            // Remote binder: every call from here on goes through Proxy and transact.
            return new com.syvaria.account.service.IUCService.Stub.Proxy(obj);
        }

        @Override 
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Proxy and Stub must
         * agree on them, so inserting or reordering a method shifts later codes and breaks peers
         * built with the old numbering.
         */
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isLoggedIn = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_requestCode = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_queryUserInfoItem = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_updateUserInfoItem = (IBinder.FIRST_CALL_TRANSACTION + 5);

        @Override 
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query so the other side can learn which interface
            // this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
                case TRANSACTION_init: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Arguments must be read in exactly the order Proxy.init wrote them (string,
                    // string, int, callback binder); reading out of order would misparse the
                    // Parcel.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    IUCAsyncResult _arg3;
                    _arg3 = IUCAsyncResult.Stub.asInterface(data.readStrongBinder());
                    this.init(_arg0, _arg1, _arg2, _arg3);
                    // Writes the no-exception header that Proxy's readException consumes; any
                    // result data must follow it, as in the getVersion case.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isLoggedIn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLoggedIn();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestCode: {
                    data.enforceInterface(DESCRIPTOR);
                    IUCAsyncResult _arg0;
                    _arg0 = IUCAsyncResult.Stub.asInterface(data.readStrongBinder());
                    this.requestCode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryUserInfoItem: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    IUCAsyncResult _arg1;
                    _arg1 = IUCAsyncResult.Stub.asInterface(data.readStrongBinder());
                    this.queryUserInfoItem(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateUserInfoItem: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    IUCAsyncResult _arg2;
                    _arg2 = IUCAsyncResult.Stub.asInterface(data.readStrongBinder());
                    this.updateUserInfoItem(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface: each method marshals its arguments into a Parcel and sends
         * it through mRemote.
         */
        private static class Proxy implements com.syvaria.account.service.IUCService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override 
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not this object, so the interface can be passed on or
                // turned back through asInterface.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override 
            public void init(java.lang.String appId, java.lang.String redirectUrl, int version, IUCAsyncResult callback) throws RemoteException {
                // Parcels come from a pool and are recycled in the finally block whether transact
                // succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(redirectUrl);
                    _data.writeInt(version);
                    // A null callback is sent as a null binder rather than causing a
                    // NullPointerException here.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 makes this a blocking two-way call: the thread waits until the
                    // service's onTransact returns, and transact throws RemoteException if the
                    // remote process has died.
                    mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply;
                    // otherwise it just consumes the no-exception header.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override 
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    // The int is read only after the exception header, matching the order in which
                    // the Stub wrote them.
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override 
            public boolean isLoggedIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLoggedIn, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 written by onTransact.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override 
            public void requestCode(IUCAsyncResult callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_requestCode, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override 
            public void queryUserInfoItem(java.lang.String key, IUCAsyncResult callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_queryUserInfoItem, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override 
            public void updateUserInfoItem(java.lang.String key, java.lang.String value, IUCAsyncResult callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    // Key, value, then callback: the same order in which the updateUserInfoItem
                    // case of onTransact reads them.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_updateUserInfoItem, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implemented by the service's Stub subclass and by Proxy; every method declares
     * RemoteException because Proxy calls cross a process boundary.
     */
    public void init(java.lang.String appId, java.lang.String redirectUrl, int version, IUCAsyncResult callback) throws RemoteException;
    public int getVersion() throws RemoteException;
    public boolean isLoggedIn() throws RemoteException;
    public void requestCode(IUCAsyncResult callback) throws RemoteException;
    public void queryUserInfoItem(java.lang.String key, IUCAsyncResult callback) throws RemoteException;
    public void updateUserInfoItem(java.lang.String key, java.lang.String value, IUCAsyncResult callback) throws RemoteException;
}
