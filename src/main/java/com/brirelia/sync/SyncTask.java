/*
 * Base class for sync steps: holds the current status message, a cancel flag and a download flag,
 * and posts progress and text notices to an Android Handler. Subclasses override execute, poll
 * isCancelled inside their loops and report through these helpers.
 */
package com.brirelia.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SyncTask {
	private boolean mCancel;
	private String mMessage;
	private boolean mDownload;
	
	public SyncTask(String message){
		mMessage = message;
		mCancel = false;
		mDownload = true;
	}
	
	public void cancel(){
		mCancel = true;
	}
	
	public boolean isCancelled(){
		return (mCancel);
	}
	
	public String getMessage(){
		return (mMessage);
	}
	
	public void setMessage(Handler h, String message){
		mMessage = message;
		sendLog(h, message);
	}
	
	public void setErrorMessage(Handler h, String message){
		mMessage = message;
		sendError(h, message);
	}
	
	public void setDownload(boolean download){
		mDownload = download;
	}
	
	public boolean canDownlad(){
		return (mDownload);
	}
	
	//Sync task progress
	public void sendProgress(Handler h, int number, int progress){
		Message m = Message.obtain();
		m.what = number;
		m.arg1 = progress;
		
		h.sendMessage(m);
	}
	
	public void sendMessage(Handler h, String message){
		Message m = Message.obtain();
		// what codes 2, 3 and 4 mark plain messages, logs and errors, each with its text under the
		// Bundle key Message.
		m.what = 2;
		
		Bundle b = new Bundle();
		b.putString("Message", message);
		
		m.setData(b);
		
		h.sendMessage(m);		
	}
	
	public void sendLog(Handler h, String message){
		Message m = Message.obtain();
		m.what = 3;
		
		Bundle b = new Bundle();
		b.putString("Message", message);
		
		m.setData(b);
		
		h.sendMessage(m);
		
		// Log and error sends pause 100 ms; an interrupted sleep is ignored.
		sleep();
	}
	
	public void sendError(Handler h, String message){
		Message m = Message.obtain();
		m.what = 4;
		
		Bundle b = new Bundle();
		b.putString("Message", message);
		
		m.setData(b);
		
		h.sendMessage(m);
		
		sleep();
	}
	
	public void sleep(){
		try{
			Thread.sleep(100);
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Default does nothing and reports success.
	 */
	public boolean execute(Handler h){
		return true;
	}
}
