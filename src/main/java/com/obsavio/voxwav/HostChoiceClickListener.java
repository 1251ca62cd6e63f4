/*
 * Applies a host picked from a dialog list: it stores the host as tcp_host, saves the current port
 * alongside it, and shows the choice in the title and a toast.
 */
package com.obsavio.voxwav;

import android.content.DialogInterface;
import android.widget.Toast;

class HostChoiceClickListener implements DialogInterface.OnClickListener
{
	final VoxWav wav;
	private final CharSequence[] hosts;

	HostChoiceClickListener(VoxWav wav, CharSequence[] hosts)
	{
		this.wav = wav;
		this.hosts = hosts;
	}

	@Override
	public void onClick(DialogInterface dialog, int position)
	{
		wav.tcpHost = hosts[position].toString();
		// commit() writes synchronously, so both values are saved before the title changes.
		wav.prefs.edit().putString("tcp_host", wav.tcpHost).putString("tcp_port", "" + wav.tcpPort).commit();
		wav.setTitle("VW Pro (" + wav.tcpHost + ":" + wav.tcpPort + ")");
		Toast.makeText(wav.getApplicationContext(), hosts[position], Toast.LENGTH_SHORT).show();
	}
}
