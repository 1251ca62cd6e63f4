/*
 * Listens for UDP text messages on a fixed port in the background and acts on them on the UI
 * thread. listen() runs in doInBackground, receiving each datagram and passing it through
 * publishProgress while wav.resumed is true. onProgressUpdate hands each message to handleMessage,
 * which splits it on "&&" and dispatches on the first field, ignoring case. The handlers update
 * the status box, dialogs, speech, recording and the saved host list. Cancellation is checked only
 * after each packet arrives. The text that listen() returns is logged in onPostExecute.
 */
package com.obsavio.voxwav;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

public class UdpListenerTask extends AsyncTask
{
	final VoxWav wav;

	protected UdpListenerTask(VoxWav wav)
	{
		this.wav = wav;
	}

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return this.listen();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		this.onListenerClosed((String) result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		this.handleMessage((String[]) values);
	}

	protected String listen()
	{
		DatagramSocket socket = null;
		try
		{
			final int port = 33456;
			// If the port is already bound, this throws a SocketException, which ends the task.
			socket = new DatagramSocket(port);
			String data = "";
			while (!this.isCancelled())
			{
				// A fresh 512-byte buffer is used for each packet; longer datagrams are cut to 512
				// bytes.
				byte[] buff = new byte[512];
				DatagramPacket packet = new DatagramPacket(buff, buff.length);
				socket.receive(packet); // This method blocks until a packet is received
				data = new String(buff, 0, packet.getLength());
				AppLog.log("Udp Recv: " + data);
				// Messages that arrive while the activity is not resumed are logged but not acted
				// on.
				if (wav.resumed)
				{
					this.publishProgress(new String[] { data });
				}
			}
		}
		catch (SocketException e)
		{
			wav.showOsdToast("udp listener SocketException: " + e.getMessage());
			AppLog.log("udp listener SocketException: " + e.getMessage());
		}
		catch (IOException e)
		{
			wav.showOsdToast("udp listener IOException: " + e.getMessage());
			return "UDP unknown error!";
		}
		finally
		{
			if (socket != null) socket.close();
		}
		Log.d("UDP", "UDP listener died.");
		return "UDP listener DIED!";
	}

	protected void onListenerClosed(String result)
	{
		super.onPostExecute(result);
		AppLog.log("UDP listener closed" + result, Toast.LENGTH_SHORT);
	}

