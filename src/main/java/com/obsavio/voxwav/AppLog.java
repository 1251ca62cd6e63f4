package com.obsavio.voxwav;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's log, and the parser of the known-hosts text.
 */
class AppLog
{
	private static final String TAG = "VoxWavPro";

	static void init()
	{
		log("VoxWav started");
	}

	static void log(String msg)
	{
		Log.d(TAG, msg);
	}

	static void log(String msg, int priority)
	{
		Log.println(priority, TAG, msg);
	}

	/**
	 * Reads one "name=host[:port[:mac]]" entry a line into a map of name to the rest, in the
	 * text's order. Lines without "=" are skipped.
	 */
	static Map<String, String> parseHosts(String hostsText)
	{
		Map<String, String> hosts = new LinkedHashMap<String, String>();
		for (String line : hostsText.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
			{
				hosts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return hosts;
	}
}
