/*
 * Shows the stored lookup history as a list and, when the showArticleNearList preference is on,
 * renders the tapped entry's article in a side pane; otherwise it passes the article to
 * WordActivity in a Bundle. The fields word, caseword, direction, dict_id, descrhtml and readyhtml
 * hold the current article and are shared by the click handlers, menus and onResume, which
 * re-renders it with the current font size and theme. BuildSpannable makes article words
 * clickable; a click opens a search bar whose locate button loads a word through MyApplication and
 * records it in history.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

public class HistoryActivity extends Activity  {
	ListView namesListView;
	ArrayList<String> names;
	MyCustomAdapter namesAA;
	Context _context;
    SpeechSynthesis synthesis;
	private static final String TAG = "Mibeza dictionary";
	private AdView adView;
	Boolean showArticleNear;
	/**
	 * Text size for list rows and the article, read from the "fontsize" preference in onResume;
	 * rows use it directly and the headword view uses it plus 2.
	 */
	Float fontSize=(float) 20;	
	/**
	 * Colour theme from the "listTheme" preference, 1 to 8; any other value matches no switch
	 * case, so the colours already set stay in place.
	 */
	Integer themeid=2;
	/**
	 * Article HTML after appState.prepareArticle, kept so onResume can render it again with a
	 * changed theme.
	 */
	String readyhtml;
	/**
	 * Word waiting for the locate button, set when a clickable word in the article is tapped.
	 */
	String wordtolocate;
	String descrhtml="", word="", dbcaseword="";
	/**
	 * dict_id stays 0 until an article is loaded, and every favorites action is skipped while it
	 * is 0; direction picks which locale string getVoiceType reads (1 or anything else).
	 */
	Integer direction=0, dict_id=0;
	String caseword="";
	/**
	 * Set by onCreateContextMenu to 1 for the history list menu or 2 for the article text menu, so
	 * onContextItemSelected can tell which array the item ids index into.
	 */
	Integer currentContextMenu=0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);
		_context = getBaseContext();
        
		FrameLayout wordfind=(FrameLayout) findViewById(R.id.hist_wordtopbar);
		// The search bar stays hidden until a word in the article is tapped.
		wordfind.setVisibility(View.GONE);
		
		boolean isinroaming = isRoaming(getBaseContext());
		
		// Ads load only when the isfree string resource is not "false" and the active network is
		// not roaming; otherwise the ad container is hidden so it takes no space.
		if (!getString(R.string.isfree).equals("false") && !isinroaming){
	          AdSize banner_size= AdSize.BANNER;

	          // The banner size follows the screen size class: large screens get IAB_BANNER,
	          // extra-large get IAB_LEADERBOARD, and every other size keeps the default BANNER.
	          if ((getResources().getConfiguration().screenLayout &          
	        		     Configuration.SCREENLAYOUT_SIZE_MASK) == 
	        		         Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        		         banner_size=AdSize.IAB_BANNER;
	          } 
	          if ((getResources().getConfiguration().screenLayout &          
	        		     Configuration.SCREENLAYOUT_SIZE_MASK) == 
	        		         Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	        		         banner_size=AdSize.IAB_LEADERBOARD;
	          } 	
	    		String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id);
	    		// Create an ad.
	    		adView = new AdView(this, banner_size, MY_AD_UNIT_ID);

	    		// Add the adView to it
	            LinearLayout adlayout=(LinearLayout) findViewById(R.id.hist_AdLinearLayout);
	            adlayout.setVisibility(View.VISIBLE);
	            
	            // Colour strings from resources are passed as extras on the ad request.
	            Map<String, Object> extras = new HashMap<String, Object>();
	            extras.put("color_bg", getString(R.string.bluead_bg));
	            extras.put("color_bg_top", getString(R.string.bluead_bg_top));
	            extras.put("color_border", getString(R.string.bluead_border));
	            extras.put("color_link", getString(R.string.bluead_link));
	            extras.put("color_text", getString(R.string.bluead_text));
	            extras.put("color_url", getString(R.string.bluead_url));
	            adlayout.addView(adView);

	    		// Initiate a generic request to load it with an ad.
	      		AdRequest adRequest = new AdRequest();
	            adRequest.setExtras(extras);
	    		adView.loadAd(adRequest);
		} else {
	          LinearLayout adlayout=(LinearLayout) findViewById(R.id.hist_AdLinearLayout);
	          adlayout.setVisibility(View.GONE);
		}	
		
		names = new ArrayList<String>();
        // The adapter wraps the same names list the rest of the class edits, so changes to names
        // followed by notifyDataSetChanged show up in the list.
        this.namesAA = new MyCustomAdapter(getApplicationContext(), 
				R.layout.row, names);		
        this.namesListView = (ListView) this.findViewById(R.id.hist_listView);	
        
    	// Register the ListView  for Context menu  
    	registerForContextMenu(namesListView); 	
    	
    	TextView htmltv=(TextView) findViewById(R.id.hist_textViewHtml);
    	
    	// The article view is also registered, so a long press on it opens the copy menu built in
    	// onCreateContextMenu.
    	registerForContextMenu(htmltv); 	
        
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showArticleNear=sharedPreferences.getBoolean("showArticleNearList", false);
				
        Button addfavbutton=(Button) findViewById(R.id.hist_AddFavButton);
  	    	// Both buttons stay hidden until an article is shown in the side pane or located; they
  	    	// are made visible there.
  	    	addfavbutton.setVisibility(View.GONE);

  	    Button speechbutton=(Button) findViewById(R.id.hist_SpeechButton);
  	    	speechbutton.setVisibility(View.GONE);
	  	
        MyApplication appState = ((MyApplication)getApplicationContext());
        // Each history row adds its caseword value to names in cursor order; an empty cursor
        // leaves the list empty. The cursor is closed before the adapter is attached.
        Cursor cur=appState.getDB().FetchHistory();

		names.clear();
		if (cur.moveToFirst()) {
			int casewordColumn = cur.getColumnIndex("caseword"); 
			do {
		      String word = cur.getString(casewordColumn);
		      names.add(word);
			} while (cur.moveToNext());
		}
		cur.close();
        this.namesListView.setAdapter(this.namesAA);		
        
	    addfavbutton.setOnClickListener(new View.OnClickListener() {
	   	@Override
		public void onClick(View v) {
			// A dict_id of 0 means no article is loaded, so the click does nothing. Otherwise it
			// toggles the favorite state for caseword and switches the button icon to match.
			if (!dict_id.equals(0)) {
		    	MyApplication appState = ((MyApplication)getApplicationContext());		    	
		    	Boolean isinfav=appState.getDB().IsInFavorites(caseword);
		    	if (isinfav.equals(true)){
		    		appState.getDB().RemoveWordFromFavorite(caseword);	    		
		    		Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
		    		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		    	} else {
		    		appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id);
		    		Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
		    		addfavbutton.setBackgroundResource(R.drawable.favorites);
		    	}
			}
		}		
	    });	    

	    speechbutton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {

	  		  // Speech needs a live connection, so this is checked first; without one a toast is
	  		  // shown and no engine is created.
	  		  boolean isinetconnected=checkInternetConnection(getBaseContext());
	    		 
	  		  if (isinetconnected) {
	  				String voiceType=getVoiceType();			
	  				// prepareTTSEngine returns null when the API key is rejected, which leads to
	  				// the "not initialised" toast below.
	  				SpeechSynthesis synthesis = prepareTTSEngine(voiceType);
	  				if (synthesis != null) {
	  					try {
	  						// The text spoken is the word field of the current article, not the
	  						// tapped or located word.
	  						String ttsText= word;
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
	    
	    Button wordlocatebutton=(Button) findViewById(R.id.hist_LocateButton);
	    wordlocatebutton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	MyApplication appState = ((MyApplication)getApplicationContext());
	        	// setWordToLocate returns the matching Word or null. On a match the
	        	// current-article fields are replaced, the article is rendered and the word is
	        	// added to history. On null the activity finishes.
	        	Word wordfound=appState.setWordToLocate(wordtolocate);
	        	if (wordfound != null) {
	        		
		    		descrhtml=wordfound.getDescr();		    		
		    		
		    		readyhtml = appState.prepareArticle(descrhtml, themeid);

		    		word=wordfound.getWord();
		    		caseword=wordfound.getCaseWord();
		    		direction=wordfound.getDir();
		    		dict_id=wordfound.getID();
	        		
		        	TextView htmltv=(TextView) findViewById(R.id.hist_textViewHtml);
		        	TextView wordtv=(TextView) findViewById(R.id.hist_wordtextView);
	       		
		    		htmltv.setText(BuildSpannable(readyhtml));
		    		htmltv.setMovementMethod(LinkMovementMethod.getInstance());	       		
		    		
		    		wordtv.setText(caseword);
		    		
		    		// The favorite icon is only refreshed for a real dictionary entry; with
		    		// dict_id 0 it keeps its previous state.
		    		if (!dict_id.equals(0)) {
				    	Boolean isinfav=appState.getDB().IsInFavorites(caseword);
				    	if (isinfav.equals(true)){
				    		addfavbutton.setBackgroundResource(R.drawable.favorites);
				    	} else {
				    		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				    	}
		    		}	
		    		
		    		appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id);
		    		
		    		FrameLayout wordfind=(FrameLayout) findViewById(R.id.hist_wordtopbar);
		    		// Hiding the search bar again after a successful lookup means the next article
		    		// word tap has to open it anew.
		    		wordfind.setVisibility(View.GONE);
		    		
		    		if (getVoiceType().equals("none")) {
		    		  	    speechbutton.setVisibility(View.GONE);
		    		} else {
		    		  	    speechbutton.setVisibility(View.VISIBLE);
		    		}		    		
		    		
	        	}
	        	else {
	        		finish();
	        	}		
	        }			    	
	    });
	    
	    namesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {
			    Bundle bundle = new Bundle();
			    // The row text is the caseword shown in the list, and it is used as the database
			    // key for fetching the article.
			    caseword=((TextView) view).getText().toString();
				MyApplication appState = ((MyApplication)getApplicationContext());
				// Only the first matching row is read. If the query returns no rows, descrhtml,
				// word, direction and dict_id keep the previous article's values.
				Cursor cur=appState.getDB().fetchDescrsByQuery(caseword);
         		
				if (cur.moveToFirst()) {
    			    int descrColumn = cur.getColumnIndex("descr");
                    int wordColumn = cur.getColumnIndex("word");
                    int casewordColumn = cur.getColumnIndex("caseword");
                    int idColumn = cur.getColumnIndex("_id");
                    int directionColumn = cur.getColumnIndex("direction");
    			        	
                    descrhtml=cur.getString(descrColumn);
                    word=cur.getString(wordColumn);
                    // dbcaseword holds the database spelling and is what goes into the Bundle,
                    // while the side pane shows the tapped list text in caseword.
                    dbcaseword=cur.getString(casewordColumn);
                    direction=cur.getInt(directionColumn);
                    dict_id=cur.getInt(idColumn);
				}
				cur.close();
		    	// With the side-pane preference the article renders in this screen; otherwise the
		    	// loaded values go to WordActivity and nothing here is redrawn.
		    	if (showArticleNear) {
		    		readyhtml = appState.prepareArticle(descrhtml, themeid);
		    		
		        	TextView htmltv=(TextView) findViewById(R.id.hist_textViewHtml);
		        	TextView wordtv=(TextView) findViewById(R.id.hist_wordtextView);	      		
		    		
		    		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    		Boolean useembeddedfont=sharedPreferences.getBoolean("useEmbeddedFont", false);
		    		
		    		// If loading the bundled font fails, the error is shown and the preference is
		    		// stored as false, so later taps do not try again.
		    		if (useembeddedfont){
		    			try{
		    				Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/DroidSansFallback.ttf");
		    				htmltv.setTypeface(tf);
		    			} catch (Exception e) {
		    				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		    				if (sharedPreferences.contains("useEmbeddedFont")){
		    					SharedPreferences.Editor editor = sharedPreferences.edit();
		    					editor.putBoolean("useEmbeddedFont", false);
		    					editor.commit(); 			    			
		    				}	
		    			}			    			
		    		}
		    		
		    		htmltv.setText(BuildSpannable(readyhtml));
		    		htmltv.setMovementMethod(LinkMovementMethod.getInstance());	       		
		    		
		    		wordtv.setText(caseword);
		    		Button addfavbutton=(Button) findViewById(R.id.hist_AddFavButton);
		    		addfavbutton.setVisibility(View.VISIBLE);
	    		
		    		if (!dict_id.equals(0)) {
				    	Boolean isinfav=appState.getDB().IsInFavorites(caseword);
				    	if (isinfav.equals(true)){
				    		addfavbutton.setBackgroundResource(R.drawable.favorites);
				    	} else {
				    		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				    	}
		    		}	
  		    	  
		            String voicestr=getVoiceType();
 	
		    	  // getVoiceType returns "none" for any locale code it does not map, and then the
		    	  // speech button is hidden.
		    	  if (voicestr.equals("none")) {
		    		  	    speechbutton.setVisibility(View.GONE);
		    	  } else {
		    		  	    speechbutton.setVisibility(View.VISIBLE);
		    	  } 	

			    } else {
					bundle.putString("descrhtml", descrhtml);
					bundle.putString("word", word);
					bundle.putString("caseword", dbcaseword);
					bundle.putInt("direction", direction);
					bundle.putInt("dictid", dict_id);
	
					Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
					myIntent.putExtras(bundle);		    	
					// Opened with request code 0, the same code used for the settings and info
					// screens; onActivityResult is not overridden here.
					HistoryActivity.this.startActivityForResult(myIntent, 0);		    	
			    }			    	    		    
			  }
	    });			    
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
	  String[] menuItems;
	  int i;
	  // Each menu's item ids are the indexes into its string array (0, 1, ...), which is what
	  // onContextItemSelected compares against.
	  if (v.getId()==R.id.hist_listView) {
	    // For the list view, menuInfo carries the long-pressed row position, so the menu header
	    // shows that history entry.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;  
		menu.setHeaderTitle(names.get(info.position));       
	    menuItems = getResources().getStringArray(R.array.histcontextmenu);  
	    for (i = 0; i<menuItems.length; i++) {  
	    	menu.add(Menu.NONE, i, i, menuItems[i]);  
	    }  
	    this.currentContextMenu=1;
      }
	  
	  if (v.getId()==R.id.hist_textViewHtml) {
		menu.setHeaderTitle(caseword);       
	    menuItems = getResources().getStringArray(R.array.wordcontextmenu);  
	    for (i = 0; i<menuItems.length; i++) {  
	    	menu.add(Menu.NONE, i, i, menuItems[i]);  
	    }  
	    this.currentContextMenu=2;
	  }	  
	  
	  return;
	} 
	
	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
  	  // info is only read in the list branch, where the menu was opened from the ListView and so
  	  // carries a row position.
  	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();   
	  Integer menuItemIndex = item.getItemId();  
	  if (this.currentContextMenu.equals(1)) {
		  // Item 0 deletes just the pressed entry from the database and from names. Any other id
		  // clears the whole history table and empties the list.
		  if (menuItemIndex.equals(0)) {  
			caseword=names.get(info.position);
			MyApplication appState = ((MyApplication)getApplicationContext());
		    appState.getDB().RemoveWordFromHistory(caseword);
		    // Removing by position keeps names aligned with the adapter rows; notifyDataSetChanged
		    // then redraws the list.
		    names.remove(info.position);
	  	    namesAA.notifyDataSetChanged();
		  } else {  
			MyApplication appState = ((MyApplication)getApplicationContext());
			appState.getDB().ClearHistory();
			names.clear();
	    	namesAA.notifyDataSetChanged();
		  }
	  }
	  // The article menu acts only on item 0, which copies the headword, a space and the displayed
	  // article text to the clipboard.
	  if (this.currentContextMenu.equals(2)) {
		  if (menuItemIndex.equals(0)){
			  
			TextView htmltv=(TextView) findViewById(R.id.hist_textViewHtml);
		  
			ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(caseword+" "+htmltv.getText());
		  }
	  }
	  return true;  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		  MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.layout.context_menu_hist, menu);
		  return true;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		// The favorites entry is assumed to be the third item (index 2) of the inflated menu.
		MenuItem addfavmenuitem=menu.getItem(2);
		
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	Boolean showArticleNear=sharedPreferences.getBoolean("showArticleNearList", false);
    	
    	// The favorites entry is hidden when no article is loaded or the side pane is off;
    	// otherwise its icon and title show whether caseword is already a favorite.
    	if (dict_id.equals(0) || showArticleNear.equals(false)) {
    		addfavmenuitem.setVisible(false);
    	} else {
    		addfavmenuitem.setVisible(true);
		    MyApplication appState = ((MyApplication)getApplicationContext());		    	
		    Boolean isinfav=appState.getDB().IsInFavorites(caseword);
		    if (isinfav.equals(true)){
		    	    addfavmenuitem.setIcon(R.drawable.favorites);
    				addfavmenuitem.setTitle(R.string.removefromfav);
		    } else {
		    	    addfavmenuitem.setIcon(R.drawable.favoritesgrey);
    				addfavmenuitem.setTitle(R.string.addtofav);
		    }
    	}
		return true;	    
	}		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		switch (item.getItemId()) {
		case R.id.hist_submenu_settings:
		 {
			Intent	myIntent = new Intent(getBaseContext(), Preferences.class);
			this.startActivityForResult(myIntent, 0);   	    					    						 
			break;
		 }
		case R.id.hist_submenu_viewinfo:
		 {
			Intent	myIntent=new Intent(getBaseContext(), InfoActivity.class);
			this.startActivityForResult(myIntent, 0);   	    					    						 
			break;
		 }
		case R.id.hist_submenu_addtofav:  		
  			// Same toggle as the favorites button, skipped while dict_id is 0.
  			if (!dict_id.equals(0)) {
  				Button addfavbutton=(Button) findViewById(R.id.hist_AddFavButton);
			    MyApplication appState = ((MyApplication)getApplicationContext());		    	
			    Boolean isinfav=appState.getDB().IsInFavorites(caseword);
			    if (isinfav.equals(true)){
			    	appState.getDB().RemoveWordFromFavorite(caseword);	    		
			    	Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
			    	addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
			    } else {
			    	appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id);
			    	Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
			    	addfavbutton.setBackgroundResource(R.drawable.favorites);
				}
  			}					    								 
  			break;
		default:
			// Unhandled ids go to the superclass, which returns false for them.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}		
	
	
	/**
	 * Row adapter that styles each history entry with the activity's current fontSize and themeid,
	 * so rows redrawn after a preference change pick up the new values.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId, 
		         ArrayList<String> names) {
		    super(context, textViewResourceId, names); 
	
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		  LayoutInflater inflater = getLayoutInflater();
		  // A new row is inflated on every call and convertView is not reused.
		  View row = inflater.inflate(R.layout.row, parent, false);
		  TextView label = (TextView) row.findViewById(R.id.listrowlabel);
		  label.setText(names.get(position));
		  label.setTextSize(fontSize);
		  
  		  // Padding is half the font size, cut to an int: size 20 gives 10 on each side, size 15
  		  // gives 7.
  		  Integer padding=(int) (fontSize/2);
  		  label.setPadding(padding, padding, padding, padding);

  		  // Only themes 1 to 8 set a colour; any other id keeps the row layout's own text colour.
  		  switch(themeid)
		    {
		      case 1: label.setTextColor(getResources().getColor(R.color.blacktext)); break;
		      case 2: label.setTextColor(getResources().getColor(R.color.bluetext)); break;
		      case 3: label.setTextColor(getResources().getColor(R.color.greentext)); break;
		      case 4: label.setTextColor(getResources().getColor(R.color.greytext)); break;
		      case 5: label.setTextColor(getResources().getColor(R.color.orangetext)); break;
		      case 6: label.setTextColor(getResources().getColor(R.color.pinktext)); break;
		      case 7: label.setTextColor(getResources().getColor(R.color.purpletext)); break;
		      case 8: label.setTextColor(getResources().getColor(R.color.whitetext)); break;
		    }
			
		  return row;
		}
	}	
	
	@Override
	public void onResume() {
	  super.onResume();
      MyApplication appState = ((MyApplication)getApplicationContext());
      DataBaseHelper db=appState.getDB();
      // The database is reopened if it was closed while the activity was in the background.
      if (!db.isOpened()) {
    	  db.openDataBase();
      }
  	  // A pending locate request held by MyApplication closes this screen. finish() does not
  	  // return early, so the rest of onResume still runs on this pass.
  	  if (appState.haveWordToLocate()) {
  		finish();
	  }	
  	  namesAA.notifyDataSetChanged();
  	  
	  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);        	  
  	  Boolean fullScreen=sharedPreferences.getBoolean("showFullScreen", false);
	  String fsize=sharedPreferences.getString("fontsize", "20");
	  // The stored font size must parse as a float; the default is "20".
	  fontSize=Float.valueOf(fsize);
	  
	  LinearLayout right_lo=(LinearLayout) findViewById(R.id.hist_rightLinearLayout);
	  showArticleNear=sharedPreferences.getBoolean("showArticleNearList", false);
	  // The right-hand article pane is shown or hidden on every resume, so a preference change
	  // made in the settings screen applies on return.
	  if (showArticleNear) {
		  right_lo.setVisibility(View.VISIBLE);
	  } else {
		  right_lo.setVisibility(View.GONE);
	  }
	  
	  if (fullScreen) {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  } else {
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  }

      LinearLayout tl=(LinearLayout) findViewById(R.id.hist_topLinearLayout);
      
	  String theme=sharedPreferences.getString("listTheme", "2");	      	  
	  themeid=Integer.valueOf(theme);

      TextView word=(TextView) findViewById(R.id.hist_wordtextView);
      TextView htmltv=(TextView) findViewById(R.id.hist_textViewHtml);
      
      word.setTextSize(fontSize+2);
      htmltv.setTextSize(fontSize);
      // The current article is rebuilt from descrhtml with the latest theme, so returning from
      // settings updates its colours without reloading it.
      word.setText(caseword);
	  
	  readyhtml = appState.prepareArticle(descrhtml, themeid);
		    
	  htmltv.setText(BuildSpannable(readyhtml));
	  htmltv.setMovementMethod(LinkMovementMethod.getInstance());	       		

	  // Each theme sets the window background, the top bar drawable and the headword and article
	  // colours together; an id outside 1 to 8 changes none of them.
	  switch(themeid)
	   {
	      case 1: {
	    	  	       getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
	    	  	       tl.setBackgroundResource(R.drawable.topbg_black);
  				       word.setTextColor(getResources().getColor(R.color.blackword));
  				       htmltv.setTextColor(getResources().getColor(R.color.blackdescr));
  				       break;   			   
	      }
	      case 2: 
	      {
  				       getWindow().setBackgroundDrawableResource(R.drawable.mainbg_blue);
  				       tl.setBackgroundResource(R.drawable.topbg_blue);
  				       word.setTextColor(getResources().getColor(R.color.blueword));
  				       htmltv.setTextColor(getResources().getColor(R.color.bluedescr));
  				       break;   			   
	      }
	      case 3: 
	      {
		  			   getWindow().setBackgroundDrawableResource(R.drawable.mainbg_green);
		  			   tl.setBackgroundResource(R.drawable.topbg_green);
		  			   word.setTextColor(getResources().getColor(R.color.greenword));
		  			   htmltv.setTextColor(getResources().getColor(R.color.greendescr));
		  			   break;   			   
	      }
	      case 4: 
	      {
	   					getWindow().setBackgroundDrawableResource(R.drawable.mainbg_grey);
	   					tl.setBackgroundResource(R.drawable.topbg_grey);
	   					word.setTextColor(getResources().getColor(R.color.greyword));
	   					htmltv.setTextColor(getResources().getColor(R.color.greydescr));
	   					break;   			   
	      }
	      case 5: 
	      {
	    				getWindow().setBackgroundDrawableResource(R.drawable.mainbg_orange);
	    				tl.setBackgroundResource(R.drawable.topbg_orange);
	    				word.setTextColor(getResources().getColor(R.color.orangeword));
	    				htmltv.setTextColor(getResources().getColor(R.color.orangedescr));
	    				break;   			   
	      }
	      case 6: 
	      {
	      			   getWindow().setBackgroundDrawableResource(R.drawable.mainbg_pink);
				       tl.setBackgroundResource(R.drawable.topbg_pink);
				       word.setTextColor(getResources().getColor(R.color.pinkword));
				       htmltv.setTextColor(getResources().getColor(R.color.pinkdescr));
  		    		   break;   			   
	      }
	      case 7: 
	      {
       					getWindow().setBackgroundDrawableResource(R.drawable.mainbg_purple);
       					tl.setBackgroundResource(R.drawable.topbg_purple);
       					word.setTextColor(getResources().getColor(R.color.purpleword));
       					htmltv.setTextColor(getResources().getColor(R.color.purpledescr));
       					break;   			   
	      }
	      case 8: 
	      {
		   					getWindow().setBackgroundDrawableResource(R.drawable.mainbg_white);
		   					tl.setBackgroundResource(R.drawable.topbg_white);
		   					word.setTextColor(getResources().getColor(R.color.whiteword));
		   					htmltv.setTextColor(getResources().getColor(R.color.whitedescr));
		   					break;   			   
	      }
	   }
	}	
	
    /**
     * Returns false when there is no active network; only an active network that reports roaming
     * gives true.
     */
    public static boolean isRoaming(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isRoaming()) {
               return true;
        }
         else {
               return false;
        }        
    } 
    
    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
               return true;
        }
         else {
               return false;
        }
    }

    /**
     * Maps the two-letter locale code for the current direction to a voice name; codes not listed,
     * and all codes while direction is not 1 and direction2locale is unlisted, give "none".
     */
    private String getVoiceType(){
    	String voicestr="none";
  	    String langID;
  	      
  	    if (direction==1) {
  	    	    langID=getString(R.string.direction1locale);
  	    } else {
  	    	    langID=getString(R.string.direction2locale);
  	    }
  	    
  	    if (langID.equals("EN")) voicestr="ukenglishfemale";
  	    if (langID.equals("ZH")) voicestr="chchinesefemale";
  	    if (langID.equals("HK")) voicestr="hkchinesefemale";
  	    if (langID.equals("TW")) voicestr="twchinesefemale";
  	    if (langID.equals("JP")) voicestr="jpjapanesefemale";
  	    if (langID.equals("KR")) voicestr="krkoreanfemale";
  	    if (langID.equals("HU")) voicestr="huhungarianfemale";
  	    if (langID.equals("PT")) voicestr="eurportuguesefemale";
  	    if (langID.equals("CZ")) voicestr="eurczechfemale";
  	    if (langID.equals("DA")) voicestr="eurdanishfemale";
  	    if (langID.equals("FI")) voicestr="eurfinnishfemale";
  	    if (langID.equals("FR")) voicestr="eurfrenchfemale";
  	    if (langID.equals("NO")) voicestr="eurnorwegianfemale";
  	    if (langID.equals("NL")) voicestr="eurdutchfemale";
  	    if (langID.equals("PL")) voicestr="eurpolishfemale";
  	    if (langID.equals("IT")) voicestr="euritalianfemale";
  	    if (langID.equals("TR")) voicestr="eurturkishfemale";
  	    if (langID.equals("EL")) voicestr="eurgreekfemale";
  	    if (langID.equals("DE")) voicestr="eurgermanfemale";
  	    if (langID.equals("RU")) voicestr="rurussianfemale";
  	    if (langID.equals("SW")) voicestr="swswedishfemale";
  	    if (langID.equals("AR")) voicestr="arabicmale";
  	    
  	    return voicestr;
  }	
  
  /**
   * Gets the shared engine, attaches a listener that only logs playback events, and sets the
   * voice. A rejected API key shows a toast and gives null, and callers must check for that.
   */
  private SpeechSynthesis prepareTTSEngine(String voice) {
  	  SpeechSynthesis synthesis=null;
      try {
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
               public void onPlayFailed(Exception e) {
                      Log.e(TAG, "onPlayFailed");  
                      e.printStackTrace();
               }
               @Override
               public void onPlayStart() {
                      Log.i(TAG, "onPlayStart");
               }
               @Override
               public void onPlayCanceled() {
                      Log.i(TAG, "onPlayCanceled");
               }
        	  });
          	  synthesis.setVoiceType(voice);
      }  catch(InvalidApiKeyException e) {
      	  Log.e(TAG, "Invalid API key\n" + e.getStackTrace());
      	  Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
      	  synthesis=null;
      }   
      return synthesis;
  }		
  	
  /**
   * Turns the article HTML into text and puts a clickable span on each word, skipping
   * square-bracket transcriptions; clicking a word slides in the search bar so the locate button
   * can look it up.
   */
  public SpannableStringBuilder BuildSpannable(String readyhtml) {
	  
	SpannableStringBuilder strspan=new SpannableStringBuilder(Html.fromHtml(readyhtml));
	boolean transkropened=false;
	int beg=-1;
	int maxlength;
	// Long texts are only scanned up to about 6000 characters to limit the number of spans.
	final int maxtextsize=6000;
	String stmp;
	  
	final String s=strspan.toString();
		
	maxlength=s.length()-1;
	// For text longer than 6001 characters the scan end starts at index 6000 and moves back to the
	// nearest separator, so the last span does not cut a word in half.
	if (maxlength>maxtextsize) { 
		maxlength=maxtextsize;
		stmp=s.substring(maxlength,maxlength+1);

		while (!stmp.equals(" ") && !stmp.equals("[") && 
			   !stmp.equals("{") && !stmp.equals("}") &&	
			   !stmp.equals("(") && !stmp.equals(")") &&				
			   !stmp.equals("&") && !stmp.equals("|") &&  				   
			   !stmp.equals("/") && !stmp.equals("\\") &&
			   !stmp.equals("\n"))
		{
			maxlength--;
			stmp=s.substring(maxlength,maxlength+1);
		}
	} 
	  // Worked example with "cat [kæt] dog" (maxlength 12). i=0 starts a word; the space at i=3
	  // ends it and "cat" spans 0..3. The '[' at i=4 opens a transcription, and nothing starts
	  // until ']' at i=8 closes it. The space at i=9 starts the next word, and at i=12 = maxlength
	  // it ends as " dog", spanning 9..13 and labelled "dog".
	  for (int i=0; i<=maxlength; i++){
		  if (s.substring(i,i+1).equals("[")) {
			  transkropened=true;
		  }
		  
		  //dont process transcription
		  if (!transkropened || beg>=0 || i==(maxlength)){
			  if(beg==-1) {
				  beg=i;
		      }
			  else {
				  stmp=s.substring(i,i+1);
				  if (stmp.equals(" ") || stmp.equals("[") || 
					  stmp.equals("{") || stmp.equals("}") ||	
					  stmp.equals("(") || stmp.equals(")") ||				
					  stmp.equals("&") || stmp.equals("|") ||  				   
					  stmp.equals("/") || stmp.equals("\\") ||
				      stmp.equals("\n") || i==(maxlength)
					)  
				  {
					  
					  String wrd=s.substring(beg,i);					  
					  int end=i;
					  
					  // At the scan end the last character belongs to the word, so the substring
					  // and span go one index further.
					  if (i==(maxlength)) {
						  wrd=s.substring(beg,i+1);
						  end=i+1;
					  }
						  				  
					  String newwrd="";
					  for (int j=0; j<=wrd.length()-1;j++) {
						  char c=wrd.charAt(j);
						  // The span's label keeps only letters, hyphens and apostrophes, so
						  // digits and punctuation taken in at the word start are dropped; a run
						  // with none of these gets no span.
						  if (java.lang.Character.isLetter(c) || c=='-'  || c=='\'') {
							  newwrd=newwrd.concat(wrd.substring(j,j+1));
						  }
					  }			  

					  if (newwrd.length()>0) {
						   strspan.setSpan(new NonUnderlinedClickableSpan(newwrd, this) {
						        @Override
						        public void onClick(View widget) {
									            
									// The click puts the current article's word field into the
									// search box and wordtolocate, then animates the bar into
									// view.
									TextView wordtextview=(TextView) findViewById(R.id.hist_wordSrch);
									wordtextview.setText(word);
									wordtolocate=word;
								    FrameLayout wordfind=(FrameLayout) findViewById(R.id.hist_wordtopbar);
						      	    Animation slideDown = AnimationUtils.loadAnimation(_context, R.anim.slide_down_in);
						      	    wordfind.startAnimation(slideDown);
						    		wordfind.setVisibility(View.VISIBLE);	
								          
								}
							  }, beg, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					  }
					  // Resetting beg lets the next character start a new word, so the separator
					  // that ended this one is never the start of the next.
					  beg=-1;					  
				  }
			  }					  
		  } 
		  // The closing bracket is checked after processing, so the ']' character itself is never
		  // part of a word.
		  if (transkropened && s.substring(i,i+1).equals("]")) {
			  transkropened=false;
		  }
	  }
	return strspan;
  }	
  
}
