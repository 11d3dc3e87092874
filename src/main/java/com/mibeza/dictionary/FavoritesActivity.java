/*
 * Shows the user's favorite dictionary words as a list loaded through the application's
 * DataBaseHelper. Tapping a row either renders the article in a side pane, when the
 * "showArticleNearList" preference is on, or opens WordActivity with the entry in a Bundle.
 * BuildSpannable makes every word of a displayed article clickable; a click stores it in
 * wordtolocate and slides in a top bar whose locate button looks it up through MyApplication and
 * shows the result. The fields word, caseword, direction and dict_id hold the entry currently
 * shown and are shared by the favorite toggles, the speech button and both menus. onResume
 * reapplies font size, theme, full-screen and pane preferences each time the screen returns.
 */
package com.mibeza.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class FavoritesActivity extends Activity {
	/**
	 * Backing list for namesAA, held in the same object, so handlers edit it directly and then
	 * call notifyDataSetChanged; new favorites are inserted at index 0.
	 */
	ArrayList<String> names;
	ListView namesListView;	
	MyCustomAdapter namesAA;
	/**
	 * Replaced in onResume from the "fontsize" preference; used for list rows, row padding and the
	 * article text.
	 */
	Float fontSize = (float) 20;
	/**
	 * Selects one of eight color sets (1 to 8) in onResume and in the adapter; any other value
	 * leaves colors unchanged.
	 */
	Integer themeid = 2;
	/**
	 * descrhtml is the raw article of the current entry and readyhtml its output from
	 * prepareArticle, rendered again on each resume.
	 */
	String descrhtml = "";
	String word = "";
	String readyhtml;
	/**
	 * caseword comes from the tapped row's text or a located word; dbcaseword is the caseword
	 * column read back from the database and is only passed to WordActivity.
	 */
	String caseword = "";
	String dbcaseword = "";
	Integer direction = 0;
	/**
	 * Zero means no entry is displayed, so the favorite button, the favorites menu item and their
	 * toggles do nothing while it stays 0.
	 */
	Integer dict_id = 0;
	/**
	 * Records which context menu was built last (1 for the list, 2 for the article), because both
	 * menus give their items ids starting at 0 and onContextItemSelected must tell them apart.
	 */
	Integer currentContextMenu = 0;
	SpeechSynthesis synthesis;
	private static final String TAG = "Mibeza dictionary";
	/**
	 * Read in onCreate and read again in onResume, so a change made on the settings screen applies
	 * on return.
	 */
	Boolean showArticleNear;
	Context _context;
	private AdView adView;
	/**
	 * Set by a clicked word in the article and read by the locate button.
	 */
	String wordtolocate;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites);
		// Kept for toasts shown from listeners and from the span click handler.
		_context = this.getBaseContext();
		
		// hide wordfind top bar
		FrameLayout wordfind = (FrameLayout) findViewById(R.id.fav_wordtopbar);
		// The top bar stays hidden until a word inside the article is clicked.
		wordfind.setVisibility(View.GONE);

		// Create the AdView and load a request.  
		boolean isinroaming = isRoaming(this.getBaseContext()); //if we're roaming hide ads
		// Ads are not loaded when the isfree string is "false" or when the active network is
		// roaming; the ad layout is then removed from view.
		if (getString(R.string.isfree).equals("false") || isinroaming == true) {
		LinearLayout adlayout = (LinearLayout) FavoritesActivity.this.findViewById(R.id.fav_AdLinearLayout);
		adlayout.setVisibility(View.GONE);
	    }
	    else
	    {
	  	  AdSize banner_size = AdSize.BANNER;
	  	  // Picks the banner by screen size: large screens get IAB_BANNER, extra-large ones
	  	  // IAB_LEADERBOARD, and all others keep BANNER. The masked size can match only one of the
	  	  // two checks.
	  	  if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
	  	    Configuration.SCREENLAYOUT_SIZE_LARGE)
	  	     {
	  		  banner_size = AdSize.IAB_BANNER;
	  	     }
	  	     if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
	  	          Configuration.SCREENLAYOUT_SIZE_XLARGE)
	  	          {
	  	    	  banner_size = AdSize.IAB_LEADERBOARD;
	  	          }
		    String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id);
	
		   // Create the adView
		    adView = new AdView(this, banner_size, MY_AD_UNIT_ID);
		
		   // Lookup the ad LinearLayout
		   
		    LinearLayout adlayout = (LinearLayout) FavoritesActivity.this.findViewById(R.id.fav_AdLinearLayout);
		    adlayout.setVisibility(View.VISIBLE);	    		 		   
		    
		    // Color values from string resources go with the ad request as extras.
		    Map<String, Object> extras = new HashMap<String, Object>( );
		    extras.put( "color_bg" , getString(R.string.bluead_bg) );
		    extras.put( "color_bg_top" , getString(R.string.bluead_bg_top) );
		    extras.put( "color_border" , getString(R.string.bluead_border) );
		    extras.put( "color_link" , getString(R.string.bluead_link) );
		    extras.put( "color_text" , getString(R.string.bluead_text) );
		    extras.put( "color_url" , getString(R.string.bluead_url) );
	
		   // Add the adView to it
		    adlayout.addView(adView);
		    // Initiate a generic request to load it with an ad  
		    AdRequest adRequest = new AdRequest();
		    adRequest.setExtras( extras );
		    adView.loadAd(adRequest);
	    }
		
		// declare the dynamic listview and assign it to our local variable
		names = new ArrayList<String>();
		// The adapter wraps the same list object, so later edits to names appear after
		// notifyDataSetChanged.
		namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);
		namesListView = (ListView) this.findViewById(R.id.fav_listView);
		// The list and the article view both get context menus; onCreateContextMenu tells them
		// apart by view id.
		registerForContextMenu(namesListView);
		// register article view for context menu
		final TextView htmltv = (TextView) findViewById(R.id.fav_textViewHtml);
		registerForContextMenu(htmltv);
		// read show article next to list option from configuration file
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
        // get access to add to favorite button and hide it
        final Button addfavbutton = (Button) this.findViewById(R.id.fav_AddFavButton);
        // The favorite and speech buttons stay hidden until an entry is shown in the side pane.
        addfavbutton.setVisibility(View.GONE);
        // get access to speech button and hide it
        final Button speechbutton = (Button) this.findViewById(R.id.fav_SpeechButton);
        speechbutton.setVisibility(View.GONE);
		// fill out list with a cursor 
		MyApplication appState = ((MyApplication)getApplicationContext());
		// Only the caseword column of each favorite is kept. An empty cursor leaves the list
		// empty, and the cursor is closed before the adapter is attached.
		Cursor cur = appState.getDB().FetchFavorites();
		names.clear();
		if (cur.moveToFirst())
		{
			int casewordColumn = cur.getColumnIndex("caseword");
			do
			{
				String word = cur.getString(casewordColumn);
				names.add(word);
			} while (cur.moveToNext());
		}
		cur.close();
		namesListView.setAdapter(namesAA);
				
		// set add to favorite action
		addfavbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the shown entry: if it is already a favorite it is removed from the
				// database and from the list at the position getPosition finds; otherwise it is
				// stored with its word, direction and id and put at the top of the list. The
				// button background shows the new state.
				if (dict_id.equals(0) == false) {
					MyApplication appState = ((MyApplication)getApplicationContext());
					Boolean isinfav = appState.getDB().IsInFavorites(caseword);
					if (isinfav.equals(true))
					{
						appState.getDB().RemoveWordFromFavorite(caseword);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav) , Toast.LENGTH_SHORT).show();
						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
						// remove also in the list
						names.remove(namesAA.getPosition(caseword));
						namesAA.notifyDataSetChanged();
					}
					else
					{
						appState.getDB().SetFavoriteItemByQuery(word,caseword,direction,dict_id);
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav) , Toast.LENGTH_SHORT).show();
						addfavbutton.setBackgroundResource(R.drawable.favorites);
						// add also in the list
						names.add(0, caseword);
						namesAA.notifyDataSetChanged();
					}
				}
			}
		 });
		// set speech button
		speechbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// check if we can access internet
				boolean isinetconnected = checkInternetConnection(FavoritesActivity.this.getBaseContext());
				if (isinetconnected == true) {
					// initialize text to speech engine
					String ttsvoicetype = getVoiceType();
				    // prepareTTSEngine returns null after an invalid API key, which leads to the
				    // "not initialized" toast here.
				    SpeechSynthesis synthesis = prepareTTSEngine(ttsvoicetype);
				    if (synthesis != null) {
				    	try {
				    		// The spoken text is word, not caseword.
				    		String ttsText = word;
				    		synthesis.speak(ttsText);
				    	} catch (BusyException e) {
				    		e.printStackTrace();
				    		Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
				    	} catch (NoNetworkException e) {
				    		Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
				    	}
				    } else {
						Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
				}
			}
		});
		// set word find button
		Button wordlocatebutton = (Button) findViewById(R.id.fav_LocateButton);
		wordlocatebutton.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		MyApplication appState = ((MyApplication)getApplicationContext());
	     		// setWordToLocate returns the matching Word or null. On a match the shared fields
	     		// are filled from it, the article and header are drawn, the favorite icon is set,
	     		// the entry is added to history, the top bar is hidden and the speech button is
	     		// shown unless the voice type is "none". On null the activity finishes.
	     		Word wordfound = appState.setWordToLocate(wordtolocate);
	     		if (wordfound != null) {
	     			// we can display this word - locate it in the dictionary
	     			// set html contents if word found
	     			descrhtml = wordfound.getDescr();
	     			readyhtml = appState.prepareArticle(descrhtml, themeid);
	     			word = wordfound.getWord();
	     			caseword = wordfound.getCaseWord();
	     			direction = wordfound.getDir();
	     			dict_id = wordfound.getID();
	     			// set right side word and article
	 				TextView htmltv = (TextView) findViewById(R.id.fav_textViewHtml);
	 				TextView wordtv = (TextView) findViewById(R.id.fav_wordtextView);
	 				htmltv.setText(BuildSpannable(readyhtml));
	 				htmltv.setMovementMethod(LinkMovementMethod.getInstance());
	 				wordtv.setText(caseword);
	 				// set add to favorite button
	 				if (dict_id.equals(0) == false) {
	 					Boolean isinfav = appState.getDB().IsInFavorites(caseword);
	 					if(isinfav.equals(true)) {
	 						addfavbutton.setBackgroundResource(R.drawable.favorites);
	 					} else {
	 						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	 					}
	 				}
	 				// add also to history
	     			appState.getDB().SetHistoryItemByQuery(word,caseword,direction,dict_id);
	     			// hide wordfind top bar
	     			FrameLayout wordfind = (FrameLayout) findViewById(R.id.fav_wordtopbar);
	     			wordfind.setVisibility(View.GONE);
	     			
	                // set speech button
	                String ttsvoicetype = getVoiceType();
	                if (ttsvoicetype.equals("none") == true) {
	                	speechbutton.setVisibility(View.GONE);	
	                } else {
	                	speechbutton.setVisibility(View.VISIBLE);	
	                }
	                return;
	     		} else {
	     			finish();
	     		}	
	    	}
	     });
		// set click on list item action
		namesListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,final View view, int position, long id) {
		
				Bundle b = new Bundle();
				// The cast means the root of the row layout must be a TextView; the row's text is
				// the caseword used for the lookup.
				caseword = ((TextView) view).getText().toString();
				//read full data from database
				MyApplication appState = ((MyApplication)getApplicationContext());
				// Only the first matching row is read; if the query returns nothing, the fields
				// keep the values of the entry shown before.
				Cursor cur = appState.getDB().fetchDescrsByQuery(caseword);
				if (cur.moveToFirst())
				{
					int descrColumn = cur.getColumnIndex("descr");
					int wordColumn = cur.getColumnIndex("word");
					int casewordColumn = cur.getColumnIndex("caseword");
					int idColumn = cur.getColumnIndex("_id");
					int directionColumn = cur.getColumnIndex("direction");
					descrhtml = cur.getString(descrColumn);
					word = cur.getString(wordColumn);
					dbcaseword = cur.getString(casewordColumn);
					direction = cur.getInt(directionColumn);
					dict_id = cur.getInt(idColumn);
				}
				cur.close();
				// In side-pane mode the article is drawn here; otherwise the entry's data goes to
				// WordActivity.
				if (showArticleNear == true)
				{
					// set html contents if desired displaying it "near the list"
					readyhtml = appState.prepareArticle(descrhtml, themeid);
					TextView htmltv = (TextView) findViewById(R.id.fav_textViewHtml);
					TextView wordtv = (TextView) findViewById(R.id.fav_wordtextView);
					SharedPreferences sharedprf = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this.getBaseContext());
					Boolean useembeddedfont = sharedprf.getBoolean("useEmbeddedFont", false);
					// The embedded font is optional. If loading it throws, the error text is shown
					// and the preference is set to false (only when the key exists), so later taps
					// do not try again.
					if (useembeddedfont == true) {
						try {	
		                    // use embedded font from assets directory
		                	Typeface tf = Typeface.createFromAsset(getAssets(),
		                    "fonts/DroidSansFallback.ttf");
		                    htmltv.setTypeface(tf);
	                    }
						catch (Exception e) {
		                  	Toast.makeText(getApplicationContext(), e.getMessage() , Toast.LENGTH_SHORT).show();
		                  	// mark in Preferences that embedded font file is not available
		                  	if (sharedprf.contains("useEmbeddedFont") == true) {
			                  	SharedPreferences.Editor editde = sharedprf.edit();
				  			    editde.putBoolean("useEmbeddedFont", false);
				  			    editde.commit();
		                  	}
						}
					}
					htmltv.setText(BuildSpannable(readyhtml));
					htmltv.setMovementMethod(LinkMovementMethod.getInstance());
					wordtv.setText(caseword);
					// set add to favorite button
					Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
					// The favorite button becomes visible on the first tap in side-pane mode, but
					// its icon is updated only when a valid dict_id was read.
					addfavbutton.setVisibility(View.VISIBLE);
					if (dict_id.equals(0) == false) {
						Boolean isinfav = appState.getDB().IsInFavorites(caseword);
						if(isinfav.equals(true)) {
							addfavbutton.setBackgroundResource(R.drawable.favorites);
						} else {
							addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
						}
					}
					// set speech button
					String ttsvoicetype = getVoiceType();
		            if (ttsvoicetype.equals("none") == true) {
		            	speechbutton.setVisibility(View.GONE);	
		            } else {
		            	speechbutton.setVisibility(View.VISIBLE);	
		            }
				}
				else
				{
				// WordActivity gets the database caseword under the key "caseword" and the id
				// under "dictid".
				b.putString("descrhtml", descrhtml);
				b.putString("word", word);
				b.putString("caseword", dbcaseword);
				b.putInt("direction", direction);
				b.putInt("dictid", dict_id);
				Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 0);
				}
		    }
		});
		 
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // List menu: the header is the pressed row's word and the items come from the
	    // favcontextmenu array, each item's id equal to its index.
	    if (v.getId() == R.id.fav_listView) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    	menu.setHeaderTitle(names.get(info.position));	    	
	        String[] menuItems = getResources().getStringArray(R.array.favcontextmenu);
	        for (int i = 0; i<menuItems.length; i++) {
	          menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentContextMenu = 1;
	    }	
	    // Article menu: the header is the current caseword and the items come from
	    // wordcontextmenu.
	    if (v.getId() == R.id.fav_textViewHtml) {	    	
	    	menu.setHeaderTitle(caseword);	    	
	        String[] menuItems = getResources().getStringArray(R.array.wordcontextmenu);
	        for (int i = 0; i<menuItems.length; i++) {
	          menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentContextMenu = 2;
	        return;
	    }	
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is used only for the list menu, where it gives the pressed row's position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Integer menuItemIndex = item.getItemId();
	    // In the list menu, item 0 removes the pressed word from the database and the list; any
	    // other item clears every favorite.
	    if (currentContextMenu.equals(1)){
	        if (menuItemIndex.equals(0)) {
	        	caseword = names.get(info.position);
	        	MyApplication appState = ((MyApplication)getApplicationContext());
	        	appState.getDB().RemoveWordFromFavorite(caseword);
	        	names.remove(info.position);
	        	namesAA.notifyDataSetChanged();    	
	        	}
	        else {
	        	MyApplication appState = ((MyApplication)getApplicationContext());
	        	appState.getDB().ClearFavorites();
	        	names.clear();
	        	namesAA.notifyDataSetChanged();
	        	}
	    }
		if (currentContextMenu.equals(2)){
	        // In the article menu, item 0 copies the caseword followed by the article text to the
	        // clipboard; other items do nothing.
	        if (menuItemIndex.equals(0)) {
	        	TextView htmltv = (TextView) FavoritesActivity.this.findViewById(R.id.fav_textViewHtml);
	        	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        	clipboard.setText(caseword + " " + htmltv.getText());
	        	}
	    }
	    // Returns true in every case, so the selection is always treated as handled.
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.context_menu_fav, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on the third item of context_menu_fav being the add/remove favorite entry. The
		// preference is read again here rather than taken from the field.
		MenuItem addfavmenuitem = menu.getItem(2);
		Boolean showArticleNear = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList", false);
		// The item is shown only when an entry is displayed and side-pane mode is on; its icon and
		// title show whether the current caseword is a favorite.
		if ((dict_id.equals(0) == false) && (showArticleNear.equals(true))) {
			addfavmenuitem.setVisible(true);
			MyApplication appState = ((MyApplication)getApplicationContext());
			Boolean isinfav = appState.getDB().IsInFavorites(caseword);
			if(isinfav.equals(true)) {
				addfavmenuitem.setIcon(R.drawable.favorites);
				addfavmenuitem.setTitle(R.string.removefromfav);
			} else {
				addfavmenuitem.setIcon(R.drawable.favoritesgrey);
				addfavmenuitem.setTitle(R.string.addtofav);
			}
		} else {
			addfavmenuitem.setVisible(false);	
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId())
	    {
	        case R.id.fav_submenu_settings:
	        {
				Intent myIntent = new Intent(getBaseContext(), Preferences.class);
				startActivityForResult(myIntent, 0);
	        	return true;
	        }
	        case R.id.fav_submenu_viewinfo:
	        {
				Intent myIntent = new Intent(getBaseContext(), InfoActivity.class);
				startActivityForResult(myIntent, 0);
	        	return true;
	        }
	        case R.id.fav_submenu_addtofav:
	        {
	        	// Same toggle as the favorite button: the database, the button background and the
	        	// list are updated together.
	        	if (dict_id.equals(0) == false) {
	        		Button addfavbutton = (Button) this.findViewById(R.id.fav_AddFavButton);
	    			MyApplication appState = ((MyApplication)getApplicationContext());
	    			Boolean isinfav = appState.getDB().IsInFavorites(caseword);
	    			if (isinfav.equals(true))
	    			{
	    				appState.getDB().RemoveWordFromFavorite(caseword);
	    				Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav) , Toast.LENGTH_SHORT).show();
	    				addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	    				// remove also in the list
	    				names.remove(namesAA.getPosition(caseword));
	    				namesAA.notifyDataSetChanged();	    	        	
	    			}
	    			else
	    			{
	    				appState.getDB().SetFavoriteItemByQuery(word,caseword,direction,dict_id);
	    				Toast.makeText(getApplicationContext(), getText(R.string.addedtofav) , Toast.LENGTH_SHORT).show();
	    				addfavbutton.setBackgroundResource(R.drawable.favorites);
	    				// add also in the list
	    				names.add(0, caseword);
	    				namesAA.notifyDataSetChanged();
	    			}
	        	}
	            return true;
	        }
	        default:
	            // Other ids go to the default handling.
	            return super.onOptionsItemSelected(item);
	    }
}
	
	public void onResume() {
		super.onResume();
		// when resuming check database
		MyApplication appState = ((MyApplication)getApplicationContext());
		DataBaseHelper db = appState.getDB();
		// The database is opened again if it was closed while the activity was in the background.
		if (db.isOpened() == false) {
			db.openDataBase();
		}
		// check if we have new word to locate
 		if (appState.haveWordToLocate() == true)
 		{
 			// finish() does not return early, so the refresh below still runs before the activity
 			// closes.
 			this.finish();
 		}
		// refresh the list and update displayed fields
		namesAA.notifyDataSetChanged();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The font size is stored as a string; Float.valueOf throws NumberFormatException on text
		// that is not a number.
		String fsize = sharedPreferences.getString("fontsize", "20");
		fontSize = Float.valueOf(fsize);
		// read configuration file for action settings
		showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
		LinearLayout right_lo = (LinearLayout) this.findViewById(R.id.fav_rightLinearLayout);
		// The right pane holds the word header and article and is shown only in side-pane mode.
		if (showArticleNear) {
			right_lo.setVisibility(android.view.View.VISIBLE);
		}
		else {
			right_lo.setVisibility(android.view.View.GONE);
		}
		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// update colors
		LinearLayout tl = (LinearLayout) findViewById(R.id.fav_topLinearLayout);
		String theme = sharedPreferences.getString("listTheme", "2");
		themeid = Integer.valueOf(theme);
		TextView word = (TextView) findViewById(R.id.fav_wordtextView);
		TextView htmltv = (TextView) findViewById(R.id.fav_textViewHtml);
		// The word header is two points larger than the article, for example 22 against 20.
		word.setTextSize(fontSize + 2);
		htmltv.setTextSize(fontSize);
		word.setText(this.caseword);
		// The article is rendered again on every resume so that theme and font changes take
		// effect.
		readyhtml = appState.prepareArticle(this.descrhtml, this.themeid);
		htmltv.setText(BuildSpannable(readyhtml));
		htmltv.setMovementMethod(LinkMovementMethod.getInstance());
		// Themes 1 to 8 set the window background, top bar and text colors; other values keep the
		// current colors.
		switch (themeid) {
			case 1: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
				tl.setBackgroundResource(R.drawable.topbg_black);		
				word.setTextColor(getResources().getColor(R.color.blackword));
				htmltv.setTextColor(getResources().getColor(R.color.blackdescr));
				break;
			}
			case 2: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_blue);
				tl.setBackgroundResource(R.drawable.topbg_blue);		
				word.setTextColor(getResources().getColor(R.color.blueword));
				htmltv.setTextColor(getResources().getColor(R.color.bluedescr));
				break;
			}
			case 3: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_green);
				tl.setBackgroundResource(R.drawable.topbg_green);		
				word.setTextColor(getResources().getColor(R.color.greenword));
				htmltv.setTextColor(getResources().getColor(R.color.greendescr));
				break;
			}
			case 4: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_grey);
				tl.setBackgroundResource(R.drawable.topbg_grey);		
				word.setTextColor(getResources().getColor(R.color.greyword));
				htmltv.setTextColor(getResources().getColor(R.color.greydescr));
				break;
			}
			case 5: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_orange);
				tl.setBackgroundResource(R.drawable.topbg_orange);		
				word.setTextColor(getResources().getColor(R.color.orangeword));
				htmltv.setTextColor(getResources().getColor(R.color.orangedescr));
				break;
			}
			case 6: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_pink);
				tl.setBackgroundResource(R.drawable.topbg_pink);		
				word.setTextColor(getResources().getColor(R.color.pinkword));
				htmltv.setTextColor(getResources().getColor(R.color.pinkdescr));
				break;
			}
			case 7: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_purple);
				tl.setBackgroundResource(R.drawable.topbg_purple);		
				word.setTextColor(getResources().getColor(R.color.purpleword));
				htmltv.setTextColor(getResources().getColor(R.color.purpledescr));
				break;
			}
			case 8: {
				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_white);
				tl.setBackgroundResource(R.drawable.topbg_white);		
				word.setTextColor(getResources().getColor(R.color.whiteword));
				htmltv.setTextColor(getResources().getColor(R.color.whitedescr));
				break;
			}
		}
	}
	
	//method to check for roaming, used to decide whether ads are shown
	public static boolean isRoaming(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when an active network exists and reports roaming; with no active network the
        // result is false.
        return ((conMgr.getActiveNetworkInfo() != null)
                && (conMgr.getActiveNetworkInfo().isRoaming()));
    }
	
	//method checks for Internet connection availability
  	public static boolean checkInternetConnection(Context context) {
          ConnectivityManager conMgr = (ConnectivityManager)
        		  context.getSystemService(Context.CONNECTIVITY_SERVICE);

          // True only when an active network exists, is available and is connected; every other
          // branch returns false.
          if (conMgr.getActiveNetworkInfo() != null
                  && conMgr.getActiveNetworkInfo().isAvailable()
                  && conMgr.getActiveNetworkInfo().isConnected()) {
              return true;
          } else if (conMgr.getActiveNetworkInfo() == null) {
              return false;
          }
          return false;
      }
  	
  	//method resolves TTS language
  	private String getVoiceType()
  	{
  		// Direction 1 uses the direction1locale string and any other value uses direction2locale.
  		// The two-letter code is mapped to a voice name, for example "FR" to "eurfrenchfemale". An
  		// unknown code leaves "none", which keeps the speech button hidden.
  		String voice = "none";
 		String langID = "";
  		if (direction.intValue() == 1) {
  			langID = getString(R.string.direction1locale);
  		} else {
  			langID = getString(R.string.direction2locale);
  		}
  		if(langID.equals("EN"))
  			voice = "ukenglishfemale";
  		if(langID.equals("ZH"))
  			voice = "chchinesefemale";
  		if(langID.equals("HK"))
  			voice = "hkchinesefemale";
  		if(langID.equals("TW"))
  			voice = "twchinesefemale";
  		if(langID.equals("JP"))
  			voice = "jpjapanesefemale";
  		if(langID.equals("KR"))
  			voice = "krkoreanfemale";
  		if(langID.equals("HU"))
  			voice = "huhungarianfemale";
  		if(langID.equals("PT"))
  			voice = "eurportuguesefemale";
  		if(langID.equals("CZ"))
  			voice = "eurczechfemale";
  		if(langID.equals("DA"))
  			voice = "eurdanishfemale";
  		if(langID.equals("FI"))
  			voice = "eurfinnishfemale";
  		if(langID.equals("FR"))
  			voice = "eurfrenchfemale";
  		if(langID.equals("NO"))
  			voice = "eurnorwegianfemale";
  		if(langID.equals("NL"))
  			voice = "eurdutchfemale";
  		if(langID.equals("PL"))
  			voice = "eurpolishfemale";
  		if(langID.equals("IT"))
  			voice = "euritalianfemale";
  		if(langID.equals("TR"))
  			voice = "eurturkishfemale";
  		if(langID.equals("EL"))
  			voice = "eurgreekfemale";
  		if(langID.equals("DE"))
  			voice = "eurgermanfemale";
  		if(langID.equals("RU"))
  			voice = "rurussianfemale";
  		if(langID.equals("SW"))
  			voice = "swswedishfemale";
  		if(langID.equals("AR"))
  			voice = "arabicmale";
  		return voice;
  	}
  	
  	// initiate iSpeech engine with specified parameters
  	private SpeechSynthesis prepareTTSEngine(String voice)
  	{
  		SpeechSynthesis synthesis = null;
  		try {
  			// Gets the engine for this activity, attaches a listener that only logs playback
  			// events and sets the voice. On InvalidApiKeyException it shows a toast and returns
  			// null.
  			synthesis = SpeechSynthesis.getInstance(this);
  			synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
  				@Override
  				public void onPlaySuccessful() {
  					Log.i(TAG, "onPlaySuccessful");
  				}

  				@Override
  				public void onPlayStopped() {
  					Log.i(TAG, "onPlayStopped");
  				}
  			  
  				@Override
  				public void onPlayStart() {
  					Log.i(TAG, "onPlayStart");
  				}

  				@Override
  				public void onPlayFailed(Exception e) {
  					Log.e(TAG, "onPlayFailed");
  					e.printStackTrace();
  				}

  				@Override
  				public void onPlayCanceled() {
  					Log.i(TAG, "onPlayCanceled");
  				}
  			});
  				synthesis.setVoiceType(voice);
  		} catch (InvalidApiKeyException e) {
  			Log.e(TAG, "Invalid API key\n"+e.getStackTrace());
  			Toast.makeText(_context, "ERROR: Invalid API key",Toast.LENGTH_LONG).show();
  			synthesis = null;  		
  		}
  		return synthesis;
  	}
  	
	/**
	 * Turns the prepared HTML into styled text and gives each word its own clickable span. Text
	 * between "[" and "]" is skipped, and at most the first 6000 characters are scanned.
	 */
	public SpannableStringBuilder BuildSpannable(String readyhtml) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(Html.fromHtml(readyhtml));
		String s = stringBuilder.toString();
		String stmp;
		boolean transkropened = false;
		int i, it, j;
		// maxlength is the last index scanned; a 10-character string gives 9.
		int maxlength = s.length() - 1;

		// For long text the cut point at 6000 moves back to the nearest delimiter, so the last
		// linked word is not split; for example, if index 6000 falls inside "example" the scan
		// stops at the space before it.
		if (maxlength > 6000) {
			// We place limit of maximum 6000 symbols in article so no links will appear after 6000 symbol
			maxlength = 6000;
			//get fully word at end
			i = maxlength;
			stmp = s.substring(i, i + 1);
			while ((stmp.equals(" ") == false) && (stmp.equals("[") == false) 
					&& (stmp.equals("{") == false) 
					&& (stmp.equals("}") == false)
					&& (stmp.equals("(") == false) 
					&& (stmp.equals(")") == false) 
					&& (stmp.equals("&") == false) 
					&& (stmp.equals("|") == false) 
					&& (stmp.equals("/") == false)  
					&& (stmp.equals("\\") == false) 
					&& (stmp.equals("\n") == false)) {
				i--;
				stmp = s.substring(i, i + 1);
			}
			maxlength = i;
		}

		// beg is the start index of the current token, or -1 when no token is open.
		int beg = -1;
		for (i = 0; i <= maxlength; i++) {
			// A "[" opens a skipped section: if a token is open, the "[" closes it; while no token
			// is open, characters inside the brackets start none. The closing "]" is checked at
			// the end of the step, so the first token can start only on the next character.
			if (s.substring(i, i + 1).equals("["))
				transkropened = true;
			// Any character can start a token, delimiters included, so after two delimiters in a
			// row the span begins on the second one; the filter below still keeps only the
			// letters.
			if ((transkropened == false) || (beg >= 0) || (i == maxlength)) {
				if (beg == -1)
					beg = i;
				else {
					stmp  = s.substring(i, i + 1);
					if ((stmp.equals(" ")) || (stmp.equals("["))
							|| (stmp.equals("{")) || (stmp.equals("}"))
							|| (stmp.equals("(")) || (stmp.equals(")"))
							|| (stmp.equals("&")) || (stmp.equals("|"))
							|| (stmp.equals("/")) || (stmp.equals("\\"))
							|| (stmp.equals("\n")) || (i == maxlength)) {
						String wrd;
						wrd = s.substring(beg, i);
						it = i;
						// At the last index the end is moved one step to include that character,
						// because there is no delimiter after it.
						if (i == maxlength) {
							it = i + 1;
							wrd = s.substring(beg, it);
						}
						// remove all non words character from wrd variable
						String newwrd = "";
						// Keeps only letters, hyphens and apostrophes; for example the token
						// "word," gives "word", and a token with no letters gets no span.
						for (j = 0; j <= (wrd.length() - 1); j++) {
							char c = wrd.charAt(j);
							if ((Character.isLetter(c)) || (c == '-') || (c == '\'')) {
								newwrd = newwrd.concat(wrd.substring(j, j + 1));
							}
						}
						if (newwrd.length() > 0) {
							final String word = newwrd;
							ClickableSpan clickableSpan = new NonUnderlinedClickableSpan(newwrd, this) {
								// A click puts the word into the search field, stores it for the
								// locate button and slides in the top bar; the lookup itself waits
								// for the locate button.
								public void onClick(View widget) {
									TextView wordtextview = (TextView) findViewById(R.id.fav_wordSrch);
									wordtextview.setText(word);
									wordtolocate = word;
									// show wordfind top bar
					                FrameLayout wordfind = (FrameLayout) findViewById(R.id.fav_wordtopbar);
					                Animation slideDown = AnimationUtils.loadAnimation(_context, R.anim.slide_down_in);
					                wordfind.startAnimation(slideDown); 
					                wordfind.setVisibility(View.VISIBLE);
								}
							};
							// The indices are valid for the builder because s is its own toString,
							// so positions in s and in the styled text match.
							stringBuilder.setSpan(clickableSpan, beg, it,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						beg = -1;
					} 
				}
			}
			if ((transkropened == true) && (s.substring(i, i + 1).equals("]"))) {
				transkropened = false;
			}
		}
		return stringBuilder;
	}	
	
	/**
	 * Adapter that inflates a new row on every call without reusing convertView, and reads the
	 * text straight from the outer names list. Font size, padding and the theme text color are
	 * applied on each call.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,   ArrayList<String> names) {
            super(context, textViewResourceId, names); 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = getLayoutInflater().inflate(R.layout.row, parent, false);

            TextView label = (TextView)row.findViewById(R.id.listrowlabel);
            label.setText(names.get(position));
            label.setTextSize(fontSize);
            // Padding is half the font size, cut down to an integer; 20 gives 10 and 15 gives 7.
            Integer padding = (int)(fontSize/2);           
            label.setPadding(padding,padding,padding,padding);
            
    		// set colors
            switch (themeid) {
            	case 1: {
            		label.setTextColor(getResources().getColor(R.color.blacktext));
            		break;
            	}
            	case 2: {
            		label.setTextColor(getResources().getColor(R.color.bluetext));
            		break;
            	}
            	case 3: {
            		label.setTextColor(getResources().getColor(R.color.greentext));
            		break;
            	}
            	case 4: {
            		label.setTextColor(getResources().getColor(R.color.greytext));
            		break;
            	}
            	case 5: {
            		label.setTextColor(getResources().getColor(R.color.orangetext));
            		break;
            	}
            	case 6: {
            		label.setTextColor(getResources().getColor(R.color.pinktext));
            		break;
            	}
            	case 7: {
            		label.setTextColor(getResources().getColor(R.color.purpletext));
            		break;
            	}
            	case 8: {
            		label.setTextColor(getResources().getColor(R.color.whitetext));
            		break;
            	}
            }
            
            return row;
        }
	}

}
