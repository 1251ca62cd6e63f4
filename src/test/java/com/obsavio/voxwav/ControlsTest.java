package com.obsavio.voxwav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

/** Menus, hosts, settings and the other controls. */
public class ControlsTest extends AppTestBase
{
	/**
	 * Builds a menu the way the framework would, calling create and then prepare, and returns the
	 * submenu under its second item, which holds the known hosts.
	 */
	SubMenu knownHosts()
	{
		Menu menu = new com.android.internal.view.menu.MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		return menu.getItem(1).getSubMenu();
	}

	@Test
	public void findHostsPicksTheAnsweringPc() throws Exception
	{
		startApp();
		// Removing the host after start means the later check of tcp_host can pass only if picking
		// from the list writes it again.
		prefs().edit().remove("tcp_host").commit();
		shadowOf(app).clickMenuItem(R.id.menu_ping);
		pcGot("UDP 127.0.0.1: hello");
		waitFor("the answer", () -> app.hostList.contains("127.0.0.1"));
		Thread.sleep(1500);
		waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("127.0.0.1", picker.getListView().getAdapter().getItem(0).toString());
		shadowOf(picker).clickOnItem(0);
		assertEquals("127.0.0.1", prefs().getString("tcp_host", ""));
		assertEquals("VW Pro (127.0.0.1:33339)", app.getTitle().toString());
		// The options menu is prepared again, now with the new host.
		waitFor("the refreshed hosts menu", () -> ShadowLog.getLogsForTag("VWPro").stream().anyMatch(l -> l.msg.equals("host menu: TestPC")));
	}

