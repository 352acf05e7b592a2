/*
 * Gives an app a single client for a speech service in another package. It binds to that service,
 * sends speak tasks and recognizer commands over the ITaskBinder interface, and passes the
 * service's callbacks on to registered listeners. Task calls made before the binding completes are
 * stored as WaitTask entries in mWaitTaskList. onServiceConnected registers mCallback and then
 * replays those entries in order. Readiness needs both mInited and mService: init sets the first,
 * the connection sets the second, and unInit or a disconnect clears both.
 */
package com.dalrira.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeechTaskManager {
	private static String TAG = "SpeechTaskManager";
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SpeechTaskManager sSpeechTaskManager = null;
	private ITaskBinder mService = null;
    private Context mContext = null;
    private List<TaskListener> mTaskListeners = null;
    private List<RecognizerListener> mRecognizerListeners = null;
    /**
     * Holds task calls made while not ready, in arrival order. Access is guarded by locking on the
     * list itself, and the list is emptied after each successful replay.
     */
    private ArrayList<WaitTask> mWaitTaskList = null;
    /**
     * Set once a bind or start request has gone out, not when the service is connected, so isReady
     * also checks mService.
     */
    private boolean mInited = false;
    /**
     * stream type
     */
    public static final int STREAMTYPE_DEFAULT = -1;
    public static final int STREAMTYPE_CALL = 0;
    public static final int STREAMTYPE_SYSTEM = 1;
    public static final int STREAMTYPE_RING = 2;
    public static final int STREAMTYPE_MUSIC = 3;
    public static final int STREAMTYPE_ALARM = 4;
    public static final int STREAMTYPE_NOTIFICATION = 5;
    /**
     * task priority low 
     */
    public static final int PRIORITY_LOW_0 = 1000;
    public static final int PRIORITY_LOW_1 = 1001;
    public static final int PRIORITY_LOW_2 = 1002;
    /**
     * task priority middle 
     */
    public static final int PRIORITY_MID_0 = 2000;
    public static final int PRIORITY_MID_1 = 2001;
    public static final int PRIORITY_MID_2 = 2002;
	/**
	 * task priority high 
	 */
    public static final int PRIORITY_HIGH_0 = 3000;
    public static final int PRIORITY_HIGH_1 = 3001;
    public static final int PRIORITY_HIGH_2 = 3002;
    /**
     * recognizer grammar ids
     */
    public static final int RECOGNIZER_GRAMMAR_ID_INCALL = 1;
    public static final int RECOGNIZER_GRAMMAR_ID_MMS = 2;
    public static final int RECOGNIZER_GRAMMAR_ID_WEIXIN = 3;
    
	private SpeechTaskManager(Context context){
		mContext = context;
		mTaskListeners = new ArrayList<TaskListener>();
		mRecognizerListeners = new ArrayList<RecognizerListener>();
		mWaitTaskList = new ArrayList<WaitTask>();
	}
	
	private void printf(String msg){
        Log.d(TAG, "###################------ "+msg+"------");
    }
	
	/**
	 * Only the context from the first call is kept; later calls return the same instance and
	 * ignore their argument. The class lock ensures that concurrent first calls create a single
	 * instance.
	 */
	public static SpeechTaskManager getInstance(Context context){
		synchronized(SpeechTaskManager.class){
			if(sSpeechTaskManager == null){
				sSpeechTaskManager = new SpeechTaskManager(context);
			}
		}
		
		return sSpeechTaskManager;
	}
	
    /**
     * Binding is asynchronous, so true only means the request went out; mService stays null until
     * onServiceConnected runs. If bindService returns false, the service is started instead. init
     * fails only when startService also returns null or either call throws. While mInited holds,
     * repeat calls return true at once.
     */
    public boolean init(){
    	if (mInited) return true;

        printf("send intent to start");
        Intent intent = new Intent();
        // Tells the service which client package is connecting.
        intent.putExtra("client", mContext.getPackageName());
        intent.setPackage("com.dalrira.speech");
        intent.setAction("com.dalrira.speech.taskManagerService");
        
        try{
    	    boolean result = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    	    printf("bindService result: "+ result);
    	    if(!result)
    	    {
    	    	ComponentName componentName = mContext.startService(intent);
                if (componentName == null) {
                    return false;
                }
    	    }
        }catch(Exception ex){
        	ex.printStackTrace();
        	return false;
        }

    	mInited = true;
    	
    	return true;
    }
    
    /**
     * unbindService throws when the connection is not bound. That exception is only logged, and
     * the two resets after the call are then skipped. The method returns true in every case.
     */
    public boolean unInit(){
        printf("send intent to stop");
        try{
    	    mContext.unbindService(mConnection);
    	    mInited = false;
    	    mService = null;
        }catch(Exception ex){
        	Log.e(TAG, ex.toString());
        }
        
        return true;
    }
    
    /**
     * Both checks are needed: mInited is true as soon as init returns, but mService is set only
     * when the connection arrives.
     */
    private boolean isReady(){
    	return mInited && mService != null;
    }

    /**
     * While not ready, the task is queued and true is returned without reaching the service. The
     * task is sent later when onServiceConnected replays the queue. Once ready, the result is the
     * service's answer, or false if the remote call throws.
     */
    public boolean postSpeakTask(Task task){
    	if(!isReady()){
    		synchronized(mWaitTaskList){
	    		mWaitTaskList.add(new WaitTask(task, WaitTask.POST));
	    		if(!mInited){
	    			init();
	    		}
	    	
				return true;
    		}
    	}
    	
    	try{
            return mService.postTask(task);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Unlike postSpeakTask, this tries init first and then queues the task if still not ready. The
     * queued path returns the result of List.add, which is true. In this code it is reached only
     * from the replay in onServiceConnected.
     */
    private boolean pauseSpeakTask(Task task){
    	if(!mInited){
    		init();
    	}
    	
    	if(!isReady()){
    		synchronized(mWaitTaskList){
    		    return mWaitTaskList.add(new WaitTask(task, WaitTask.PAUSE));
    		}
    	}
    	
    	try{
            return mService.pauseTask(task);
    	}catch(Exception ex){
    		printf(ex.toString());
    		return false;
    	}
    }
    
    private boolean resumeSpeakTask(Task task){
    	if(!mInited){
    		init();
    	}
    	
    	if(!isReady()){
    		synchronized(mWaitTaskList){
    		    return mWaitTaskList.add(new WaitTask(task, WaitTask.RESUME));
    		}
    	}
    	
    	try{
            return mService.resumeTask(task);
    	}catch(Exception ex){
    		printf(ex.toString());
    		return false;
    	}
    }
    
    
    /**
     * Follows the same pattern as the pause path: it requests binding first, queues a FINISH entry
     * while the service is unbound, and otherwise forwards to the service.
     */
    public boolean finishSpeakTask(Task task){
    	if(!mInited){
    		init();
    	}
    	
    	if(!isReady()){
    		synchronized(mWaitTaskList){
    		    return mWaitTaskList.add(new WaitTask(task, WaitTask.FINISH));
    		}
    	}
    	
    	try{
            return mService.finishTask(task);
    	}catch(Exception ex){
    		printf(ex.toString());
    		return false;
    	}
    }
    
    /**
     * Does nothing while unbound, so a grammar requested before the connection is not queued. Ids
     * such as the RECOGNIZER_GRAMMAR_ID constants are passed through unchanged.
     */
    public void loadRecognizerGrammar(int grammarId){
    	try{
    		if(mService != null){
                mService.loadRecognizerGrammar(grammarId);
    		}
    	}catch(RemoteException e){
    		e.printStackTrace();
    	}
    }
    
    public void recognizerSpeechStart(){
    	try{
    		// Identifies this client to the service by its process id. While unbound, mService is
    		// null and the resulting exception is only logged.
    		mService.recognizerStartSpeechListening(Process.myPid());
    	}catch(Exception ex){
    		printf(ex.toString());
    	}
    }
    
    public void recognizerSpeechStop(){
    	try{
    		mService.recognizerSpeechStop(Process.myPid());
    	}catch(Exception ex){
    		printf(ex.toString());
    	}
    }
    
    /**
     * The {@link android.content.ServiceConnection} object to use to communicate with the
     * service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            printf(className + "onServiceConnected");
            // From this point isReady can return true, so calls go straight to the service.
            mService = ITaskBinder.Stub.asInterface(service);
            
            try{
            	// Registered before the replay so that callbacks for the replayed tasks reach the
            	// listeners.
            	mService.registerCallback(mCallback);
            	
            	// replay the requests queued while the service was not bound
            	synchronized(mWaitTaskList){
            		// Each entry re-enters its original method; with mService set and mInited
            		// true, the call goes directly to the service. The lock is re-entrant, so the
            		// methods' own locking on this list does not block here.
            		for(WaitTask waitTask: mWaitTaskList){
            			int type = waitTask.getType();
            			Task task = waitTask.getTask();
            			
		            	switch(type){
		            	case WaitTask.POST:
		            		postSpeakTask(task);
		            		break;
		            	case WaitTask.PAUSE:
		            		pauseSpeakTask(task);
		            		break;
		            	case WaitTask.RESUME:
		            		resumeSpeakTask(task);
		            		break;
		            	case WaitTask.FINISH:
		            		finishSpeakTask(task);
		            		break;
		            	}
            		}
            	    // Cleared only after the loop. A RemoteException from registerCallback skips
            	    // both the replay and the clearing, leaving the queue for the next connection.
            	    mWaitTaskList.clear();
            	}
            }catch(RemoteException ex){
            	printf(ex.toString());
            }

        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            printf(className + "onServiceDisconnected");
            // Resetting mInited makes the next task call run init again and rebind.
            mService = null;
            mInited = false;
        }
    };

    /**
     * Receives events from the service and passes each one to every registered listener in
     * registration order.
     */
    private final ITaskCallback mCallback = new ITaskCallback.Stub() {

		@Override
		public void onTtsTaskProgress(Task task, int percent) throws RemoteException {
			for(TaskListener l: mTaskListeners){
				l.onTaskProgress(task, percent);
			}
		}

		@Override
		public void onTtsTaskPlayCompleted(Task task, int error) throws RemoteException {
			for(TaskListener l: mTaskListeners){
				l.onTaskFinished(task, error);
			}
		}

		@Override
		public void onTtsTaskPlayBegin(Task task) throws RemoteException {
			for(TaskListener l: mTaskListeners){
				l.onTaskStarted(task);
			}
		}

		@Override
		public void onTtsTaskInterrupted(Task task) throws RemoteException {
			// An interruption reported by the service reaches listeners as a pause.
			for(TaskListener l: mTaskListeners){
				l.onTaskPaused(task);
			}
		}

		@Override
		public void onTtsTaskonResumed(Task task) throws RemoteException {
			for(TaskListener l: mTaskListeners){
				l.onTaskResumed(task);
			}
		}

		@Override
		public void onRecognizerResult(String result) throws RemoteException {
			// Final results go to both kinds of listener; partial results go only to
			// RecognizerListener.
			for(TaskListener l: mTaskListeners){
				l.onRecognizerResult(result);
			}
			if(mRecognizerListeners.size() > 0){
				for(RecognizerListener l: mRecognizerListeners){
					l.onRecognizerResult(result);
				}
			}
		}

		@Override
		public void onRecongizerPartialResults(String result) throws RemoteException {
			if(mRecognizerListeners.size() > 0){
				for(RecognizerListener l: mRecognizerListeners){
					l.onRecongizerPartialResults(result);
				}
			}
		}

    };
    
    /**
     * Duplicates are not checked, so a listener registered twice receives each event twice; remove
     * drops one occurrence.
     */
    public void registerTaskListener(TaskListener listener){
    	mTaskListeners.add(listener);
    }
    
    public void unRegisterTaskListener(TaskListener listener){
    	mTaskListeners.remove(listener);
    }
    
    public void registerRecognizerListener(RecognizerListener recognizerListener){
    	mRecognizerListeners.add(recognizerListener);
    }
    
    public void unRegisterRecognizerListener(RecognizerListener recognizerListener){
    	mRecognizerListeners.remove(recognizerListener);
    }
    
	public interface TaskListener{
		public void onTaskStarted(Task task);
		public void onTaskProgress(Task task, int percent);
		public void onTaskFinished(Task task, int error);
		public void onTaskPaused(Task task);
		public void onTaskResumed(Task task);
		public void onRecognizerResult(String result);
	}
	
    public interface RecognizerListener{
		public void onRecognizerResult(String result);
		public void onRecongizerPartialResults(String result);
	}
    
    /**
     * Records a task call made while the service is unbound: the task plus the operation to
     * replay.
     */
    private class WaitTask{
        public final static int POST = 0;
        public final static int PAUSE = 1;
        public final static int RESUME = 2;
        public final static int FINISH = 3;

    	private Task mTask = null;
    	private int mType = -1;
    	
    	WaitTask(Task task, int type){
    		mTask = task;
    		mType = type;
    	}
    	
    	public Task getTask(){
    		return mTask;
    	}
    	
    	public int getType(){
    		return mType;
    	}
    }
    
	
}
