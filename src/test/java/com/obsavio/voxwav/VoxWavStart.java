package com.obsavio.voxwav;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start here (README): runs VoxWav from its launcher intent under Robolectric, beside
 * the PC stand-in, and prints what the main screen shows.
 */
public class VoxWavStart extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		startApp();
		waitFor("the settings", () -> true);
		System.out.println("== " + app.getTitle() + " (action bar " + (app.getActionBar().isShowing() ? "shown" : "hidden") + ")");
		System.out.println("status: " + VoxWav.statusBox.getText());
		System.out.println("error:  " + VoxWav.errorBox.getText());
		System.out.println("UDP listener running: " + app.listenerStarted + "; TCP host " + app.tcpHost + ":" + app.tcpPort);
		int[] ids = { R.id.btnToggleSensor, R.id.btnToggleTTS, R.id.btnToggleRunInBackground, R.id.showRecording,
				R.id.showAlternates, R.id.actionButton, R.id.btnToggleMic };
		for (int id : ids)
		{
			View v = app.findViewById(id);
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			System.out.println((v.isShown() ? "  shown   " : "  hidden  ") + app.getResources().getResourceEntryName(id) + text);
		}
	}
}
