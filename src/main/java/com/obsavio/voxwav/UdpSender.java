/*
 * Sends short text datagrams to a target host or to the broadcast address on a set port. All work
 * goes through one static single-thread executor, across every instance. So the address resolution
 * queued in the constructor runs before any hello or message queued after it. sendEvent and
 * sendToVox add fixed prefixes and do nothing when disabled, while sendHello and sendInBackground
 * always queue.
 */
package com.obsavio.voxwav;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpSender
{
	InetAddress targetAddress;
	InetAddress broadcastAddress;
	private boolean enabled = true;
	private int port = 33000;
	/** One thread for the address and every message, so that they go out in order. */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * The broadcast address for "hello" and Wake-on-LAN: the system property voxwav.broadcast,
	 * 255.255.255.255 unless set.
	 */
	static String broadcastHost()
	{
		return System.getProperty("voxwav.broadcast", "255.255.255.255");
	}

	public UdpSender(boolean enabled, int port, String host)
	{
		this.enabled = enabled;
		this.port = port;
		worker.execute(new AddressResolveRunnable(this, host));
	}

	final void sendPacket(String data, InetAddress address)
	{
		DatagramSocket s = null;
		try
		{
			// Each packet uses a new socket, closed in finally; send failures are printed and
			// dropped.
			s = new DatagramSocket();
			byte[] buff = data.getBytes();
			int len = buff.length;
			Log.d("sendUDP", address.toString());
			DatagramPacket msg = new DatagramPacket(buff, len, address, port);
			s.send(msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (s != null) s.close();
		}
	}

	public void sendHello()
	{
		worker.execute(new HelloRunnable(this));
	}

	public void sendEvent(String eventName)
	{
		if (this.enabled)
		{
			// For example, sendEvent("Mic.Off") sends "Event&&AV.Mic.Off".
			this.sendInBackground("Event&&AV." + eventName);
		}
	}

	public void sendToVox(String command)
	{
		if (this.enabled)
		{
			this.sendInBackground("vc.tellvox&&" + command);
		}
	}

	public void sendInBackground(String data)
	{
		worker.execute(new SendMessageRunnable(this, data));
	}
}
