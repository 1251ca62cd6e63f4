/*
 * Shows the app's settings screen, built from the myprefs preference XML resource; the options
 * menu is left to the base class's default handling.
 */
package com.obsavio.voxwav;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;

public class MyEditPrefsActivity extends PreferenceActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.myprefs);
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		return super.onCreateOptionsMenu(menu);
	}
    
    

}
