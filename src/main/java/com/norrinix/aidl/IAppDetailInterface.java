package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

/**
 * What one process offers the others about the ads it holds: show and click reports, downloads,
 * download listeners and recommended apps, all keyed by the ad's uuid.
 */
public interface IAppDetailInterface extends IInterface {
    void removeAdInfoFromCache(String uuid) throws RemoteException;

    void removeLoaderAdInfo(String uuid) throws RemoteException;

    void clearAdInfoView(String uuid) throws RemoteException;

    void requestDownloadApp(String uuid) throws RemoteException;

    void requestPause(String uuid) throws RemoteException;

    void onAdShow(String uuid, RemoteViews remoteViews) throws RemoteException;

    void onAdClicked(String uuid, RemoteViews remoteViews, int downX, int downY, int upX, int upY)
            throws RemoteException;

    void onComponentClicked(String uuid, RemoteViews remoteViews, int downX, int downY, int upX,
                            int upY) throws RemoteException;

    void loadRecommendApps(String packageName, String appName, ILoadAppCallback callback)
            throws RemoteException;

    void addDownloadAppListener(String uuid, IDownloadAppListener listener) throws RemoteException;

    void removeDownloadAppListener(String uuid) throws RemoteException;

    abstract class Stub extends Binder implements IAppDetailInterface {
        /**
         * Both processes must use the same descriptor. enforceInterface rejects a parcel whose
         * token, written by writeInterfaceToken, differs.
         */
        private static final String DESCRIPTOR = "com.norrinix.aidl.IAppDetailInterface";
        /**
         * These codes are the contract between processes, so renumbering breaks callers that use
         * the other numbering. onTransact relies on them running without gaps from 1 to 11.
         */
        static final int TRANSACTION_removeAdInfoFromCache = 1;
        static final int TRANSACTION_removeLoaderAdInfo = 2;
        static final int TRANSACTION_clearAdInfoView = 3;
        static final int TRANSACTION_requestDownloadApp = 4;
        static final int TRANSACTION_requestPause = 5;
        static final int TRANSACTION_onAdShow = 6;
        static final int TRANSACTION_onAdClicked = 7;
        static final int TRANSACTION_onComponentClicked = 8;
        static final int TRANSACTION_loadRecommendApps = 9;
        static final int TRANSACTION_addDownloadAppListener = 10;
        static final int TRANSACTION_removeDownloadAppListener = 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppDetailInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls run directly without
            // parcels.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IAppDetailInterface)) {
                return (IAppDetailInterface) iin;
            }
            // In another process, calls go through the Proxy, which parcels each argument.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers binder's interface query with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..11 go to Binder's default handling, before the interface token is
            // checked.
            if (code < TRANSACTION_removeAdInfoFromCache || code > TRANSACTION_removeDownloadAppListener) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every transaction starts with a string after the token. For loadRecommendApps that
            // string is the package name, not a uuid.
            String uuid = data.readString();
            switch (code) {
                case TRANSACTION_removeAdInfoFromCache:
                    this.removeAdInfoFromCache(uuid);
                    break;
                case TRANSACTION_removeLoaderAdInfo:
                    this.removeLoaderAdInfo(uuid);
                    break;
                case TRANSACTION_clearAdInfoView:
                    this.clearAdInfoView(uuid);
                    break;
                case TRANSACTION_requestDownloadApp:
                    this.requestDownloadApp(uuid);
                    break;
                case TRANSACTION_requestPause:
                    this.requestPause(uuid);
                    break;
                case TRANSACTION_onAdShow:
                    this.onAdShow(uuid, readRemoteViews(data));
                    break;
                case TRANSACTION_onAdClicked:
                case TRANSACTION_onComponentClicked: {
                    // The read order must match clickData: views, then down x, down y, up x, up y.
                    RemoteViews views = readRemoteViews(data);
                    int downX = data.readInt();
                    int downY = data.readInt();
                    int upX = data.readInt();
                    int upY = data.readInt();
                    if (code == TRANSACTION_onAdClicked) {
                        this.onAdClicked(uuid, views, downX, downY, upX, upY);
                    } else {
                        this.onComponentClicked(uuid, views, downX, downY, upX, upY);
                    }
                    break;
                }
                case TRANSACTION_loadRecommendApps:
                    // Here uuid holds the package name, and the next string is the app name.
                    this.loadRecommendApps(uuid, data.readString(),
                            ILoadAppCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_addDownloadAppListener:
                    this.addDownloadAppListener(uuid,
                            IDownloadAppListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                // Given the range check above, only code 11 reaches this branch.
                default:
                    this.removeDownloadAppListener(uuid);
                    break;
            }
            // The Proxy's readException expects this header in every reply.
            reply.writeNoException();
            return true;
        }

        /**
         * RemoteViews travel as a presence flag followed by the parcelable, as AIDL writes them.
         */
        static RemoteViews readRemoteViews(Parcel data) {
            // A flag of 0 means the sender passed null views.
            return data.readInt() != 0 ? RemoteViews.CREATOR.createFromParcel(data) : null;
        }

        static void writeRemoteViews(Parcel data, RemoteViews views) {
            if (views != null) {
                data.writeInt(1);
                views.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements IAppDetailInterface {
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
             * Writes the token and the first string. Callers append the remaining arguments in the
             * order onTransact reads them.
             */
            private Parcel start(String uuid) {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(uuid);
                return _data;
            }

            /**
             * Flag 0 makes the call synchronous, so it blocks until the other process replies.
             * readException rethrows an exception reported by that process. Both parcels are
             * recycled even on failure, so _data must not be used after this.
             */
            private void finish(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeAdInfoFromCache(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_removeAdInfoFromCache, start(uuid));
            }

            @Override
            public void removeLoaderAdInfo(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_removeLoaderAdInfo, start(uuid));
            }

            @Override
            public void clearAdInfoView(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_clearAdInfoView, start(uuid));
            }

            @Override
            public void requestDownloadApp(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_requestDownloadApp, start(uuid));
            }

            @Override
            public void requestPause(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_requestPause, start(uuid));
            }

