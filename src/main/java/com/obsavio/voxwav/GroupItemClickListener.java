/*
 * Toggles one group in the phrase tool's selection per tapped row, named by the row's text, clears
 * the show-all box and refreshes the phrase list.
 */
package com.obsavio.voxwav;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

class GroupItemClickListener implements AdapterView.OnItemClickListener
{
	final PhraseTool tool;

	GroupItemClickListener(PhraseTool tool)
	{
		this.tool = tool;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int item, long id)
	{
		tool.showAllGroupsBox.setChecked(false);
		String name = ((CheckedTextView) view).getText().toString();
		// A false result from remove means the name was absent, so it is added instead.
		boolean groupRemoved = tool.selectedGroups.remove(name);
		if (groupRemoved)
		{
			Log.d("item REMOVED", "name:" + name);
		}
		else
		{
			tool.selectedGroups.add(name);
			Log.d("item ADDED", "name:" + name);
		}
		tool.refreshPhrases();
	}
}
