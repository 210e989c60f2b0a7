package com.jalvoro.javaclient;

/**
 * Runnable whose run calls disconnect on the given DisconnectHandler.
 */
class DisconnectTask implements Runnable
{
	DisconnectTask(DisconnectHandler owner)
	{
		this.owner = owner;		
	}
	
	public void run()
	{
		owner.disconnect();	
	}

	final DisconnectHandler owner;
}