	@Test
	public void knownHostsSetTheHostAndWakeIt() throws Exception
	{
		// Five lines with CRLF and LF breaks, one of them empty and one only spaces; just the
		// three holding '=' become menu items, in text order: plain, ported, wol.
		prefs().edit().putString("hosts_txt", "plain=localhost\r\n\r\nported=127.0.0.1:33400\n  \nwol=127.0.0.1:33401:0A-1B-2C-3D-4E-5F").commit();
		startApp();
		SubMenu hosts = knownHosts();
		assertEquals(3, hosts.size());
		assertEquals("ported", hosts.getItem(1).getTitle());
		// Choosing an entry with a port saves that port, 33400, as a string.
		app.onOptionsItemSelected(hosts.getItem(1));
		assertEquals("33400", prefs().getString("tcp_port", ""));
		app.onOptionsItemSelected(hosts.getItem(0));
		assertEquals(33339, app.tcpPort);
		waitFor("the host's address", () -> app.tcpHost.equals("127.0.0.1"));

		try (DatagramSocket wol = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9)))
		{
			wol.setSoTimeout(5000);
			app.onOptionsItemSelected(hosts.getItem(2));
			assertEquals("VW Pro (127.0.0.1:33401)", app.getTitle().toString());
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			wol.receive(packet);
			// The magic packet is 6 bytes of 0xFF and then the MAC 16 times, 6 + 96 = 102 bytes;
			// because the MAC starts at index 6, i % 6 picks its byte, so index 6 gets 0x0A and
			// index 11 gets 0x5F.
			byte[] expected = new byte[102];
			byte[] mac = { 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F };
			Arrays.fill(expected, 0, 6, (byte) 0xFF);
			for (int i = 6; i < 102; i++) expected[i] = mac[i % 6];
			assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOf(packet.getData(), packet.getLength())));
		}
	}

	@Test
	public void settingsShowEveryPreferenceAndApplyOnResume() throws Exception
	{
		startApp();
		shadowOf(app).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(app).getNextStartedActivity();
		MyEditPrefsActivity settings = Robolectric.buildActivity(MyEditPrefsActivity.class, intent).setup().get();
		// The screen shows 19 preferences, and udp_port holds the 33000 that startApp wrote.
		assertEquals(19, settings.getPreferenceScreen().getPreferenceCount());
		EditTextPreference udpPort = (EditTextPreference) settings.findPreference("udp_port");
		assertEquals("33000", udpPort.getText());
		// The new port is bound before it is set, so the packet sent on resume cannot arrive
		// before the socket exists; the pause and resume apply the new port, and the resume event
		// lands on 33001.
		try (DatagramSocket pc2 = new DatagramSocket(new InetSocketAddress("127.0.0.1", 33001)))
		{
			pc2.setSoTimeout(5000);
			udpPort.setText("33001");
			controller.pause().resume();
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			pc2.receive(packet);
			assertEquals("Event&&AV.Resuming", new String(packet.getData(), 0, packet.getLength()));
		}
	}

	@Test
	public void ttsToggleSpeaksWhenTurnedOn() throws Exception
	{
		startApp();
		// The first click turns speech on, saves useTTS and announces it; the second turns it off
		// and saves false.
		app.ttsToggle.performClick();
		waitFor("speech", () -> "T T S Enabled".equals(shadowOf(app.tts).getLastSpokenText()));
		assertTrue(prefs().getBoolean("useTTS", false));
		app.ttsToggle.performClick();
		assertFalse(prefs().getBoolean("useTTS", true));
	}

	@Test
	public void runInBackgroundKeepsWakeLockAndSensorOnPause() throws Exception
	{
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Wake lock and tilt are switched on before launch so that a lock and an accelerometer
		// listener exist to be checked.
		prefs().edit().putBoolean("use_wakeLock", true).putBoolean("useTilt", true).commit();
		startApp();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		WifiManager.WifiLock wifi = app.wifiLock;
		// With run-in-background on, pausing keeps the wake lock held and the activity registered
		// as sensor listener.
		app.backgroundToggle.performClick();
		assertTrue(prefs().getBoolean("runInBkg", false));
		controller.pause();
		assertTrue(lock.isHeld());
		assertTrue(shadowOf(sensors).hasListener(app));

		controller.resume();
		// Turned off, a pause releases the first lock and any newer one, and unregisters the
		// sensor listener.
		app.backgroundToggle.performClick();
		controller.pause();
		assertFalse(lock.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(sensors).hasListener(app));

		controller.resume();
		// Background is on again here, so the releases checked next come from stop or destroy
		// rather than from pausing.
		app.backgroundToggle.performClick();
		controller.pause().stop().destroy();
		assertFalse(wifi.isHeld());
		assertFalse(shadowOf(sensors).hasListener(app));
	}

	@Test
	public void volumeKeysSendEventsWhenOverridden() throws Exception
	{
		startApp();
		// Before the override the key is not consumed and nothing is sent; once override_vol_keys
		// is set, up and down are consumed and each sends its event, so the PC prints Vol.Up
		// exactly once.
		assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		prefs().edit().putBoolean("override_vol_keys", true).commit();
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		pcGot("Event&&AV.Vol.Up");
		pcGot("Event&&AV.Vol.Down");
		assertEquals(1, pc.lines.stream().filter(l -> l.contains("Vol.Up")).count());
	}

	/**
	 * A quick horizontal swipe at y 400: down, a move to the midpoint, then up, 10 ms apart.
	 */
	void fling(float fromX, float toX)
	{
		long t = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void flingHidesAndShowsTheButtonsAndActionBar() throws Exception
	{
		startApp();
		View buttons = app.findViewById(R.id.myThreeButtons);
		// A leftward fling from 350 to 50 hides the buttons and the action bar at once; a
		// rightward one shows the buttons at once, while the action bar's return is polled.
		fling(350, 50);
		assertEquals(View.GONE, buttons.getVisibility());
		assertFalse(app.getActionBar().isShowing());
		fling(50, 350);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		waitFor("the action bar", () -> app.getActionBar().isShowing());
	}

	@Test
	public void exitFinishesAndEndsTheProcess() throws Exception
	{
		startApp();
		// Exit both finishes the activity and kills the app's own process, which Robolectric
		// records.
		shadowOf(app).clickMenuItem(R.id.menu_exit);
		assertTrue(app.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
