/*
 * Resolves the broadcast and target addresses of a UdpSender on its worker thread, so that sends
 * queued after it see the addresses filled in.
 */
package com.obsavio.voxwav;

import android.util.Log;

import java.net.InetAddress;

class AddressResolveRunnable implements Runnable
{
	final UdpSender sender;
	private final String host;

	AddressResolveRunnable(UdpSender sender, String host)
	{
		this.sender = sender;
		this.host = host;
	}

	@Override
	public void run()
	{
		try
		{
			sender.broadcastAddress = InetAddress.getByName(UdpSender.broadcastHost());
			sender.targetAddress = InetAddress.getByName(UdpSender.broadcastHost());
			Log.i("udpsend", "IP set to: " + sender.targetAddress);
			// This replaces the broadcast default, so if resolving the host throws, targetAddress
			// stays the broadcast address.
			sender.targetAddress = InetAddress.getByName(host);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.i("udpsend", "IP Finalized: " + sender.targetAddress);
	}
}
