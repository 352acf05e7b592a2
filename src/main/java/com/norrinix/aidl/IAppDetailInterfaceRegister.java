package com.norrinix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lets each process hand its IAppDetailInterface to AppDetailService under its process name.
 */
public interface IAppDetailInterfaceRegister extends IInterface {
    void register(String processName, IAppDetailInterface appDetailInterface) throws RemoteException;

    /**
     * Binder stub for the register call. The DESCRIPTOR and the transaction code must match on
     * both the Stub and the Proxy side, or the call is refused or goes to the wrong method.
     */
    abstract class Stub extends Binder implements IAppDetailInterfaceRegister {
        private static final String DESCRIPTOR = "com.norrinix.aidl.IAppDetailInterfaceRegister";
        static final int TRANSACTION_register = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so no parcel is
         * written. Across processes it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IAppDetailInterfaceRegister asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IAppDetailInterfaceRegister)) {
                return (IAppDetailInterfaceRegister) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register: {
                    // enforceInterface rejects a parcel whose interface token differs from
                    // DESCRIPTOR. The arguments must then be read in the order the Proxy wrote
                    // them: name, then binder.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The Proxy writes a null binder for a null interface, and asInterface(null)
                    // returns null. So register may receive a null interface.
                    IAppDetailInterface _arg1 = IAppDetailInterface.Stub.asInterface(
                            data.readStrongBinder());
                    this.register(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppDetailInterfaceRegister {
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

            @Override
            public void register(String processName, IAppDetailInterface appDetailInterface)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processName);
                    _data.writeStrongBinder(appDetailInterface != null
                            ? appDetailInterface.asBinder() : null);
                    // Flags 0 make the call synchronous, so this waits for the remote register to
                    // return. readException then rethrows any exception the remote side wrote into
                    // the reply.
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
