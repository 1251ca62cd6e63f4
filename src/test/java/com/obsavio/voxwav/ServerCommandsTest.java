package com.obsavio.voxwav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The PC's commands, each sent over UDP to the app's listener. */
public class ServerCommandsTest extends AppTestBase
{
	/**
	 * Sends one command and waits up to 5 s for its visible effect, which also proves the listener
	 * handled it.
	 */
	void server(String msg, String what, BooleanSupplier shown) throws Exception
	{
		sendToApp(msg);
		waitFor(what, shown);
	}

	/**
	 * Compares both the status text and its colour, since the kinds of recognition result differ
	 * in colour.
	 */
	boolean status(String text, String color)
	{
		return VoxWav.statusBox.getText().toString().equals(text)
				&& VoxWav.statusBox.getCurrentTextColor() == android.graphics.Color.parseColor(color);
	}

	int count(String phrase, String group)
	{
		try (Cursor c = app.phraseDb.getReadableDatabase().rawQuery(
				"select count from phrases where phrase=? and cmdgroup=?", new String[] { phrase, group }))
		{
			// No row for the pair counts as 0.
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	@Test
	public void recoResultsShowInTheirColoursStoreAndResend() throws Exception
	{
		startApp();
		// A result gives phrase, confidence and group; it shows as phrase (confidence) over
		// [group] in green, and each one adds 1 to the pair's count.
		server("va.reco&&lights on&&0.91&&home", "green result", () -> status("lights on (0.91)\r\n[home]", "#00AA00"));
		assertEquals(1, count("lights on", "home"));
		server("va.reco&&lights on&&0.93&&home", "second result", () -> status("lights on (0.93)\r\n[home]", "#00AA00"));
		assertEquals(2, count("lights on", "home"));
		// Tapping the status resends the last phrase to the PC as vc.tellvox.
		VoxWav.statusBox.performClick();
		pcGot("vc.tellvox&&lights on");

		// A too-low result, without a group, shows orange; a failed one shows just its text in
		// red; either can still be resent by a tap.
		server("va.reco.toolow&&music&&0.2", "orange result", () -> status("music (0.2)", "#EE8800"));
		VoxWav.statusBox.performClick();
		pcGot("vc.tellvox&&music");
		server("va.reco.fail&&garbled", "red result", () -> status("garbled", "#EE1122"));
		VoxWav.statusBox.performClick();
		pcGot("vc.tellvox&&garbled");
		// A failure with no text puts Not recognized in the error box.
		server("va.reco.fail", "bare failure", () -> VoxWav.errorBox.getText().toString().equals("Not recognized"));
	}

	@Test
	public void confirmationAnswersAndClosesItself() throws Exception
	{
		startApp();
		String[] answers = { "VC.confirmyes", "VC.confirmno" };
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < 2; i++)
		{
			// Resetting clears the last dialog so the wait sees only the one this message opens;
			// yes answers VC.confirmyes and no answers VC.confirmno.
			ShadowAlertDialog.reset();
			server("va.ReqConfirm&&shut down?", "the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Confirmation Required: shut down?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(buttons[i]).performClick();
			pcGot("UDP 127.0.0.1: " + answers[i]);
		}
		ShadowAlertDialog.reset();
		server("va.ReqConfirm&&again?", "the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Left unanswered, the dialog closes itself: after sleeping past 5 s, the looper runs
		// until it is hidden.
		Thread.sleep(5200);
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	@Test
	public void alternatesListPicksAnOptionAndCloses() throws Exception
	{
		startApp();
		// Each option is numbered n), and its row shows the phrase without the number.
		server("va.alternates&&1)lights on&&2)lights off", "the alternates", () -> app.alternatesLayout.getVisibility() == View.VISIBLE);
		ListView list = app.findViewById(R.id.listViewTest);
		waitFor("two rows", () -> list.getChildCount() == 2);
		ViewGroup second = (ViewGroup) list.getChildAt(1);
		TextView number = second.findViewById(R.id.phraseID), phrase = second.findViewById(R.id.btnSendAlt);
		assertEquals("lights off", phrase.getText().toString());
		// Tapping the phrase sends the option in lower case and tapping its number sends it in
		// mixed case, both naming option 2.
		phrase.performClick();
		pcGot("vc.tellvox&&option 2");
		number.performClick();
		pcGot("VC.TellVox&&Option 2");
		((ViewGroup) app.alternatesLayout).getChildAt(1).performClick();
		assertEquals(View.GONE, app.alternatesLayout.getVisibility());
	}

	@Test
	public void helloAddsTheHostOnce() throws Exception
	{
		startApp();
		for (int i = 0; i < 2; i++)
		{
			// The same hello sent twice leaves a single host.
			server("va.hello&&127.0.0.1&&AA-BB-CC-DD-EE-FF&&Box", "the host", () -> app.hostList.size() == 1);
		}
		// va.end has no visible effect of its own; the error box ending with it shows the listener
		// has handled every earlier message.
		sendToApp("va.end");
		waitFor("the last message", () -> VoxWav.errorBox.getText().toString().endsWith("va.end"));
		// The host is saved as name=address::mac, with the port between the colons left empty.
		assertEquals("Box=127.0.0.1::AA-BB-CC-DD-EE-FF", prefs().getString("hosts_txt", ""));
		assertEquals("[127.0.0.1]", app.hostList.toString());
	}

	@Test
	public void otherCommands() throws Exception
	{
		startApp();
		// Record start and stop flip listening and send Mic.On and Mic.Off to the PC.
		server("va.Record.Start", "recording", () -> app.listening);
		pcGot("Mic.On");
		server("va.Record.Stop", "stopped", () -> !app.listening);
		pcGot("Mic.Off");

		org.robolectric.shadows.ShadowTextToSpeech tts = shadowOf(app.tts);
		// With speech off, va.tts is not spoken; va.mark, handled after it, shows that the message
		// was processed, and muted is later absent from everything spoken.
		sendToApp("va.tts&&muted");
		server("va.mark&&1", "the message after it", () -> VoxWav.errorBox.getText().toString().endsWith("va.mark&&1"));
		app.ttsToggle.performClick();
		server("va.tts&&hello there", "speech", () -> "hello there".equals(tts.getLastSpokenText()));
		assertFalse(tts.getSpokenTextList().contains("muted"));

		// setLang with a code reports the language by name in a custom toast.
		server("va.tts.setLang&&fr", "language", () -> ShadowToast.showedCustomToast("Language set to: French", R.id.txtToast));
		server("va.osd&&hi there", "the toast", () -> ShadowToast.showedCustomToast("hi there", R.id.txtToast));
		prefs().edit().putBoolean("use_osd", false).commit();
		// This check passes at once; the unknown command after it is the real wait, and once it
		// shows, any osd toast for quiet would already have been made.
		server("va.osd&&quiet", "nothing", () -> true);
		server("va.nope&&x", "unknown", () -> VoxWav.errorBox.getText().toString().equals("UDP message unknown: va.nope&&x"));
		assertFalse(ShadowToast.showedCustomToast("quiet", R.id.txtToast));
		// setLang without an argument is reported as an error that includes the raw message.
		server("va.tts.setLang", "malformed", () -> VoxWav.errorBox.getText().toString().equals("UDP message errorva.tts.setLang"));
	}
}
