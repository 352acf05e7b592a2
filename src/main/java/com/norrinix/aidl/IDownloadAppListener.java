package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Download and install progress of one ad app, sent by uuid from the process that downloads to
 * the screen that shows it.
 */
public interface IDownloadAppListener extends IInterface {
    void onPending(String uuid) throws RemoteException;

    void onDownloadProgress(String uuid, int progress) throws RemoteException;

    void onDownloadComplete(String uuid) throws RemoteException;

    void onPaused(String uuid) throws RemoteException;

    void onError(String uuid, String msg) throws RemoteException;

    void onInstalling(String uuid) throws RemoteException;

    void onInstalled(String uuid) throws RemoteException;

    void onInstallFailed(String uuid) throws RemoteException;

    /**
     * Binder stub for the download listener. Codes 1 to 8 and the argument order must stay the
     * same as in the Proxy's call method.
     */
    abstract class Stub extends Binder implements IDownloadAppListener {
        private static final String DESCRIPTOR = "com.norrinix.aidl.IDownloadAppListener";
        static final int TRANSACTION_onPending = 1;
        static final int TRANSACTION_onDownloadProgress = 2;
        static final int TRANSACTION_onDownloadComplete = 3;
        static final int TRANSACTION_onPaused = 4;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onInstalling = 6;
        static final int TRANSACTION_onInstalled = 7;
        static final int TRANSACTION_onInstallFailed = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadAppListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IDownloadAppListener)) {
                return (IDownloadAppListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder before the token check or any read, so only codes 1 to 8
            // reach the switch below.
            if (code < TRANSACTION_onPending || code > TRANSACTION_onInstallFailed) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every code sends the uuid first, so it is read once here. Any extra int or string is
            // read after it, inside its case.
            String uuid = data.readString();
            switch (code) {
                case TRANSACTION_onPending:
                    this.onPending(uuid);
                    break;
                case TRANSACTION_onDownloadProgress:
                    this.onDownloadProgress(uuid, data.readInt());
                    break;
                case TRANSACTION_onDownloadComplete:
                    this.onDownloadComplete(uuid);
                    break;
                case TRANSACTION_onPaused:
                    this.onPaused(uuid);
                    break;
                case TRANSACTION_onError:
                    this.onError(uuid, data.readString());
                    break;
                case TRANSACTION_onInstalling:
                    this.onInstalling(uuid);
                    break;
                case TRANSACTION_onInstalled:
                    this.onInstalled(uuid);
                    break;
                // The range check above leaves only TRANSACTION_onInstallFailed here. Adding a
                // code means widening that range and giving it its own case.
                default:
                    this.onInstallFailed(uuid);
                    break;
            }
            // Written after the callback returns, so the Proxy's readException sees success. An
            // exception thrown by the callback skips this line.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IDownloadAppListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Every method sends the uuid first, then its own arguments, and waits for the reply.
             */
            private void call(int code, String uuid, Object arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    // Only an Integer or a String is written. Any other argument, including null,
                    // adds nothing after the uuid.
                    if (arg instanceof Integer) {
                        _data.writeInt((Integer) arg);
                    } else if (arg instanceof String) {
                        _data.writeString((String) arg);
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPending(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onPending, uuid, null);
            }

            @Override
            public void onDownloadProgress(String uuid, int progress) throws RemoteException {
                call(Stub.TRANSACTION_onDownloadProgress, uuid, progress);
            }

            @Override
            public void onDownloadComplete(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onDownloadComplete, uuid, null);
            }

            @Override
            public void onPaused(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onPaused, uuid, null);
            }

            @Override
            public void onError(String uuid, String msg) throws RemoteException {
                // A null message is sent as an empty one so the Stub side can tell it from the
                // progress int.
                call(Stub.TRANSACTION_onError, uuid, msg == null ? "" : msg);
            }

            @Override
            public void onInstalling(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onInstalling, uuid, null);
            }

            @Override
            public void onInstalled(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onInstalled, uuid, null);
            }

            @Override
            public void onInstallFailed(String uuid) throws RemoteException {
                call(Stub.TRANSACTION_onInstallFailed, uuid, null);
            }
        }
    }
}
