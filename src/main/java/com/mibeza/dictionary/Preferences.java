/*
 * Settings screen built from R.xml.preferences that, on each resume, reads the stored font size
 * and full-screen choice. It then applies the full-screen flag and a theme background to its own
 * window.
 */
package com.mibeza.dictionary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Preferences extends PreferenceActivity {

	/**
	 * Defaults that apply until onResume reads the stored values; onResume then overwrites themeid
	 * with 1.
	 */
	Float fontSize = (float) 20;
	Integer themeid = 2;

    	@Override
    	protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
				
    		addPreferencesFromResource(R.xml.preferences);
    	}

        @Override
		public void onResume(){
		/*
		 * get current system parameters and initialize appropriate views
		 */
			super.onResume();
			//Retrieve the values
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			// The size is stored as a string and parsed here, so a stored value that is not a
			// number throws NumberFormatException.
			String fsize = sharedPreferences.getString("fontsize", "20");
			fontSize = Float.valueOf(fsize);

			Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
			if (fullScreen)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// The theme is fixed to "1" instead of being read from preferences, so the switch
			// below always picks the black background.
			String theme = "1";

			themeid = Integer.valueOf(theme);
	
			switch (themeid)
			{
			case 1:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
				break;
			case 2:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_blue);
				break;
			case 3:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_green);
				break;
			case 4:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_grey);
				break;
			case 5:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_orange);
				break;
			case 6:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_pink);
				break;
			case 7:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_purple);
				break;
			case 8:
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_white);
				break;
			}
		}
}
