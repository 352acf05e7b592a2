/*
 * Lets a listener in another process be asked for a URL and told to start a download identified by
 * a uuid string. A process that implements the listener extends Stub, whose onTransact checks the
 * interface token, reads any argument and writes back either the returned string or just a
 * no-exception marker. A process holding a remote binder talks through Proxy, which mirrors that
 * layout for each call. asInterface returns the local object for same-process callers and a Proxy
 * otherwise.
 */
package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebViewDownloadListener extends IInterface {
    String getUrl() throws RemoteException;

    void requestDownload(String uuid) throws RemoteException;

    abstract class Stub extends Binder implements IWebViewDownloadListener {
        private static final String DESCRIPTOR = "com.norrinix.aidl.IWebViewDownloadListener";
        /**
         * These codes are the only link between a Proxy call and the Stub branch that serves it,
         * so both sides must agree on them.
         */
        static final int TRANSACTION_getUrl = 1;
        static final int TRANSACTION_requestDownload = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null when obj is null and never wraps a same-process implementation in a Proxy.
         */
        public static IWebViewDownloadListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IWebViewDownloadListener)) {
                return (IWebViewDownloadListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUrl: {
                    // enforceInterface checks the token written by the Proxy's
                    // writeInterfaceToken, so a parcel that was built for another interface is
                    // rejected before getUrl runs.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getUrl();
                    // The no-exception marker must come before the string, because the Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.requestDownload(_arg0);
                    // requestDownload returns nothing, so the reply holds only the marker.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IWebViewDownloadListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getUrl() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                // If transact or readException throws, the exception reaches the caller and no
                // result is returned; the finally block still recycles both parcels.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUrl, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestDownload(String uuid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    // Flag 0 means this call waits for the remote requestDownload to return,
                    // rather than being one-way.
                    mRemote.transact(Stub.TRANSACTION_requestDownload, _data, _reply, 0);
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
