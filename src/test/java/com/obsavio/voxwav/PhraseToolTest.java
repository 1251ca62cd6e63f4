/*
 * Opens the phrase tool from the main activity's menu over phrases recorded into the app's
 * database, and checks its grid's sort order, text filter, group narrowing, send and delete
 * actions, as well as the database's counting, deleting and upgrade from version 1. The grid is
 * read through its adapter as phrase:count strings, and the database straight through SQL as
 * phrase/group/count strings.
 */
package com.obsavio.voxwav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phrase tool and the phrase database. */
public class PhraseToolTest extends AppTestBase
{
	ActivityController<PhraseTool> tool;

	PhraseTool openTool() throws Exception
	{
		// Robolectric records the started intent without launching it; the tool is built from that
		// intent, and a single waitFor pass runs the main looper so the grid is laid out before
		// its children are read.
		shadowOf(app).clickMenuItem(R.id.menu_phrases);
		tool = Robolectric.buildActivity(PhraseTool.class, shadowOf(app).getNextStartedActivity()).setup();
		waitFor("the layout", () -> true);
		return tool.get();
	}

	static GridView grid(PhraseTool t)
	{
		return t.findViewById(R.id.gridViewPhrases);
	}

	static String rows(PhraseTool t)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < grid(t).getAdapter().getCount(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) grid(t).getAdapter().getItem(i);
			rows.add(row.get("phrase") + ":" + row.get("count"));
		}
		return rows.toString();
	}

	void record(String... phraseGroup)
	{
		// Arguments come in phrase, group pairs; each call counts one more use of that pair.
		for (int i = 0; i < phraseGroup.length; i += 2) app.phraseDb.recordPhrase(phraseGroup[i], phraseGroup[i + 1]);
	}

	@Test
	public void listSortsFiltersAndNarrowsByGroup() throws Exception
	{
		startApp();
		// Counts come out as lights 3, blinds 2 and Music 1; the alphabetical order puts Music
		// last, so case is ignored when sorting.
		record("Music", "media", "blinds", "home", "blinds", "home", "lights", "home", "lights", "home", "lights", "home");
		PhraseTool t = openTool();
		assertEquals("[lights:3, blinds:2, Music:1]", rows(t));
		shadowOf(t).clickMenuItem(R.id.menu_phrases_sort_alphabetically);
		assertEquals("[blinds:2, lights:3, Music:1]", rows(t));
		shadowOf(t).clickMenuItem(R.id.menu_phrases_sort_bycount);
		// Filtering on ligh leaves lights alone; clearing the field restores every row.
		t.filterField.setText("ligh");
		assertEquals("[lights:3]", rows(t));
		t.filterField.setText("");

		t.findViewById(R.id.btnToggleGroups).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.layout_groups).getVisibility());
		ListView groups = t.findViewById(R.id.listViewGroups);
		// The two groups are home and media; row 1 is media, since picking it narrows the grid to
		// Music.
		waitFor("the groups", () -> groups.getChildCount() == 2);
		groups.performItemClick(groups.getChildAt(1), 1, 1);
		assertEquals("[Music:1]", rows(t));
		// Show all brings every row back but keeps the selection, which survives closing and
		// reopening the tool, with media's row still checked.
		t.showAllGroupsBox.performClick();
		assertEquals("[lights:3, blinds:2, Music:1]", rows(t));

		tool.pause().stop().destroy();
		PhraseTool again = openTool();
		assertEquals("[media]", again.selectedGroups.toString());
		assertTrue(((ListView) again.findViewById(R.id.listViewGroups)).isItemChecked(1));
	}

	@Test
	public void tapSendsThePhrase() throws Exception
	{
		startApp();
		record("lights on", "home");
		PhraseTool t = openTool();
		waitFor("the row", () -> grid(t).getChildCount() == 1);
		grid(t).getChildAt(0).findViewById(R.id.btnSend).performClick();
		pcGot("UDP 127.0.0.1: vc.tellvox&&lights on");
	}

	@Test
	public void deletesCheckedRowsThenAllAfterConfirming() throws Exception
	{
		startApp();
		// Sixty-three phrases, each counted once, fill more than the screen so the grid can
		// scroll.
		record("a", "g", "b", "g", "c", "g");
		for (int i = 0; i < 60; i++) record("p" + i, "g");
		PhraseTool t = openTool();
		waitFor("the rows", () -> grid(t).getChildCount() > 3);
		grid(t).getChildAt(1).findViewById(R.id.chkPhraseSelect).performClick();
		// The checked row scrolls away, and its view is reused for another phrase.
		grid(t).setSelection(62);
		waitFor("the scroll", () -> grid(t).getFirstVisiblePosition() > 0);
		shadowOf(t).clickMenuItem(R.id.menu_phrases_delete_selected);
		// 63 less the checked b leaves 62, so deletion followed the phrase and not the reused
		// view.
		assertEquals(62, grid(t).getCount());
		assertFalse(rows(t).contains("b:"));
		// Delete all asks first; the rows stay until the positive button is pressed.
		shadowOf(t).clickMenuItem(R.id.menu_phrases_delete_all);
		assertEquals(62, grid(t).getCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("an empty list", () -> rows(t).equals("[]"));
	}

	@Test
	public void databaseCountsDeletesAndUpgradesVersionOne() throws Exception
	{
		File file = RuntimeEnvironment.getApplication().getDatabasePath("phrases.db");
		file.getParentFile().mkdirs();
		// A version-1 database is made by hand, with no cmdgroup column.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table phrases(_id integer primary key autoincrement, count integer, phrase text not null)");
		old.execSQL("insert into phrases(count, phrase) values (4, 'old')");
		old.setVersion(1);
		old.close();

		PhraseDatabase db = new PhraseDatabase(RuntimeEnvironment.getApplication());
		SQLiteDatabase sql = db.getWritableDatabase();
		// Opening through PhraseDatabase upgrades it to version 2; the old row does not appear
		// afterwards.
		assertEquals(2, sql.getVersion());
		ContentValues row = new ContentValues();
		row.put("phrase", "bare");
		// A row given only its phrase gets the cmdgroup unknown and a null count.
		long bare = sql.insert("phrases", null, row);
		// The same phrase and group counted twice give one row with 2; a new group gets its own
		// row.
		db.recordPhrase("x", "g1");
		db.recordPhrase("x", "g1");
		db.recordPhrase("x", "g2");
		assertEquals("[bare/unknown/null, x/g1/2, x/g2/1]", rows(sql));
		// deletePhrase takes the row id as a string.
		db.deletePhrase("" + bare);
		assertEquals("[x/g1/2, x/g2/1]", rows(sql));
	}

	static String rows(SQLiteDatabase sql)
	{
		// Ordering by _id lists rows in insertion order, so the expected strings are stable.
		try (Cursor c = sql.rawQuery("select phrase, cmdgroup, count from phrases order by _id", null))
		{
			List<String> rows = new ArrayList<String>();
			while (c.moveToNext()) rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
			return rows.toString();
		}
	}
}
