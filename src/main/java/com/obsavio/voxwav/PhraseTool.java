/*
 * Lists stored phrases in a grid of send buttons, narrowed by a text filter and, optionally, by
 * chosen command groups, and sends a tapped phrase over UDP. onCreate builds the sender from the
 * saved port and address, opens PhraseDatabase, loads the group list and then fills the grid; each
 * filter, sort or delete action re-runs the query through refreshPhrases. The selectedGroups list
 * is read from preferences in loadGroups and written back in onDestroy. Each row's checkbox state
 * lives in that row's data map, which deleteSelectedPhrases reads.
 */
package com.obsavio.voxwav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhraseTool extends Activity {
	CheckBox showAllGroupsBox;	
	EditText filterField;
	UdpSender sender;
	ArrayList<String> selectedGroups;
	private SharedPreferences preferences;
	PhraseDatabase database;	
	/**
	 * Passed straight to the query as its ORDER BY; the sort menu items swap it between
	 * count-first and alphabetical.
	 */
	private String sortOrder="count desc,phrase COLLATE NOCASE ASC";
		
	private Cursor queryPhrases(String filter) {				
		SQLiteDatabase db=database.getReadableDatabase();		
		String where="phrase like ?";
		List<String> args=new ArrayList<String>();
		// Wrapping the filter in % makes it a substring match, so an empty filter matches every
		// phrase.
		args.add("%" + filter + "%");
		// The group clause is added only when the list is non-empty, because buildGroupsClause
		// returns an empty string for no groups and "in " with nothing after it would not be valid
		// SQL.
		if (!showAllGroupsBox.isChecked() && selectedGroups.size()>0) {		
			String clauseForIn=buildGroupsClause();			
			where=where+" and cmdgroup in " + clauseForIn;
			// Group names are bound in the same order as the placeholders follow the single LIKE
			// argument, e.g. filter "lig" with groups a and b gives args "%lig%", "a", "b".
			args.addAll(selectedGroups);
		}
		
		// Null columns selects every column, so the numeric indexes read in displayPhrases depend
		// on the table's column order.
		Cursor result=db.query("phrases", null, where, args.toArray(new String[0]), null, null, sortOrder);						
		return result;
	}
	
	
	private void displayPhrases(Cursor records) {	
		GridView lv=(GridView) findViewById(R.id.gridViewPhrases);			
		String from[]={"phraseID", "phrase", "count", "checked"};
		int[] to={R.id.phraseID, R.id.btnSend, R.id.txtCount, R.id.chkPhraseSelect};
		List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();				
		while(records.moveToNext()) {			
			Map<String, Object> item = new HashMap<String,Object>();
			// Column 0 is read as the ID, column 1 as the count and column 2 as the phrase text;
			// values are stored as strings for the adapter's text views.
			item.put("phraseID", records.getLong(0)+"");
			item.put("phrase", records.getString(2));	
			item.put("count", records.getLong(1)+"");
			item.put("checked", false); // kept in the row's data, as the grid reuses row views
			data.add(item);
		}
		// The phrase text is bound to the send button, so the button's label is what
		// btnSendCmdClicked sends.
		lv.setAdapter(new SimpleAdapter(this, data, R.layout.list_phrase_item, from, to));	
		// The cursor is fully consumed into the list before closing, so the adapter does not
		// depend on it.
		records.close();		
	}
			
	final void refreshPhrases() {		
		Cursor records=queryPhrases(filterField.getText().toString());
		displayPhrases(records);
	}
	
	
	private Cursor queryGroups() {	
		SQLiteDatabase db=database.getReadableDatabase();
		return db.rawQuery("select distinct cmdgroup from phrases order by cmdgroup", null);
	}

	
	private void loadGroups() {				
		ListView listView = (ListView) findViewById(R.id.listViewGroups);		
		listView.setBackgroundColor(0xff112233);
		
		Cursor records=queryGroups();		
		ArrayList<String> allGroups=new ArrayList<String>();		
		while(records.moveToNext()) {			
			allGroups.add(records.getString(0));			
		}
		records.close();
		
		// The adapter's order matches allGroups, which the checked-item loop below relies on when
		// it uses the list index as the row position.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.groups_list_item_multiple_choice, allGroups));				
		listView.setOnItemClickListener(new GroupItemClickListener(this));	
		
		Log.d("selected groups", "loading groups");					
		// Stored in the field so onDestroy can write the selection back; onDestroy therefore needs
		// loadGroups to have run first.
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		String selectedGroupsSetting=preferences.getString("selected_groups", "");			
		Log.d("selected groups", selectedGroupsSetting);
		String[] tmp=selectedGroupsSetting.split("&&");
		// Replaces the empty list made in onCreate with the saved selection, split on the same
		// "&&" separator that onDestroy joins with.
		selectedGroups=new ArrayList<String>(Arrays.asList(tmp));
		selectedGroups.remove(""); // nothing saved splits to one empty name, which no phrase matches
			
		//highlight checked groups
		int i=0;
		// Saved groups that no longer appear in the database are kept in selectedGroups but have
		// no row to check.
		for (String group: allGroups) {			
			Log.d("allgroups: " + i, group);
			if (selectedGroups.contains(group)) {
				listView.setItemChecked(i, true);
			}
			i++;		
		}						
	}
		
	
	private void updateGroupsVisibility() {
		View groupsLayout=findViewById(R.id.layout_groups);
		// The groups panel follows the toggle button's state; GONE also frees the panel's space in
		// the layout.
		boolean show=((ToggleButton)findViewById(R.id.btnToggleGroups)).isChecked();
		if (show) {
			groupsLayout.setVisibility(View.VISIBLE);						
		} else {					
			groupsLayout.setVisibility(View.GONE);						
		}		
	}
	
	// builds a "(?,?,...)" placeholder list, one per selected group
	private String buildGroupsClause() {
		// Example: three selected groups give "(?,?,?)".
		String s="";
		for (int i=0; i < selectedGroups.size(); i++) {
			if (s.length() > 0) s += ',';
			s += "?";
		}      
		if (s.length() > 0) s = "(" + s + ")";
		return s;
	}	
	
	
	/**
	 * Joins elements that must be CharSequences with the separator between them, e.g. ["a","b"]
	 * with "&&" gives "a&&b"; an empty list gives "".
	 */
	public String joinWithSeparator(List list, String separator) {
        int sepLen = separator.length();
        Iterator<?> it = list.iterator();
        int len = 0;
        
        // Only the first element sizes the builder's initial capacity; the builder grows as
        // further elements are appended.
        if (it.hasNext()) {
            len += ((CharSequence) it.next()).length() + sepLen;
        }
                
        StringBuilder buffer = new StringBuilder(len);
        it = list.iterator();
        
        if (it.hasNext()) {
            buffer.append((CharSequence) it.next());
        
            while (it.hasNext()) {
                buffer.append(separator);
                buffer.append((CharSequence) it.next());
            }
        }
        
        return buffer.toString();
	}
	
	protected void deleteAllPhrases() {
		SQLiteDatabase db=database.getWritableDatabase();
		// Null where clause removes every row in the table.
		db.delete("phrases", null, null);
		refreshPhrases();
	}
	
	protected void deleteSelectedPhrases() {
		GridView lv=(GridView)findViewById(R.id.gridViewPhrases);		
		// Walks the adapter's row maps rather than visible views, so rows scrolled off screen are
		// still checked.
		for (int i=0; i < lv.getCount(); i++) {
		    Map<?, ?> item=(Map<?, ?>) lv.getItemAtPosition(i);
		    boolean checked=(Boolean) item.get("checked");
		    if (checked) {
		    	// The ID comes from the row's phraseID, filled from column 0 in displayPhrases.
		    	database.deletePhrase((String) item.get("phraseID"));
		    }		    
		}	
		
		refreshPhrases();						
	}	
	
	@SuppressWarnings("unchecked")
	public void chkPhraseSelectClicked(View view) {
		GridView lv=(GridView)findViewById(R.id.gridViewPhrases);
		// Finds the row from the clicked checkbox's position and records its state in that row's
		// map so it outlives view reuse.
		Map<String, Object> item=(Map<String, Object>) lv.getItemAtPosition(lv.getPositionForView(view));
		item.put("checked", ((CheckBox) view).isChecked());
	}
	
	public void btnSendCmdClicked(View view) {
		Button btnSend=(Button) view;
		String vcCmd=btnSend.getText().toString();
		String action="vc.tellvox";
		// The message is the action name and the phrase joined by "&&".
		String msg=action + "&&" + vcCmd;				
		sender.sendInBackground(msg);										
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_phrases);
		
		// Gives selectedGroups a non-null value before listeners are attached; loadGroups replaces
		// it later.
		selectedGroups=new ArrayList<String>();
		
		showAllGroupsBox = (CheckBox) findViewById(R.id.checkBoxShowAllGroups);
        showAllGroupsBox.setOnCheckedChangeListener(new GroupCheckListener(this));
		updateGroupsVisibility();
					
		filterField = (EditText) findViewById(R.id.editTextFilter);
		filterField.addTextChangedListener(new FilterTextWatcher(this));
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Integer.parseInt throws NumberFormatException if the saved port is not numeric text.
		int port=Integer.parseInt(settings.getString("udp_port", "33000"));
		// The default is the limited broadcast address, so without a setting the phrase goes to
		// every host on the local network.
		String ip=settings.getString("udp_ip", "255.255.255.255");					
		sender=new UdpSender(true, port, ip);
			
		// Must exist before loadGroups and refreshPhrases, as both query it.
		database=new PhraseDatabase(this);			
		
		loadGroups();
		refreshPhrases();				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.phrases_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();		
		//persist new groups
		SharedPreferences.Editor editor=preferences.edit();
		// Written with the separator that loadGroups splits on; commit writes synchronously before
		// the database is closed.
		editor.putString("selected_groups", joinWithSeparator(selectedGroups, "&&"));
		editor.commit();
		
		database.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==R.id.menu_phrases_delete_selected) {			
			deleteSelectedPhrases();
		} else 
			if (item.getItemId()==R.id.menu_phrases_delete_all) {
				// Deleting everything first asks for confirmation; the positive button's action is
				// handled by PhraseDialogClickListener.
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Delete All")					
					.setMessage("Are you sure you want to delete ALL phrases?")       
					.setPositiveButton(android.R.string.yes, new PhraseDialogClickListener(this))
					.setNegativeButton(android.R.string.cancel, null).show();							
			} else
				if (item.getItemId()==R.id.menu_phrases_sort_alphabetically) {
					sortOrder="phrase COLLATE NOCASE ASC";
					refreshPhrases();					
				} else
					if (item.getItemId()==R.id.menu_phrases_sort_bycount) {
						sortOrder="count desc,phrase COLLATE NOCASE ASC";
						refreshPhrases();
					}				
		// Returns false for every item, including the ones handled here.
		return false;
	}

	@Override
	public void onResume() {	
		super.onResume();	
		// Reapplies the panel's visibility from the toggle's current state when returning to the
		// activity.
		updateGroupsVisibility();		
		findViewById(R.id.gridViewPhrases).requestFocus();
	}
	
	
	public void showHideGroups(View view) {		
		updateGroupsVisibility();		
	}

	
}
