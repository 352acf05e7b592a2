/*
 * Defines the Binder callback that a download service uses to report on a URL: the URL, an integer
 * state, a path and a map of extra values. Stub receives calls and forwards them to a subclass's
 * statusChanged. Proxy packs the same four values and sends them across the remote binder.
 * asInterface returns the local Stub when the binder lives in this process and a Proxy otherwise,
 * so the reporting code needs no knowledge of where the callback lives.
 */
package com.dalrira.lib.webdownloader.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IWebDownloaderCallback extends IInterface
{
    public static abstract class Stub extends Binder implements IWebDownloaderCallback
    {
        private static final String DESCRIPTOR = "com.dalrira.lib.webdownloader.aidl.IWebDownloaderCallback";
        /**
         * Transaction code that Proxy.statusChanged and onTransact must both use.
         */
        static final int TRANSACTION_statusChanged = 1;

        public Stub()
        {
            // Lets asInterface hand back this object itself when it is queried in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWebDownloaderCallback asInterface(IBinder obj)
        {
            if (null == obj)
            {
                return null;
            }

            IInterface iif = obj.queryLocalInterface(DESCRIPTOR);
            if (null != iif && iif instanceof IWebDownloaderCallback)
            {
                return (IWebDownloaderCallback) iif;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_statusChanged:
                    // Fails the call if the sender's interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);

                    // Fields are read in the order Proxy writes them: url, state, path, then the
                    // map; changing one side alone shifts every later value.
                    String url = data.readString();
                    int state = data.readInt();
                    String path = data.readString();
                    // The class loader given here is the one used to rebuild Parcelable or
                    // Serializable values inside the map.
                    Map extra = data.readHashMap(this.getClass().getClassLoader());

                    statusChanged(url, state, path, extra);

                    // Tells the proxy side that the call succeeded.
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IWebDownloaderCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void statusChanged(String url, int state, String path, Map props) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeInt(state);
                    data.writeString(path);
                    data.writeMap(props);

                    // A synchronous transaction: the reporting thread blocks until the callback's
                    // onTransact returns.
                    mRemote.transact(TRANSACTION_statusChanged, data, reply, 0);

                    // Rethrows here any exception that the callback side wrote into the reply.
                    reply.readException();
                }
                finally
                {
                    // Recycled in finally, so the pooled parcels are returned even when the
                    // transaction fails.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }

    void statusChanged(String url, int state, String path, Map props) throws RemoteException;
}