            @Override
            public void onAdShow(String uuid, RemoteViews remoteViews) throws RemoteException {
                Parcel _data = start(uuid);
                writeRemoteViews(_data, remoteViews);
                finish(Stub.TRANSACTION_onAdShow, _data);
            }

            @Override
            public void onAdClicked(String uuid, RemoteViews remoteViews, int downX, int downY,
                                    int upX, int upY) throws RemoteException {
                finish(Stub.TRANSACTION_onAdClicked,
                        clickData(uuid, remoteViews, downX, downY, upX, upY));
            }

            @Override
            public void onComponentClicked(String uuid, RemoteViews remoteViews, int downX,
                                           int downY, int upX, int upY) throws RemoteException {
                finish(Stub.TRANSACTION_onComponentClicked,
                        clickData(uuid, remoteViews, downX, downY, upX, upY));
            }

            private Parcel clickData(String uuid, RemoteViews remoteViews, int downX, int downY,
                                     int upX, int upY) {
                Parcel _data = start(uuid);
                writeRemoteViews(_data, remoteViews);
                _data.writeInt(downX);
                _data.writeInt(downY);
                _data.writeInt(upX);
                _data.writeInt(upY);
                return _data;
            }

            @Override
            public void loadRecommendApps(String packageName, String appName,
                                          ILoadAppCallback callback) throws RemoteException {
                // The package name goes in the slot the Stub reads as uuid.
                Parcel _data = start(packageName);
                _data.writeString(appName);
                // A null callback is sent as a null binder.
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                finish(Stub.TRANSACTION_loadRecommendApps, _data);
            }

            @Override
            public void addDownloadAppListener(String uuid, IDownloadAppListener listener)
                    throws RemoteException {
                Parcel _data = start(uuid);
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                finish(Stub.TRANSACTION_addDownloadAppListener, _data);
            }

            @Override
            public void removeDownloadAppListener(String uuid) throws RemoteException {
                finish(Stub.TRANSACTION_removeDownloadAppListener, start(uuid));
            }
        }
    }
}
