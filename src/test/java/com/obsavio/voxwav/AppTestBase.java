package com.obsavio.voxwav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import voxpc.PcServer;

/**
 * Starts the app as its launcher does, against the PC stand-in on 127.0.0.1, and plays the part
 * of the host that Robolectric leaves out (TextToSpeech's onInit).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final int TCP_PORT = 33339, UDP_PORT = 33000, APP_PORT = 33456;

	PcServer pc;
	ActivityController<VoxWav> controller;
	VoxWav app;

	@Before
	public void startPc() throws Exception
	{
		pc = new PcServer("TestPC", TCP_PORT, UDP_PORT).start();
	}

	@After
	public void stopAll() throws Exception
	{
		pc.close();
		if (VoxWav.udpTask != null)
		{
			// The listener is static: end it, so that the next test's activity starts its own.
			VoxWav.udpTask.cancel(true);
			while (VoxWav.udpTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				sendToApp("bye");
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			VoxWav.udpTask = null;
		}
	}

	SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the launcher activity with the settings pointed at this machine. */
	VoxWav startApp() throws Exception
	{
		prefs().edit().putString("udp_ip", "127.0.0.1").putString("tcp_host", "127.0.0.1")
				.putString("udp_port", "" + UDP_PORT).putString("tcp_port", "" + TCP_PORT).commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obsavio.voxwav");
		assertTrue(launch.getComponent().getClassName().equals(VoxWav.class.getName()));
		controller = Robolectric.buildActivity(VoxWav.class, launch).setup();
		app = controller.get();
		app.onInit(TextToSpeech.SUCCESS);
		// Binding a probe to the port would race the listener: look for it at its receive instead.
		waitFor("the UDP listener", () -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
				Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("UdpListenerTask"))
						&& Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("receive"))));
		return app;
	}

	static void sendToApp(String msg) throws Exception
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			byte[] data = msg.getBytes();
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), APP_PORT));
		}
	}

	/** Runs the main looper (and its clock, for layout) until the condition holds; fails after 5 s. */
	static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A line the PC stand-in printed that holds the text; fails after 5 s. */
	String pcGot(String text) throws Exception
	{
		waitFor("the PC to get " + text, () -> pc.lines.stream().anyMatch(l -> l.contains(text)));
		return pc.lines.stream().filter(l -> l.contains(text)).findFirst().get();
	}
}
