/*
 * Defines a binder interface through which one process asks another for an alert dialog's message
 * and button labels and reports a tap on the confirm button. The receiving side extends Stub and
 * implements the four methods, and onTransact decodes each incoming transaction code, runs the
 * matching method and writes its result to the reply. A caller turns an IBinder into this
 * interface with Stub.asInterface. That returns the object itself when it lives in the same
 * process, and otherwise a Proxy that packs each call into Parcels and sends it with transact.
 * Proxy and Stub depend on the same descriptor string and transaction codes.
 */
package com.norrinix.aidl;

import android.os.Binder;
import android.os.IInterface;

public interface IAlertDialogInterface extends IInterface {

    abstract class Stub extends Binder implements IAlertDialogInterface {
        /**
         * Written as the interface token by each Proxy call and checked by enforceInterface in
         * onTransact; both processes must use the identical string or every call fails that check.
         */
        private static final String DESCRIPTOR = "com.norrinix.aidl.IAlertDialogInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norrinix.aidl.IAlertDialogInterface
         * interface, generating a proxy if needed.
         */
        public static IAlertDialogInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object only when the binder belongs to this process
            // and was attached with this descriptor in the constructor, so same-process callers
            // skip marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAlertDialogInterface))) {
                return ((com.norrinix.aidl.IAlertDialogInterface) iin);
            }
            return new com.norrinix.aidl.IAlertDialogInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // This is the framework's query for the descriptor, so it needs no interface
                // token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getMessage: {
                    // Throws if the caller's token does not match DESCRIPTOR, so a binder for
                    // another interface cannot trigger these methods.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getMessage();
                    // writeNoException goes first so that the Proxy's readException finds a clean
                    // status before it reads the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCancelBtnText: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getCancelBtnText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getOkBtnText: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getOkBtnText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_onClickOk: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onClickOk();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used only for binders from another process. Each method obtains a request and a reply
         * Parcel, writes the token and calls transact, then recycles both Parcels in finally, even
         * when the call throws.
         */
        private static class Proxy implements com.norrinix.aidl.IAlertDialogInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getMessage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the thread waits until the other process
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getMessage, _data, _reply, 0);
                    // Rethrows any exception the remote side reported, before the result string is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * 获取取消按钮的文字
             */
            @Override
            public java.lang.String getCancelBtnText() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCancelBtnText, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * 获取确定按钮的文字
             */
            @Override
            public java.lang.String getOkBtnText() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getOkBtnText, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onClickOk() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call also waits for a reply, so onClickOk returns only after the remote
                    // handler has finished, and any exception it reports is raised here.
                    mRemote.transact(Stub.TRANSACTION_onClickOk, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order; Proxy and Stub in both
         * processes must agree, so reordering or inserting a method changes the meaning of codes
         * already in use.
         */
        static final int TRANSACTION_getMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getCancelBtnText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getOkBtnText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onClickOk = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * 获取提示信息
     */
    public java.lang.String getMessage() throws android.os.RemoteException;

    /**
     * 获取取消按钮的文字
     */
    public java.lang.String getCancelBtnText() throws android.os.RemoteException;

    /**
     * 获取确定按钮的文字
     */
    public java.lang.String getOkBtnText() throws android.os.RemoteException;

    /**
     * Runs on the receiving side when a caller reports the confirm button tap; the call carries no
     * arguments and returns nothing.
     */
    public void onClickOk() throws android.os.RemoteException;
}