	protected void handleMessage(String... values)
	{
		super.onProgressUpdate(values);
		try
		{
			// For example, "va.reco&&Lights On&&92&&turn on the lights" shows "Lights On (92)"
			// with the phrase in brackets on a new line, and records that phrase under "Lights
			// On".
			final String[] parts = values[0].split("&&");
			String cmd = parts[0];
			if (cmd.equalsIgnoreCase("va.reco"))
			{
				String recoName = parts[1];
				String recoRaw = recoName;
				if (parts.length > 2)
				{
					recoName += " (" + parts[2] + ")";
				}
				if (parts.length > 3)
				{
					recoName += "\r\n[" + parts[3] + "]";
					String inputPhrase = parts[3];
					wav.phraseDb.recordPhrase(recoRaw, inputPhrase);
				}
				VoxWav.statusBox.setText(recoName);
				VoxWav.statusBox.setTextSize(24);
				View.OnClickListener ocl = new RecoClickListener(this, recoRaw);
				VoxWav.statusBox.setOnClickListener(ocl);
				VoxWav.statusBox.setTextColor(Color.parseColor("#00AA00"));
			}
			else if (cmd.equalsIgnoreCase("va.reco.toolow"))
			{
				String recoName = parts[1];
				String recoRaw = recoName;
				if (parts.length > 2)
				{
					recoName += " (" + parts[2] + ")";
				}
				if (parts.length > 3)
				{
					recoName += "\r\n[" + parts[3] + "]";
				}
				VoxWav.statusBox.setText(recoName);
				VoxWav.statusBox.setTextSize(24);
				View.OnClickListener ocl = new TooLowClickListener(this, recoRaw);
				VoxWav.statusBox.setOnClickListener(ocl);
				VoxWav.statusBox.setTextColor(Color.parseColor("#EE8800"));
			}
			else if (cmd.equalsIgnoreCase("va.reco.fail"))
			{
				if (parts.length > 1)
				{
					String failRaw = parts[1];
					VoxWav.statusBox.setText(failRaw);
					VoxWav.statusBox.setTextSize(24);
					VoxWav.statusBox.setTextColor(Color.parseColor("#EE1122"));
					VoxWav.statusBox.setOnClickListener(new FailClickListener(this, failRaw));
				}
				else
				{
					VoxWav.errorBox.setText("Not recognized");
				}
			}
			else if (cmd.equalsIgnoreCase("va.ReqConfirm"))
			{
				String confirmText = "";
				if (parts.length > 1)
				{
					confirmText = parts[1];
				}
				wav.showConfirmDialog(confirmText);
			}
			else if (cmd.equalsIgnoreCase("va.alternates"))
			{
				// Stores the whole split array, including the command name at index 0.
				wav.alternates = parts;
				wav.showAlternates();
			}
			else if (cmd.equalsIgnoreCase("va.Record.Start"))
			{
				wav.startRecording();
			}
			else if (cmd.equalsIgnoreCase("va.Record.Stop"))
			{
				wav.stopRecording();
			}
			else if (cmd.equalsIgnoreCase("va.tts"))
			{
				if (parts.length > 1)
				{
					wav.speakStatus(parts[1]);
				}
			}
			else if (cmd.equalsIgnoreCase("va.tts.setLang"))
			{
				// parts[1] is used as the language code of the Locale.
				String lang = parts[1];
				Locale l = new Locale(lang);
				wav.tts.setLanguage(l);
				String langName = l.getDisplayLanguage();
				wav.showOsdToast("Language set to: " + langName);
			}
			else if (cmd.equalsIgnoreCase("va.hello"))
			{
				// The fields are 1 the host address, 2 the port, and an optional 3 the display
				// name; together they form a line such as "Name=host::port".
				String hostName = "NoName";
				if (parts.length > 3)
				{
					hostName = parts[3];
				}
				String hostLine = hostName + "=" + parts[1] + "::" + parts[2];
				// With no existing entry the hosts text is replaced outright. Otherwise a line is
				// added only if no entry has "=" followed by this address and then a colon or
				// whitespace; the appended newline lets the last entry match.
				if (!wav.hostsText.contains("="))
				{
					wav.hostsText = hostLine;
					wav.showOsdToast("Found new Host: " + hostLine);
					wav.prefs.edit().putString("hosts_txt", wav.hostsText).commit();
				}
				else if (!(wav.hostsText + "\n").matches("(?s).*=\\s*" + Pattern.quote(parts[1]) + "[:\\s].*"))
				{
					wav.showOsdToast("Found new Host: " + hostLine);
					wav.hostsText += "\r\n" + hostLine;
					wav.prefs.edit().putString("hosts_txt", wav.hostsText).commit();
				}
				// hostList keeps each address once, whatever name arrives with it.
				if (!wav.hostList.contains(parts[1]))
				{
					wav.hostList.add(parts[1]);
				}
				Iterator<String> iterator = wav.hostList.iterator();
				String msg = "";
				while (iterator.hasNext())
				{
					String str = iterator.next();
					msg += str + "\n";
				}
			}
			else if (cmd.equalsIgnoreCase("va.osd"))
			{
				if (parts.length > 1)
				{
					wav.showOsdToast(parts[1]);
				}
			}
			else
			{
				// Unknown commands are shown in errorBox with the full message.
				VoxWav.errorBox.setText("UDP message unknown: " + values[0]);
			}
		}
		catch (Exception err)
		{
			// Reached by malformed messages, such as va.reco with no name field, where indexing
			// parts throws.
			VoxWav.errorBox.setText("UDP message error" + values[0]);
			err.printStackTrace();
		}
		return;
	}
}
