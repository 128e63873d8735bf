/*
 * Shows the preference screen and fills in summaries for the colour theme and default save path
 * from their stored values. One shared change listener is attached to both preferences. It
 * rewrites the theme summary on change and checks a new save path, creating missing directories. A
 * change is refused by returning false, which leaves the stored value untouched.
 */
package com.GarnoTor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
	
	private static String TAG = "SettingsActivity";
	
	/**
	 * Holds the activity so the anonymous listener can pass it to Toast as the Context.
	 */
	SettingsActivity mThis = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        mThis = this;
        
        addPreferencesFromResource(R.xml.preferences);
        
        // Both keys must exist in R.xml.preferences, or findPreference gives null and the next
        // call throws NullPointerException. mOnPrefChangeListener is a field initialiser, so it is
        // already set when onCreate runs.
        Preference prefColorTheme = findPreference("pref_color_theme_key");
        prefColorTheme.setOnPreferenceChangeListener(mOnPrefChangeListener);
        
        Preference prefDefaultExportPath = findPreference("pref_default_save_path_key");
        prefDefaultExportPath.setOnPreferenceChangeListener(mOnPrefChangeListener);
        
        // Set summary to be the user-description for the selected value
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String colorTheme = myPrefs.getString("pref_color_theme_key", "DEFAULT");
        // A stored value matching none of the three themes leaves the summary given in the XML.
        if (colorTheme.compareTo("DEFAULT") == 0) {
        	prefColorTheme.setSummary(getString(R.string.pref_color_theme_summary));
        } else if (colorTheme.compareTo("DAYLIGHT") == 0) {
        	prefColorTheme.setSummary(getString(R.string.color_theme_daylight));
        } else if (colorTheme.compareTo("NIGHT") == 0) {
        	prefColorTheme.setSummary(getString(R.string.color_theme_night));
        }
        
        // With no saved path, the summary becomes the empty string.
        String defaultPath =  myPrefs.getString("pref_default_save_path_key", "");
        prefDefaultExportPath.setSummary(defaultPath);
        
	}

	
	@Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() {
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		// Returning true lets the new value be saved, so any other key passes through
    		// unchecked.
    		boolean result = true;
    		String prefKey = preference.getKey();
    		if (prefKey.compareTo("pref_color_theme_key") == 0) {
    			String theme = newValue.toString();
                if (theme.compareTo("DEFAULT") == 0) {
                	preference.setSummary(getString(R.string.pref_color_theme_summary));
                } else if (theme.compareTo("DAYLIGHT") == 0) {
                	preference.setSummary(getString(R.string.color_theme_daylight));
                } else if (theme.compareTo("NIGHT") == 0) {
                	preference.setSummary(getString(R.string.color_theme_night));
                }
    		} else if (prefKey.compareTo("pref_default_save_path_key") == 0) {
    			String sPath = newValue.toString();
    			boolean bValid = true;
    			File file = new File(sPath);
    			// An existing path is accepted only if it is a directory. An existing plain file
    			// is rejected with a toast.
    			if (file.exists()) {
    				if (!file.isDirectory()) {
    					bValid = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
    				}
    			} else {
    				// A missing path gets a trailing slash and is created with all parent
    				// directories; mkdirs returning false rejects it. For example,
    				// "/sdcard/tracks" is created as "/sdcard/tracks/".
    				if (!sPath.endsWith("/")) {
    					sPath += "/";
    				}
    				File dirFile = new File(sPath);
    				if (!dirFile.mkdirs()) {
    					bValid = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
    				}
    			}
    			if (bValid) {
    				// Both the summary and the value that is saved keep the text as entered,
    				// without the appended slash.
    				preference.setSummary(newValue.toString());
    			} else {
    				result = false;
    			}
    		}
    		return result;
    		
    	}
    };

}
