/*
 * Sends one "hello" datagram to the broadcast address, queued on UdpSender's worker thread.
 */
package com.obsavio.voxwav;

class HelloRunnable implements Runnable
{
	final UdpSender sender;

	HelloRunnable(UdpSender sender)
	{
		this.sender = sender;
	}

	@Override
	public void run()
	{
		try
		{
			sender.sendPacket("hello", sender.broadcastAddress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
