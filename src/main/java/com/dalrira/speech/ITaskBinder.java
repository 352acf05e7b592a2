/*
 * Carries task-control and speech-recognizer requests across Android Binder from a client to the
 * object that implements them. A client wraps the binder it received with Stub.asInterface and
 * calls the interface methods; each Proxy method packs its arguments into a Parcel and sends them
 * with a numeric code, and Stub.onTransact on the receiving side unpacks them in the same order
 * and calls the real implementation. Results and any exceptions travel back in the reply Parcel.
 * The proxy's literal codes 1 to 10 must stay equal to the TRANSACTION_ constants, and the write
 * order in each proxy method must match the read order in its onTransact case.
 */
package com.dalrira.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The five Task methods answer with a boolean, and the other five return nothing. Callbacks
 * registered here are reached through ITaskCallback, from the same package.
 */
public interface ITaskBinder extends IInterface {	
	boolean isTaskRunning(Task task) throws RemoteException;
	boolean pauseTask(Task task) throws RemoteException;
	boolean postTask(Task task) throws RemoteException;
	boolean resumeTask(Task task) throws RemoteException;
	boolean finishTask(Task task) throws RemoteException;
	
	void registerCallback(ITaskCallback cb) throws RemoteException;
	void unregisterCallback(ITaskCallback cb) throws RemoteException;
	
	void loadRecognizerGrammar(int grammar) throws RemoteException; 
	void recognizerStartSpeechListening(int flag) throws RemoteException;
	void recognizerSpeechStop(int flag) throws RemoteException;
		
	/**
	 * The service side extends Stub and fills in the abstract interface methods; the Binder
	 * machinery then delivers incoming calls to onTransact.
	 */
	public static abstract class Stub extends Binder implements ITaskBinder {

		/**
		 * These codes identify the method in a transaction. Proxy sends the same numbers as
		 * literals, so renumbering one side without the other would route calls to the wrong
		 * method.
		 */
		static final int TRANSACTION_isTaskRunning = 1;
		static final int TRANSACTION_pauseTask = 2;
		static final int TRANSACTION_postTask = 3;
		static final int TRANSACTION_resumeTask = 4;
		static final int TRANSACTION_finishTask = 5;
		
		static final int TRANSACTION_registerCallback = 6;
		static final int TRANSACTION_unregisterCallback = 7;
		static final int TRANSACTION_loadRecognizerGrammar = 8;
		static final int TRANSACTION_recognizerStartSpeechListening = 9;
		static final int TRANSACTION_recognizerSpeechStop = 10;

		/**
		 * This name is written as the interface token by the proxy and checked by
		 * enforceInterface, so both sides must agree on it.
		 */
		private static final String DESCRIPTOR = "com.dalrira.speech.ITaskBinder";

		/**
		 * A null binder yields null rather than a proxy.
		 */
		public static ITaskBinder asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// When the binder lives in this process, queryLocalInterface finds the Stub that
			// registered itself in its constructor, so calls go straight to it with no
			// marshalling; otherwise a Proxy is built.
			IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
			if ((localIInterface != null)
					&& ((localIInterface instanceof ITaskBinder)))
				return (ITaskBinder) localIInterface;
			return new Proxy(obj);
		}

