/*
 * Carries the result of an app-loading request across processes: the receiver reports either a
 * list of app details through success or a failure string through fail. Stub is extended by the
 * side that receives the callback, and its onTransact unpacks each incoming Parcel into a call on
 * its own methods. Proxy is what a sender holds for a receiver in another process; it packs the
 * arguments and transacts with the matching code. Both sides must use the same descriptor and
 * codes, and write and read fields in the same order.
 */
package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILoadAppCallback extends IInterface {
    void success(List<AppDetails> detailsList) throws RemoteException;

    void fail(String params) throws RemoteException;

    /**
     * The constructor registers this object under DESCRIPTOR, which lets queryLocalInterface find
     * it again when the caller shares its process.
     */
    abstract class Stub extends Binder implements ILoadAppCallback {
        private static final String DESCRIPTOR = "com.norrinix.aidl.ILoadAppCallback";
        static final int TRANSACTION_fail = 2;
        static final int TRANSACTION_success = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder. It returns the object itself when that object lives in
         * this process and implements the interface, so no parceling happens. Anything else is
         * wrapped in a new Proxy on each call.
         */
        public static ILoadAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ILoadAppCallback)) {
                return (ILoadAppCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // After success returns, the list is written back into the reply. Changes the
                // receiver makes to the list or its entries therefore flow back to the caller.
                case TRANSACTION_success: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AppDetails> _arg0;
                    _arg0 = data.createTypedArrayList(AppDetails.CREATOR);
                    this.success(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_arg0);
                    return true;
                }
                case TRANSACTION_fail: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.fail(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ILoadAppCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void success(List<AppDetails> detailsList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Flag 0 makes transact block until the receiver finishes. readException rethrows
                // any exception the receiver reported, and only after that is the reply read back
                // into the caller's detailsList.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(detailsList);
                    mRemote.transact(Stub.TRANSACTION_success, _data, _reply, 0);
                    _reply.readException();
                    _reply.readTypedList(detailsList, AppDetails.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fail(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
                    mRemote.transact(Stub.TRANSACTION_fail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
