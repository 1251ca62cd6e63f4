/*
 * Refreshes the phrase tool's list after each change to the watched text, so filtering follows
 * typing; the before and on-change callbacks do nothing.
 */
package com.obsavio.voxwav;

import android.text.Editable;
import android.text.TextWatcher;

class FilterTextWatcher implements TextWatcher
{
	final PhraseTool tool;

	FilterTextWatcher(PhraseTool tool)
	{
		this.tool = tool;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		tool.refreshPhrases();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
