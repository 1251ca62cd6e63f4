/*
 * When the group checkbox changes, switches the group list between two background colors and then
 * has PhraseTool rebuild its phrase list.
 */
package com.obsavio.voxwav;

import android.view.View;
import android.widget.CompoundButton;

class GroupCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final PhraseTool tool;

	GroupCheckListener(PhraseTool tool)
	{
		this.tool = tool;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		View listView = tool.findViewById(R.id.listViewGroups);
		if (isChecked)
		{
			listView.setBackgroundColor(0xFF999999);
		}
		else
		{
			listView.setBackgroundColor(0xFF112233);
		}
		tool.refreshPhrases();
	}
}
