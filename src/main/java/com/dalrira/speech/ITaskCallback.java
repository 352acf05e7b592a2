/*
 * Delivers speech-synthesis progress and recognition results across Binder to a registered
 * listener, using the same Stub and Proxy pattern as ITaskBinder. The side that reports events
 * holds a Proxy obtained through Stub.asInterface and calls its methods; each call is packed into
 * a Parcel with a code from 1 to 7, and Stub.onTransact on the listener's side unpacks it and
 * calls the listener's implementation. Task arguments are sent as a presence int followed by the
 * Task fields, and strings are sent with writeString. The literal codes in Proxy must match the
 * TRANSACTION_ constants.
 */
package com.dalrira.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The five Task callbacks report playback events for a task, and the two String callbacks carry
 * recognizer output.
 */
public interface ITaskCallback extends IInterface {
	void onTtsTaskProgress(Task task, int index) throws RemoteException;
	void onTtsTaskPlayCompleted(Task task, int status) throws RemoteException;
	void onTtsTaskPlayBegin(Task task) throws RemoteException;
	void onTtsTaskInterrupted(Task task) throws RemoteException;
	void onTtsTaskonResumed(Task task) throws RemoteException;
	
	void onRecognizerResult(String result) throws RemoteException;
	void onRecongizerPartialResults(String result) throws RemoteException;

	/**
	 * A listener extends this Stub and passes itself, as a binder, to
	 * ITaskBinder.registerCallback.
	 */
	public static abstract class Stub extends Binder implements ITaskCallback {
		private static final String DESCRIPTOR = "com.dalrira.speech.ITaskCallback";
		/**
		 * Proxy sends these values as literals 1 to 7, so the two sets must change together.
		 */
		static final int TRANSACTION_onTtsTaskProgress = 1;
		static final int TRANSACTION_onTtsTaskPlayCompleted = 2;
		static final int TRANSACTION_onTtsTaskPlayBegin = 3;
		static final int TRANSACTION_onTtsTaskInterrupted = 4;
		static final int TRANSACTION_onTtsTaskonResumed = 5;
		static final int TRANSACTION_onRecognizerResult = 6;
		static final int TRANSACTION_onRecongizerPartialResults = 7;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the object itself when it lives in this process, so callbacks run as direct
		 * calls; otherwise it wraps the binder in a Proxy, and a null binder gives null.
		 */
		public static ITaskCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if ((local != null) && ((local instanceof ITaskCallback)))
				return (ITaskCallback) local;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each method case checks the token, reads arguments in the proxy's write order, calls the
		 * listener, and then writes writeNoException.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				// Only the descriptor is returned, without a token check.
				case INTERFACE_TRANSACTION:{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			
				// A presence int of 0 means the caller passed a null Task, so the listener
				// receives null.
				case TRANSACTION_onTtsTaskProgress: {
					data.enforceInterface(DESCRIPTOR);
					Task task = null;
					if (data.readInt() != 0) {
						task = (Task)Task.CREATOR.createFromParcel(data);
					}
					// The int comes after the Task, matching the proxy, so reading it first would
					// misread the parcel.
					int pos = data.readInt();
					onTtsTaskProgress(task,pos);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_onTtsTaskPlayCompleted: {
					data.enforceInterface(DESCRIPTOR);
					Task task = null;
					if (data.readInt() != 0) {
						task = (Task)Task.CREATOR.createFromParcel(data);
					}
					// The status int is passed on unchanged; its meaning is left to the sender and
					// the listener.
					int status = data.readInt();
					onTtsTaskPlayCompleted(task,status);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_onTtsTaskPlayBegin: {
					data.enforceInterface(DESCRIPTOR);
					Task task = null;
					if (data.readInt() != 0) {
						task = (Task)Task.CREATOR.createFromParcel(data);
					}
					onTtsTaskPlayBegin(task);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_onTtsTaskInterrupted: {
					data.enforceInterface(DESCRIPTOR);
					Task task = null;
					if (data.readInt() != 0) {
						task = (Task)Task.CREATOR.createFromParcel(data);
					}
					onTtsTaskInterrupted(task);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_onTtsTaskonResumed: {
					data.enforceInterface(DESCRIPTOR);
					Task task = null;
					if (data.readInt() != 0) {
						task = (Task)Task.CREATOR.createFromParcel(data);
					}
					onTtsTaskonResumed(task);
					reply.writeNoException();
					return true;
				}
				
				// readString returns null when the sender wrote a null string, so the listener may
				// receive null.
				case TRANSACTION_onRecognizerResult:{
					data.enforceInterface(DESCRIPTOR);
					String result = data.readString();
					onRecognizerResult(result);
					reply.writeNoException();
					return true;
				}
						
				
				case TRANSACTION_onRecongizerPartialResults:{
					data.enforceInterface(DESCRIPTOR);
					String result = data.readString();
					onRecongizerPartialResults(result);
					reply.writeNoException();
					return true;
				}
			}

			// Unknown codes are left to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used by the reporting side to reach a listener that lives in another process.
		 */
		private static class Proxy implements ITaskCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void onTtsTaskProgress(Task task, int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (task != null) {
						data.writeInt(1);
						task.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The index is written after the Task block, the same order onTransact reads
					// it.
					data.writeInt(index);
					// Flag 0 makes the reporting side block until the listener's method has
					// returned or failed.
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTtsTaskPlayCompleted(Task task, int status)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (task != null) {
						data.writeInt(1);
						task.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(status);
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * These three Task-only callbacks send the presence int and optional Task fields, and
			 * nothing else.
			 */
			@Override
			public void onTtsTaskPlayBegin(Task task) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					if(task != null){
						data.writeInt(1);
						task.writeToParcel(data, 0);
					}else{
						data.writeInt(0);
					}
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}				
			}

			@Override
			public void onTtsTaskInterrupted(Task task) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					if(task != null){
						data.writeInt(1);
						task.writeToParcel(data, 0);
					}else{
						data.writeInt(0);
					}
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTtsTaskonResumed(Task task) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					if(task != null){
						data.writeInt(1);
						task.writeToParcel(data,0);
					}else{
						data.writeInt(0);
					}
					this.mRemote.transact(5, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * The two result callbacks send one string each; a listener-side exception comes back
			 * through readException, and the parcels are recycled in finally either way.
			 */
			public void onRecognizerResult(String result) throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(result);
					this.mRemote.transact(6, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
			
			public void onRecongizerPartialResults(String result) throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(result);
					this.mRemote.transact(7, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
			
			/**
			 * Returns the same descriptor the stub enforces.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}	
}
