/*
 * Queued on UdpSender's single worker thread to send one text message to targetAddress; any
 * exception is printed and dropped.
 */
package com.obsavio.voxwav;

class SendMessageRunnable implements Runnable
{
	final UdpSender sender;
	private final String message;

	SendMessageRunnable(UdpSender sender, String message)
	{
		this.sender = sender;
		this.message = message;
	}

	@Override
	public void run()
	{
		try
		{
			sender.sendPacket(message, sender.targetAddress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
