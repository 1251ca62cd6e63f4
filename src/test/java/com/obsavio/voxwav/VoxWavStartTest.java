/*
 * Starts the app, checks its starting layout and TCP target, and expects the PC side's UDP line
 * for the resume event. It then sends an unknown command and waits for it to appear verbatim on
 * the error line.
 */
package com.obsavio.voxwav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class VoxWavStartTest extends AppTestBase
{
	@Test
	public void startsWithItsSettingsAndHearsTheServer() throws Exception
	{
		startApp();
		assertEquals(View.VISIBLE, app.actionButton.getVisibility());
		assertEquals(View.GONE, app.recordingLayout.getVisibility());
		assertEquals("127.0.0.1", app.tcpHost);
		assertEquals(TCP_PORT, app.tcpPort);
		pcGot("UDP 127.0.0.1: Event&&AV.Resuming");

		// The reply arrives through the UDP listener rather than immediately, so the check waits
		// instead of asserting at once.
		sendToApp("va.nonsense&&x");
		waitFor("the unknown command on the error line",
				() -> VoxWav.errorBox.getText().toString().equals("UDP message unknown: va.nonsense&&x"));
		assertNotNull(VoxWav.udpTask);
	}
}
