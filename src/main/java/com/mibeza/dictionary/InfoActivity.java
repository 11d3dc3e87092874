package com.mibeza.dictionary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends Activity {
	
	Float fontSize = Float.valueOf(20);
	Integer themeid = 2;

	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
        
        TextView htmltv = (TextView) findViewById(R.id.info_textViewHtml);
        
        String versionName, versionNumS;
        Integer versionNum;
        
        try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			versionNum = pinfo.versionCode;
			versionNumS = versionNum.toString();
			// Joins versionName and versionCode: "2.1" with code 7 gives "2.1.7".
			versionName = versionName.concat(".").concat(versionNumS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback used when the package lookup fails.
			versionName = "1.0";
		} 
        
        // The pieces are joined with <br /> tags, and Html.fromHtml turns them into styled text.
        String html = getString(R.string.description) + "<br /><br />" + "Database version: " + getString(R.string.version) + "<br />" + "Program version: " + versionName + "<br />" + getString(R.string.copyright);
        
        htmltv.setText(Html.fromHtml(html));
        
    	TextView linktextView = (TextView) findViewById(R.id.info_textLinkHtml);
    	linktextView.setText(Html.fromHtml("<a href=\"http://" + getString(R.string.link) + "\">" + getString(R.string.link) + "</a>"));
    	// Makes URLs found in the shown text clickable.
    	Linkify.addLinks(linktextView, Linkify.ALL);
        
        // Only the exact string "false" hides the link. Any other value shows it.
        if (getString(R.string.isfree).equals("false"))
        	((TextView) findViewById(R.id.info_getFull)).setVisibility(View.GONE);
        else {
        	TextView linktofulltextView = (TextView) findViewById(R.id.info_getFull);
        	linktofulltextView.setVisibility(View.VISIBLE);
        	linktofulltextView.setText(Html.fromHtml("<a href=\"market://details?id=" + getString(R.string.linktofull) + "\">" + getString(R.string.get_full_version) + "</a>"));
        	// Without LinkMovementMethod, taps on the anchor would not open it.
        	linktofulltextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    @Override
	public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String fsize = sharedPreferences.getString("fontsize", "20");
        // The preference is stored as a string. A non-numeric value makes Float.valueOf throw.
        fontSize = Float.valueOf(fsize);
        
        Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
        
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.info_topLinearLayout);
        // Fullscreen hides the top bar and sets the window flag. The else branch undoes both, so a
        // changed preference takes effect on resume.
        if (fullScreen) {
    		topLayout.setVisibility(View.GONE);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
    		topLayout.setVisibility(View.VISIBLE);
    	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        };
        
        // Black backgrounds are always applied here, whatever themeid holds.
        getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
        topLayout.setBackgroundResource(R.drawable.topbg_black);
       
    }
    
}
