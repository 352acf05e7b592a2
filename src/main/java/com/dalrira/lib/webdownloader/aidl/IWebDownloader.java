/*
 * Defines a Binder interface that queues a download by URL, with optional parameters and a
 * callback for progress reports. Stub is the receiving side: its onTransact unpacks each incoming
 * call and hands it to the enqueue that a subclass implements. Proxy is the calling side: it packs
 * the same arguments into a Parcel and sends them through the remote binder. asInterface chooses
 * between the two, so callers use the IWebDownloader type in either case.
 */
package com.dalrira.lib.webdownloader.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebDownloader extends IInterface
{
    public static abstract class Stub extends Binder implements IWebDownloader
    {
        private static final String DESCRIPTOR = "com.dalrira.lib.webdownloader.aidl.IWebDownloader";
        /**
         * Transaction code that Proxy.enqueue and onTransact must both use for this call.
         */
        static final int TRANSACTION_enqueue = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // can return it directly when the caller and the service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IWebDownloader asInterface(IBinder obj)
        {
            if (null == obj)
            {
                return null;
            }

            // A non-null local interface means the binder lives in this process, so calls skip
            // marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iif = obj.queryLocalInterface(DESCRIPTOR);
            if (null != iif && iif instanceof IWebDownloader)
            {
                return (IWebDownloader)iif;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            // Answers the framework's descriptor query with this interface's name.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_enqueue:
                // Rejects the call if the sender's interface token differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                String url = data.readString();

                Bundle params = null;
                // Reads the presence flag that Proxy writes before the Bundle: 0 means params was
                // null, so nothing follows and params stays null.
                if (0 != data.readInt())
                {
                    params = Bundle.CREATOR.createFromParcel(data);
                }

                // A null binder from the sender gives a null callback here.
                IWebDownloaderCallback cb = IWebDownloaderCallback.Stub.asInterface(data.readStrongBinder());
                enqueue(url, params, cb);

                // Marks success, so the caller's readException returns normally.
                reply.writeNoException();
                return true;


            default:
                break;
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IWebDownloader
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
            public void enqueue(String url, Bundle params, IWebDownloaderCallback cb) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    // The write order (token, url, flag plus Bundle, callback binder) must match
                    // the read order in onTransact exactly, or every later field is misread.
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(url);
                    if (null != params)
                    {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    IBinder cbBinder = (null != cb) ? cb.asBinder() : null;
                    data.writeStrongBinder(cbBinder);
                    // Flags 0 make this a blocking call that waits until onTransact has filled the
                    // reply.
                    mRemote.transact(TRANSACTION_enqueue, data, reply, 0);

                    // Rethrows here any exception that the service wrote into the reply.
                    reply.readException();
                }
                finally
                {
                    // Both parcels go back to the pool even when transact throws.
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

    void enqueue(String url, Bundle params, IWebDownloaderCallback cb) throws RemoteException;
}
