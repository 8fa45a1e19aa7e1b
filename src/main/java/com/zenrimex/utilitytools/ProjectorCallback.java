package com.zenrimex.utilitytools;

import android.content.Context;

import app.blackboard.HeartbeatTask;

/**
 * Links HeartbeatTask to the service. A lost connection ends the session, and shouldStop follows
 * the stopping flag that onDestroy sets.
 */
public final class ProjectorCallback implements HeartbeatTask.HeartbeatListener {
	final VideoProjectorService service;
	
	ProjectorCallback(VideoProjectorService service){
		this.service = service;
	}
	
	@Override
	public void onConnectionLost()
	{
		VideoProjectorService.finishSession(service);
	}
	
	@Override
	public boolean isConnected()
	{
		return VideoProjectorService.isStopping(service);
	}
	
	@Override
	public Context getContext()
	{
		return service;
	}
}
