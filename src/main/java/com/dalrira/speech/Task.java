/*
 * Carries one speech task between the client and the speech service as a Parcelable. writeToParcel
 * and readFromParcel use the same field order, and CREATOR rebuilds tasks on the receiving side
 * through the parcel constructor, which keeps the sender's id. New tasks come only from
 * CreateTask, which numbers them from a counter local to this process.
 */
package com.dalrira.speech;

import android.os.Parcel;
import android.os.Parcelable;

public class Task implements Parcelable{
	/**
	 * Shared by every task created in this process and starts at zero in each process. Ids are
	 * therefore distinct only together with pid and package name, which is what equals compares.
	 */
	static int nextTaskId = 0;
	private int id = 0;
	private int priority;
	private int state;
	private String packageName;
	private int pid;
	private String text;
	/**
	 * A new task runs once unless this value is changed.
	 */
	private int repeatRunTimes =1;
	private int alreadyRunTimes = 0;
	private long repeatInterval = 0;
	private int streamType;
    
	public static Task CreateTask(){
		return new Task();
	}
	
    private Task(){
    	// The first task gets id 0, the next 1, and so on.
    	setId(nextTaskId++);
    	setRepeatInterval(0);
    }
	
	/**
	 * Used by CREATOR. It does not touch nextTaskId, so a received task keeps the id it was sent
	 * with.
	 */
	private Task(Parcel parcel) {
		readFromParcel(parcel);
    }
	
	public int getId(){
		return id;
	}
	
	public int getPriority(){
		return priority;
	}
	
	public int getState(){
		return state;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public int getPid(){
		return pid;
	}
	
	public String getText(){
		return text;
	}
	
	public int getRepeatRunTimes(){
		return repeatRunTimes;
	}
	
	public int getAlreadyRunTimes(){
		return alreadyRunTimes;
	}
	
	public long getRepeatInterval(){
		return repeatInterval;
	}
	
	public int getStreamType(){
		return streamType;
	}
	
	private void setId(int id){
		this.id = id;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	
	public void setState(int state){
		this.state = state;
	}
	
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public void setPid(int pid){
		this.pid = pid;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setRepeatRunTimes(int times){
		this.repeatRunTimes = times;
	}
	
	public void setAlreadyRunTimes(int times){
		this.alreadyRunTimes = times;
	}
	
	public void setRepeatInterval(long milliSeconds){
		this.repeatInterval = milliSeconds;
	}
	
	public void setStreamType(int streamType){
		this.streamType = streamType;
	}
	
	public String toString(){
		return "id:"+id+" priority:"+priority+" state:"+state+" package_name:"+packageName+" pid:"+pid+" text:"+text+" repeatRunTimes:"+repeatRunTimes+" alreadyRunTimes:"+alreadyRunTimes+" repeatInterval:"+repeatInterval+" streamType:"+streamType;
	}
	
	/**
	 * Treats two tasks as the same only when id, pid and package name all match, because ids alone
	 * repeat across processes.
	 */
	public boolean equals(Task task){
		return this.id == task.getId() && this.pid == task.getPid() && this.packageName.equals(task.getPackageName());
	}
	
	@Override
	public int describeContents() {
		// Zero because a task holds no file descriptors.
		return 0;
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them; one mismatch shifts every
	 * later field.
	 */
	public void readFromParcel(Parcel parcel) {
		id = parcel.readInt();
		priority = parcel.readInt();
		state = parcel.readInt();
	    packageName = parcel.readString();
	    pid = parcel.readInt();
	    text = parcel.readString();
	    repeatRunTimes = parcel.readInt();
	    alreadyRunTimes = parcel.readInt();
	    repeatInterval = parcel.readLong();
	    streamType = parcel.readInt();
	}
    
	
	/**
     * Save the task to a parcel.
     */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(id);
    	dest.writeInt(priority);
    	dest.writeInt(state);
        dest.writeString(packageName);
        dest.writeInt(pid);
        dest.writeString(text);
        dest.writeInt(repeatRunTimes);
        dest.writeInt(alreadyRunTimes);
        dest.writeLong(repeatInterval);
        dest.writeInt(streamType);
    }
    
	public static final Parcelable.Creator<Task> CREATOR = new Creator<Task>() {
	    
		@Override
		public Task createFromParcel(Parcel source) {
			return new Task(source);
		}

		@Override
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};
}
