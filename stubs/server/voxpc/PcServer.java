/*
 * Stand-in for the PC voice-command server that VoxWav talks to (a host program that can't be had
 * here). It does no recognition: it only answers with figures computed from what it got, on
 * 127.0.0.1 only.
 * - TCP on tcp_port: reads the preamble ("RATE" + the sample rate, 4 bytes little-endian), then
 *   the 16-bit PCM, counting audio bytes and "SILENCE" markers; prints a line per connection and
 *   sends it to the app as va.osd&&<figures> (UDP, the connecting address, port 33456).
 * - UDP on udp_port: prints every message; answers "hello" with
 *   va.hello&&<its address>&&<that interface's MAC, empty on loopback>&&<its name>.
 * Run: java stubs/server/voxpc/PcServer.java [name [tcp_port [udp_port]]]
 */
package voxpc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcServer
{
	static final int APP_PORT = 33456;
	static final byte[] SILENCE = "SILENCE".getBytes();

	/** Every line printed, for whoever runs the stand-in in-process. */
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	private final String name;
	private final InetAddress address;
	private final ServerSocket tcp;
	private final DatagramSocket udp;

	public PcServer(String name, int tcpPort, int udpPort) throws IOException
	{
		this.name = name;
		this.address = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(address, tcpPort));
		udp = new DatagramSocket(new InetSocketAddress(address, udpPort));
	}

	public PcServer start()
	{
		thread(this::acceptLoop);
		thread(this::udpLoop);
		return this;
	}

	public void close()
	{
		try
		{
			tcp.close();
		}
		catch (IOException ignored)
		{
		}
		udp.close();
	}

	private static void thread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void print(String line)
	{
		System.out.println("[pc] " + line);
		lines.add(line);
	}

	private void acceptLoop()
	{
		while (!tcp.isClosed())
		{
			try
			{
				Socket s = tcp.accept();
				thread(() -> readAudio(s));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void readAudio(Socket s)
	{
		String figures;
		try (Socket socket = s; InputStream in = new DataInputStream(socket.getInputStream()))
		{
			byte[] preamble = in.readNBytes(8);
			if (preamble.length < 8 || !new String(preamble, 0, 4).equals("RATE"))
			{
				figures = "bad preamble";
			}
			else
			{
				int rate = (preamble[4] & 0xFF) | (preamble[5] & 0xFF) << 8 | (preamble[6] & 0xFF) << 16 | (preamble[7] & 0xFF) << 24;
				long total = 0;
				int markers = 0, matched = 0;
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; total += n)
				{
					for (int i = 0; i < n; i++)
					{
						matched = buf[i] == SILENCE[matched] ? matched + 1 : (buf[i] == SILENCE[0] ? 1 : 0);
						if (matched == SILENCE.length)
						{
							markers++;
							matched = 0;
						}
					}
				}
				figures = "rate " + rate + ", audio " + (total - markers * SILENCE.length) + " bytes, silence " + markers;
			}
		}
		catch (IOException e)
		{
			figures = "read error " + e.getMessage();
		}
		print("TCP " + s.getInetAddress().getHostAddress() + ": " + figures);
		send("va.osd&&" + figures, s.getInetAddress());
	}

	private void udpLoop()
	{
		byte[] buf = new byte[1024];
		while (!udp.isClosed())
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try
			{
				udp.receive(p);
			}
			catch (IOException e)
			{
				return;
			}
			String msg = new String(p.getData(), 0, p.getLength());
			print("UDP " + p.getAddress().getHostAddress() + ": " + msg);
			if (msg.equals("hello"))
			{
				send("va.hello&&" + address.getHostAddress() + "&&" + mac() + "&&" + name, p.getAddress());
			}
		}
	}

	private String mac()
	{
		try
		{
			NetworkInterface nic = NetworkInterface.getByInetAddress(address);
			byte[] hw = nic == null ? null : nic.getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; hw != null && i < hw.length; i++)
			{
				sb.append(i > 0 ? "-" : "").append(String.format("%02X", hw[i]));
			}
			return sb.toString();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private void send(String msg, InetAddress to)
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			byte[] data = msg.getBytes();
			s.send(new DatagramPacket(data, data.length, to, APP_PORT));
		}
		catch (IOException e)
		{
			print("send error " + e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception
	{
		String name = args.length > 0 ? args[0] : "VoxPC";
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 33339;
		int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 33000;
		new PcServer(name, tcpPort, udpPort).start();
		System.out.println("[pc] " + name + " listening on 127.0.0.1, TCP " + tcpPort + ", UDP " + udpPort);
		Thread.currentThread().join();
	}
}