		/**
		 * attachInterface is what lets queryLocalInterface in asInterface recognise this object
		 * locally.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Every case for a method code checks the interface token first, reads arguments in the
		 * order the proxy wrote them, calls the implementation, and then writes writeNoException
		 * before any result.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			
			// The int read here is the value the proxy sent as its argument, whatever the local
			// variable is called.
			case TRANSACTION_recognizerSpeechStop: {
				data.enforceInterface(DESCRIPTOR);
				int grammar = data.readInt();
				recognizerSpeechStop(grammar);
				reply.writeNoException();
				return true;
			}
				
			case TRANSACTION_loadRecognizerGrammar: {
				data.enforceInterface(DESCRIPTOR);
				int grammar = data.readInt();
				loadRecognizerGrammar(grammar);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_recognizerStartSpeechListening:{
				data.enforceInterface(DESCRIPTOR);
				int grammar = data.readInt();
				recognizerStartSpeechListening(grammar);
				reply.writeNoException();
				return true;
			}
			
			// The callback arrives as a raw binder and is turned back into an ITaskCallback; a
			// null binder becomes a null callback.
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				registerCallback(com.dalrira.speech.ITaskCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(com.dalrira.speech.ITaskCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			
			// This standard query only answers with the descriptor, so it needs no token check.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			// The five Task cases share one layout: a presence int, then the Task fields when that
			// int is non-zero, so a null Task on the caller's side arrives here as null.
			case TRANSACTION_isTaskRunning: {
				data.enforceInterface(DESCRIPTOR);
				Task t = null;
				if (data.readInt() != 0) {
					t = (Task) Task.CREATOR.createFromParcel(data);
				}
				boolean res = isTaskRunning(t);
				reply.writeNoException();
				// The boolean travels as an int, 1 for true and 0 for false, and the proxy treats
				// any non-zero value as true.
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_pauseTask: {
				data.enforceInterface(DESCRIPTOR);
				Task t = null;
				if (data.readInt() != 0) {
					t = (Task) Task.CREATOR.createFromParcel(data);
				}
				boolean res = pauseTask(t);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_postTask: {
				data.enforceInterface(DESCRIPTOR);
				Task t = null;
				if (data.readInt() != 0) {
					t = (Task) Task.CREATOR.createFromParcel(data);
				}
				boolean res = postTask(t);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_resumeTask: {
				data.enforceInterface(DESCRIPTOR);
				Task t = null;
				if (data.readInt() != 0) {
					t = (Task) Task.CREATOR.createFromParcel(data);
				}
				boolean res = resumeTask(t);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_finishTask: {
				data.enforceInterface(DESCRIPTOR);
				Task t = null;
				if (data.readInt() != 0) {
					t = (Task) Task.CREATOR.createFromParcel(data);
				}
				boolean res = finishTask(t);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			}

			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Holds the remote binder and turns each interface call into one synchronous transaction
		 * on it.
		 */
		private static class Proxy implements ITaskBinder {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			/**
			 * For example, postTask(task) writes the token, 1, and the task's fields, then sends
			 * code 3; if the service returns true, the reply carries no-exception and 1, so the
			 * call returns true.
			 */
			public boolean isTaskRunning(Task t) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res = false;
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					// The leading 1 or 0 tells onTransact whether Task fields follow, which is how
					// a null Task is sent.
					if (t != null) {
						data.writeInt(1);
						t.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flag 0 makes the call wait for the reply, so the result can be read right
					// after it returns.
					this.mRemote.transact(1, data, reply, 0);
					// This rethrows an exception reported by the other side; it must come before
					// readInt because onTransact writes the exception status ahead of the result.
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			public boolean pauseTask(Task t) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res = false;
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					if (t != null) {
						data.writeInt(1);
						t.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			public boolean postTask(Task t) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res = false;
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					if (t != null) {
						data.writeInt(1);
						t.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			public boolean resumeTask(Task t) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res = false;
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					if (t != null) {
						data.writeInt(1);
						t.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			public boolean finishTask(Task t) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res = false;
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					if (t != null) {
						data.writeInt(1);
						t.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(5, data, reply, 0);
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			public void registerCallback(ITaskCallback cb) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					IBinder cbBinder = null;
					try {
						data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
						// A null callback is sent as a null binder, which the stub turns back into
						// null.
						cbBinder = cb != null ? cb.asBinder() : null;
						data.writeStrongBinder(cbBinder);
						this.mRemote.transact(6, data, reply, 0);
						reply.readException();
					} finally {
						reply.recycle();
						data.recycle();
					}
			}

			public void unregisterCallback(ITaskCallback cb) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					IBinder cbBinder = null;
					try {
						data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
						cbBinder = cb != null ? cb.asBinder() : null;
						data.writeStrongBinder(cbBinder);
						this.mRemote.transact(7, data, reply, 0);
						reply.readException();
					} finally {
						reply.recycle();
						data.recycle();
					}
			}
			
			/**
			 * The three recognizer calls each send a single int and read back only the exception
			 * status.
			 */
			public void loadRecognizerGrammar(int grammar) throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					data.writeInt(grammar);
					this.mRemote.transact(8, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			public void recognizerStartSpeechListening(int flag) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					data.writeInt(flag);
					this.mRemote.transact(9, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			public void recognizerSpeechStop(int temp) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.dalrira.speech.ITaskBinder");
					data.writeInt(temp);
					this.mRemote.transact(10, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			/**
			 * Returns the same name as DESCRIPTOR.
			 */
			public String getInterfaceDescriptor() {
				return "com.dalrira.speech.ITaskBinder";
			}
		}
	}
}
