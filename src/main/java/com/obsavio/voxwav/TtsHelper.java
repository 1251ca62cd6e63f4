package com.obsavio.voxwav;

import android.speech.tts.TextToSpeech;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Speech through the activity's TextToSpeech, and the Wake-on-LAN packet.
 */
class TtsHelper
{
	static TextToSpeech tts;

	static void speak(String text)
	{
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Sends the magic packet, 6 bytes of 0xFF and then the MAC 16 times, to the broadcast address
	 * on port 9. The MAC is written as AA-BB-CC-DD-EE-FF or AA:BB:CC:DD:EE:FF.
	 */
	static void sendWakeOnLan(String mac) throws Exception
	{
		String[] hex = mac.trim().split("[:-]");
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++)
		{
			packet[i] = (byte) 0xFF;
		}
		for (int i = 6; i < packet.length; i++)
		{
			packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
		}
		DatagramSocket socket = new DatagramSocket();
		try
		{
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(UdpSender.broadcastHost()), 9));
		}
		finally
		{
			socket.close();
		}
	}
}
