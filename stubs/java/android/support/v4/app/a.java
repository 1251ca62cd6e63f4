/*
 * Stand-in for an obfuscated support-library call (android.support.v4.app.a.a) that no package
 * serves. VoxWav.showHostPicker calls it once the picker shows: the options menu is stale by then
 * (hosts_txt may have grown), so this refreshes it.
 */
package android.support.v4.app;

import android.app.Activity;

public class a
{
	public static void a(Activity activity)
	{
		activity.invalidateOptionsMenu();
	}
}
