/*
 * Dialog button handler that removes every stored phrase through PhraseTool.deleteAllPhrases.
 */
package com.obsavio.voxwav;

import android.content.DialogInterface;

class PhraseDialogClickListener implements DialogInterface.OnClickListener
{
	final PhraseTool tool;

	PhraseDialogClickListener(PhraseTool tool)
	{
		this.tool = tool;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		tool.deleteAllPhrases();
	}
}
