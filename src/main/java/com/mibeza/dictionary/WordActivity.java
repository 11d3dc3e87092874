/*
 * Shows one dictionary entry, with a heading, a themed HTML article in which each word can be
 * tapped, a favorite toggle, a speech button, and either an ad banner or a full-version offer.
 * onCreate reads the entry from the launching intent into the fields descrhtml, word, caseword,
 * direction and dict_id, and wires the buttons. onResume applies font, full-screen and theme
 * preferences, then renders the article through appState.prepareArticle and BuildSpannable.
 * Tapping an article word fills wordtolocate and slides in the search bar. The locate button then
 * loads that entry into the same fields, re-renders it and records it in history. The listeners,
 * the menus and getVoiceType all read these shared fields, so direction must be set before the
 * first getVoiceType call.
 */
package com.mibeza.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class WordActivity extends Activity {

	// 'Offer full version' appears once this many translations have been counted
	final static int OFFER_FULL_VERSION_TRANSLATIONS_COUNT = 60;
	// ISpeech debug
	private static final String TAG = "Mibeza dictionary";

	/**
	 * Created only when the ad banner is shown; it stays null when the offer is shown, in the paid
	 * build, or while roaming.
	 */
	private AdView adView;
	/**
	 * Raw article HTML for the current entry. The locate button replaces it, and onResume
	 * re-renders from it on every resume.
	 */
	String descrhtml;
	/**
	 * Themed HTML returned by appState.prepareArticle, which BuildSpannable turns into clickable
	 * text.
	 */
	String readyhtml;
	/**
	 * Heading text for the entry. It is also the key used for the favorite lookup and removal, the
	 * context-menu header and the clipboard copy.
	 */
	String caseword;
	/**
	 * Entry text passed to speech synthesis and stored with favorites and history.
	 */
	String word;
	/**
	 * Set by a tap on an article span and read by the locate button; it is null until the first
	 * tap.
	 */
	String wordtolocate;
	/**
	 * Chooses the locale string in getVoiceType: 1 selects direction1locale, and any other value
	 * selects direction2locale.
	 */
	Integer direction;
	/**
	 * A value of 0 marks the not-found state, in which every favorite action is skipped.
	 */
	Integer dict_id;
	/**
	 * Default size, replaced in onResume by the "fontsize" preference.
	 */
	Float fontSize = 20f;
	/**
	 * Default theme, replaced in onResume by the "listTheme" preference. It is also passed to
	 * prepareArticle.
	 */
	Integer themeid = 2;
	/**
	 * Application context used by the listeners for toasts and animation loading.
	 */
	Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must come after requestWindowFeature, because Android rejects window features that are
		// requested once content has been set. The layout must exist before any findViewById
		// below.
		setContentView(R.layout.word);
		// Hide searchword bar
		FrameLayout wordfind = (FrameLayout) findViewById(R.id.word_wordtopbar);
		// The search bar stays hidden until a span in the article is tapped.
		wordfind.setVisibility(android.view.View.GONE);

		// Put ads
		_context = getApplicationContext();

		// Needs the layout in place, because it toggles word_OfferFullVer. It also advances the
		// stored translation counter, so each creation of this activity counts as one translation.
		boolean showfullversion = CountTranslationsAndOfferFull();

		// On the call where the offer appears, the ad area is hidden so the two never show
		// together.
		if (showfullversion == true) {
			// Hide adLayout
			LinearLayout adlayout = (LinearLayout) findViewById(R.id.word_AdLinearLayout);
			adlayout.setVisibility(android.view.View.GONE);
		} else {

			boolean isinroaming = isRoaming(getBaseContext());
			// No ads in the paid build ("isfree" set to "false") or while the active network is
			// roaming.
			if (getString(R.string.isfree).equals("false") || isinroaming) {
				// Hide adLayout
				LinearLayout adlayout = (LinearLayout) findViewById(R.id.word_AdLinearLayout);
				adlayout.setVisibility(android.view.View.GONE);
			} else {
				// Size for ads
				AdSize banner_size = AdSize.BANNER;

				// The size bits of screenLayout hold a single bucket, so at most one of these two
				// tests matches: large gets IAB_BANNER, extra-large gets IAB_LEADERBOARD, and
				// every other size keeps BANNER.
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					banner_size = AdSize.IAB_BANNER;
				}
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					banner_size = AdSize.IAB_LEADERBOARD;
				}

				// Admob
				// Create an ad
				String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id);
				adView = new AdView(this, banner_size, MY_AD_UNIT_ID);

				// Add AdMob banner to our view
				LinearLayout adlayout = (LinearLayout) findViewById(R.id.word_AdLinearLayout);
				adlayout.setVisibility(android.view.View.VISIBLE);
				// Colour strings from resources are sent with the request as ad styling extras.
				Map<String, Object> extras = new HashMap<String, Object>();
				extras.put("color_bg", this.getString(R.string.bluead_bg));
				extras.put("color_bg_top", this
						.getString(R.string.bluead_bg_top));
				extras.put("color_border", this
						.getString(R.string.bluead_border));
				extras.put("color_link", this.getString(R.string.bluead_link));
				extras.put("color_text", this.getString(R.string.bluead_text));
				extras.put("color_url", this.getString(R.string.bluead_url));

				// The view is attached to the layout before loadAd, so the banner appears in place
				// once it loads.
				adlayout.addView(adView);

				// Initiate request
				AdRequest adRequest = new AdRequest();
				adRequest.setExtras(extras);
				adView.loadAd(adRequest);
			}
		}
		// Find the TextView resources
		TextView htmltv = (TextView) findViewById(R.id.word_textViewHtml);
		TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);
		// Register TextView for context menu
		registerForContextMenu(htmltv);
		// Obtain the intent
		Intent myIntent = getIntent();
		Bundle bundle = myIntent.getExtras();
		// Obtain application state
		MyApplication appState = ((MyApplication) getApplicationContext());
		// Populate the variables with passed data

		if (bundle != null) {
			// A missing article falls back to the not-found message. Whenever a bundle exists,
			// "word" and "caseword" are expected in it.
			if (bundle.get("descrhtml") != null) {
				descrhtml = bundle.get("descrhtml").toString();
			} else {
				descrhtml = this.getString(R.string.wordnotfound);
			}
			word = bundle.get("word").toString();
			caseword = bundle.get("caseword").toString();
			// Bundle.getInt returns 0 for a missing key, so a missing "dictid" puts the screen in
			// the not-found state for favorites.
			direction = bundle.getInt("direction");
			dict_id = bundle.getInt("dictid");
		} else {
			// Without extras the screen shows the not-found text, with dict_id 0 and direction 0.
			descrhtml = this.getString(R.string.wordnotfound);
			word = "";
			caseword = this.getString(R.string.wnf);
			direction = 0;
			dict_id = 0;
		}

		// Check if we need to show speech button
		String voiceType = getVoiceType();

		Button speechbutton = (Button) findViewById(R.id.word_SpeechButton);
		// "none" means the entry's locale has no voice mapping, so speech is not offered.
		if (voiceType.equals("none")) {
			// Hide speech button
			speechbutton.setVisibility(View.GONE);
		} else {
			// Show speech button
			speechbutton.setVisibility(View.VISIBLE);
		}

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Check for embedded font
		Boolean useembeddedfont = sharedPreferences.getBoolean(
				"useEmbeddedFont", false);
		// On a failed font load the message is shown and the preference is reset to false, so
		// later creations do not retry the load.
		if (useembeddedfont == true) {
			try {
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"fonts/DroidSansFallback.ttf");
				htmltv.setTypeface(tf);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), ex.getMessage(),
						Toast.LENGTH_SHORT).show();
				// set back to false
				if ((sharedPreferences.contains("useEmbeddedFont")) == true) {
					Editor editde = sharedPreferences.edit();
					editde.putBoolean("useEmbeddedFont", false);
					editde.commit();
				}
			}
		}
		// Show word in textview
		wordtv.setText(caseword);
		// Fill add to favorite button
		final Button addfavbutton = (Button) findViewById(R.id.word_AddFavButton);
		// When dict_id is 0 the button keeps the background set in the layout.
		if (!(dict_id.equals(0))) {
			Boolean isinfav = appState.getDB().IsInFavorites(caseword);
			if (isinfav.equals(true)) {
				// Show "Favorite"
				addfavbutton.setBackgroundResource(R.drawable.favorites);
			} else {
				// Show "Favorite grey"
				addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
			}
		}

		// Set handler for AddFavButton click
		addfavbutton.setOnClickListener(new OnClickListener() {
			// Reads the database on every click instead of caching a flag, so the toggle stays
			// correct after the options menu has also changed the favorite.
			public void onClick(View v) {
				// Add favorite

				if (!(dict_id.equals(0))) {
					// Obtain Database
					MyApplication appState = ((MyApplication) getApplicationContext());
					Boolean isinfav = appState.getDB().IsInFavorites(caseword);
					if (isinfav.equals(true)) {
						appState.getDB().RemoveWordFromFavorite(caseword);
						// Display the dialog
						Toast toast = Toast.makeText(getApplicationContext(),
								getText(R.string.removedfromfav),
								Toast.LENGTH_SHORT);
						toast.show();
						// Show "favorite grey"
						addfavbutton
								.setBackgroundResource(R.drawable.favoritesgrey);
					} else {
						// Stores the whole entry key (word, caseword, direction, dict_id), while
						// removal uses caseword only.
						appState.getDB().SetFavoriteItemByQuery(word, caseword,
								direction, dict_id);
						// Display the dialog
						Toast toast = Toast.makeText(getApplicationContext(),
								getText(R.string.addedtofav), Toast.LENGTH_SHORT);
						toast.show();
						// Show "favorite"
						addfavbutton
								.setBackgroundResource(R.drawable.favorites);
					}
					// Do not do anything for "Whole word not found"
				}
			}
		});

		// Speech
		speechbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Speech needs the network, so connectivity is checked before an engine is
				// prepared.
				boolean isinetconnected = checkInternetConnection(getBaseContext());
				if (isinetconnected) {
					String voiceType = getVoiceType();
					// The engine is prepared again on every click with the current voice. It
					// returns null when the API key is rejected.
					SpeechSynthesis synthesis = prepareTTSEngine(voiceType);

					if (synthesis != null) {
						try {
							// Speaks word, not the heading caseword.
							String ttsText = word;
							synthesis.speak(ttsText);
						} catch (BusyException e) {
							e.printStackTrace();

							Toast.makeText(_context,
									getString(R.string.err_sdkbusy),
									Toast.LENGTH_LONG).show();
						} catch (NoNetworkException e) {

							Toast.makeText(
									_context,
									getString(R.string.no_internet_connection),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast
								.makeText(_context,
										getString(R.string.ttsnotinit),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(_context,
							getString(R.string.no_internet_connection),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Set handler for locateButton click
		Button wordlocatebutton = (Button) findViewById(R.id.word_LocateButton);
		wordlocatebutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Look up the selected word
				MyApplication appState = ((MyApplication) getApplicationContext());
				// Looks up wordtolocate from the last span tap. A null result finishes the
				// activity instead of showing an empty entry.
				Word wordfound = appState.setWordToLocate(wordtolocate);
				// Check the result
				if (wordfound != null) {

					// Replacing descrhtml here means the next onResume renders the located entry
					// rather than the one from the intent.
					descrhtml = wordfound.getDescr();

					// Prettify the description
					readyhtml = appState.prepareArticle(descrhtml, themeid);

					// Fill lookup box with information
					// Let's go through fields

					// Word
					word = wordfound.getWord();
					caseword = wordfound.getCaseWord();
					direction = wordfound.getDir();
					dict_id = wordfound.getID();

					// Get the TextView resources
					TextView htmltv = (TextView) findViewById(R.id.word_textViewHtml);
					TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);

					// Recreate spans
					htmltv.setText(BuildSpannable(readyhtml));
					// Without LinkMovementMethod the TextView would not deliver taps to the
					// ClickableSpans.
					htmltv.setMovementMethod(LinkMovementMethod.getInstance());
					wordtv.setText(caseword);

					// Set favorites
					if (!(dict_id.equals(0))) {
						Boolean isinfav = appState.getDB().IsInFavorites(
								caseword);
						if (isinfav.equals(true)) {
							// Show "Favorite"
							addfavbutton
									.setBackgroundResource(R.drawable.favorites);
						} else {
							// Show "Favorite grey"
							addfavbutton
									.setBackgroundResource(R.drawable.favoritesgrey);
						}
					}

					// Write word to history

					appState.getDB().SetHistoryItemByQuery(word, caseword,
							direction, dict_id);

					// Hide manual word search
					FrameLayout wordfind = (FrameLayout) findViewById(R.id.word_wordtopbar);
					wordfind.setVisibility(android.view.View.GONE);

					// Show right speech-button
					String voiceType = getVoiceType();
					if (voiceType.equals("none")) {
						// Hide speech button
						speechbutton.setVisibility(View.GONE);
					} else {
						// Show speech button
						speechbutton.setVisibility(View.VISIBLE);
					}
				} else {
					// Word not found - close activity
					finish();

				}

			}
		});
		// Get Full button
		Button getfullbutton = (Button) findViewById(R.id.word_ButtonGetFull);
		getfullbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Launch the Market Intent
				Intent browserIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id="
								+ getString(R.string.linktofull)));
				// Opens the store listing, using the package id held in the linktofull string.
				startActivity(browserIntent);

			}
		});

	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The options menu comes from a resource kept under layout.
		inflater.inflate(R.layout.context_menu_word, menu);
		return true;
	}

	// Prepare menu
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on the favorite item being the third entry of context_menu_word. Unlike the
		// button, this updates the item regardless of dict_id.
		MenuItem addfavmenuitem = menu.getItem(2);
		MyApplication appState = ((MyApplication) getApplicationContext());
		Boolean isinfav = appState.getDB().IsInFavorites(caseword);
		if (isinfav.equals(true)) {
			// Show "Delete from favorites"
			addfavmenuitem.setIcon(R.drawable.favorites);
			addfavmenuitem.setTitle(R.string.removefromfav);
		} else {
			// Show "Add to favorites"
			addfavmenuitem.setIcon(R.drawable.favoritesgrey);
			addfavmenuitem.setTitle(R.string.addtofav);
		}
		return true;
	}

	// Handle item selection
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.word_submenu_settings:
			// Settings and info are started with request code 0. When the user returns, onResume
			// reapplies any changed preferences.
			Intent myIntent1 = new Intent(getBaseContext(), Preferences.class);
			this.startActivityForResult(myIntent1, 0);
			return true;

		case R.id.word_submenu_viewinfo:
			Intent myIntent2 = new Intent(getBaseContext(), InfoActivity.class);
			this.startActivityForResult(myIntent2, 0);
			return true;
		case R.id.word_submenu_addtofav:
			// Same toggle as the favorite button's listener; the two copies must be kept in step.
			if (!(dict_id.equals(0))) {
				Button addfavbutton = (Button) findViewById(R.id.word_AddFavButton);
				MyApplication appState = ((MyApplication) getApplicationContext());
				Boolean isinfav = appState.getDB().IsInFavorites(caseword);
				if (isinfav.equals(true)) {
					appState.getDB().RemoveWordFromFavorite(caseword);
					// Display the dialog
					Toast toast = Toast.makeText(getApplicationContext(),
							getText(R.string.removedfromfav),
							Toast.LENGTH_SHORT);
					toast.show();
					// Show "grey"
					addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				} else {
					appState.getDB().SetFavoriteItemByQuery(word, caseword,
							direction, dict_id);
					// Display the dialog
					Toast toast = Toast.makeText(getApplicationContext(),
							getText(R.string.addedtofav), Toast.LENGTH_SHORT);
					toast.show();
					// Show "Favorite"
					addfavbutton.setBackgroundResource(R.drawable.favorites);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// Fill the context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		// Only the article TextView is registered for a context menu.
		if (v.getId() == R.id.word_textViewHtml) {
			menu.setHeaderTitle(caseword);
			String[] menuItems = getResources().getStringArray(
					R.array.wordcontextmenu);
			for (int i = 0; i < menuItems.length; i++) {
				// Each item's id is its index in R.array.wordcontextmenu, which is how
				// onContextItemSelected identifies the choice.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}

		}

	}

	// Handle selection of item in context menu
	public boolean onContextItemSelected(MenuItem item) {

		Integer menuItemIndex = item.getItemId();
		// Index 0 copies the heading, a space and the article's displayed text, for example "cat "
		// followed by the article. Every other index does nothing but still reports the item as
		// handled.
		if (menuItemIndex.equals(0)) {
			TextView htmltv = (TextView) findViewById(R.id.word_textViewHtml);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(new StringBuilder(String.valueOf(caseword)).append(" ").append(
					htmltv.getText()).toString());

		}

		return true;
	}

	// Setup activity
	public void onResume() {
		// Reopens the database if it was closed, because the favorite and history calls depend on
		// it.
		super.onResume();

		// Open database
		MyApplication appState = ((MyApplication) getApplicationContext());
		DataBaseHelper db = appState.getDB();
		if (!(db.isOpened())) {
			db.openDataBase();
		}

		// Set font size
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		String fsize = sharedPreferences.getString("fontsize", "20");
		// Parses the string preference. For example "24" gives a heading size of 26 and size 24
		// for the other two views.
		fontSize = Float.valueOf(fsize);

		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen",
				false);
		LinearLayout tl = (LinearLayout) findViewById(R.id.word_topLinearLayout);
		// Full-screen mode hides the top bar and sets the window flag. The else branch clears
		// both, so turning the preference off takes effect on the next resume.
		if (fullScreen == true) {
			// Full-screen mode also hides the top bar.
			tl.setVisibility(View.GONE);
			this.getWindow().addFlags(
					(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		} else {
			tl.setVisibility(View.VISIBLE);
			this.getWindow().clearFlags(
					(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		}

		// Visual theme
		String theme = sharedPreferences.getString("listTheme", "2");
		themeid = Integer.valueOf(theme);
		// Get textviews
		TextView word = (TextView) findViewById(R.id.word_wordtextView);
		TextView wordtolocate = (TextView) findViewById(R.id.word_wordSrch);
		TextView htmltv = (TextView) findViewById(R.id.word_textViewHtml);
		// Set font size
		word.setTextSize(fontSize + 2);
		wordtolocate.setTextSize(fontSize);
		htmltv.setTextSize(fontSize);

		// Theme ids 1 through 8 each set the window background, top-bar background and text
		// colours. Any other value leaves the previous styling, while prepareArticle still
		// receives the id.
		switch (themeid) {
		case 1:
			// Theme1
			this.getWindow().setBackgroundDrawableResource(
					R.drawable.mainbg_black);
			tl.setBackgroundResource(R.drawable.topbg_black);
			word.setTextColor(getResources().getColor(R.color.blackword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.blackdescr));
			htmltv.setTextColor(getResources().getColor(R.color.blackdescr));

			break;

		case 2:
			// Theme2
			this.getWindow().setBackgroundDrawableResource(R.drawable.mainbg_blue);
			tl.setBackgroundResource(R.drawable.topbg_blue);
			word.setTextColor(getResources().getColor(R.color.blueword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.bluedescr));
			htmltv.setTextColor(getResources().getColor(R.color.bluedescr));

			break;

		case 3:
			// Theme3
			this.getWindow().setBackgroundDrawableResource(
					R.drawable.mainbg_green);
			tl.setBackgroundResource(R.drawable.topbg_green);
			word.setTextColor(getResources().getColor(R.color.greenword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.greendescr));
			htmltv.setTextColor(getResources().getColor(R.color.greendescr));

			break;

		case 4:
			// Theme4
			this.getWindow()
					.setBackgroundDrawableResource(R.drawable.mainbg_grey);
			tl.setBackgroundResource(R.drawable.topbg_grey);
			word.setTextColor(getResources().getColor(R.color.greyword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.greydescr));
			htmltv.setTextColor(getResources().getColor(R.color.greydescr));

			break;

		case 5:
			// Theme5
			this.getWindow().setBackgroundDrawableResource(
					R.drawable.mainbg_orange);
			tl.setBackgroundResource(R.drawable.topbg_orange);
			word.setTextColor(getResources().getColor(R.color.orangeword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.orangedescr));
			htmltv.setTextColor(getResources().getColor(R.color.orangedescr));

			break;

		case 6:
			// Theme6
			this.getWindow().setBackgroundDrawableResource(R.drawable.mainbg_pink);
			tl.setBackgroundResource(R.drawable.topbg_pink);
			word.setTextColor(getResources().getColor(R.color.pinkword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.pinkdescr));
			htmltv.setTextColor(getResources().getColor(R.color.pinkdescr));

			break;

		case 7:
			// Theme7
			this.getWindow().setBackgroundDrawableResource(
					R.drawable.mainbg_purple);
			tl.setBackgroundResource(R.drawable.topbg_purple);
			word.setTextColor(getResources().getColor(R.color.purpleword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.purpledescr));
			htmltv.setTextColor(getResources().getColor(R.color.purpledescr));

			break;
		case 8:
			// Theme8
			this.getWindow()
					.setBackgroundDrawableResource(R.drawable.mainbg_white);
			tl.setBackgroundResource(R.drawable.topbg_white);
			word.setTextColor(getResources().getColor(R.color.whiteword));
			wordtolocate
					.setTextColor(getResources().getColor(R.color.whitedescr));
			htmltv.setTextColor(getResources().getColor(R.color.whitedescr));

			break;
		}

		// Refresh text

		word.setText(caseword);
		// Re-rendered on every resume so that font, theme and located-entry changes all appear.
		readyhtml = appState.prepareArticle(descrhtml, themeid);
		htmltv.setText(BuildSpannable(readyhtml));
		htmltv.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Returns false when there is no active network.
	 */
	public static boolean isRoaming(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isRoaming()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when an active network exists and reports itself both available and connected.
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the library's speech instance for this activity, attaches a listener that only logs
	 * playback events, and sets the voice. An InvalidApiKeyException shows a toast and yields
	 * null, which the speech click handler reports as "not initialised".
	 */
	private SpeechSynthesis prepareTTSEngine(final String voiceType) {
		// Initiate synthesis
		SpeechSynthesis synthesis = null;
		try {
			synthesis = SpeechSynthesis.getInstance(this);
			synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
				public void onPlaySuccessful() {
					Log.i(TAG, "onPlaySuccessful");
				}

				public void onPlayStopped() {
					Log.i(TAG, "onPlayStopped");
				}

				public void onPlayFailed(Exception e) {
					Log.e(TAG, "onPlayFailed");
					e.printStackTrace();
				}

				public void onPlayStart() {
					Log.i(TAG, "onPlayStart");
				}

				public void onPlayCanceled() {
					Log.i(TAG, "onPlayCanceled");
				}
			});
			synthesis.setVoiceType(voiceType);

		} catch (final InvalidApiKeyException e) {
			Log.e(TAG, "Invalid API key\n" + e.getStackTrace());
			Toast.makeText(this._context, "ERROR: Invalid API key",
					Toast.LENGTH_LONG).show();
			synthesis = null;
		}

		return synthesis;
	}

	/**
	 * Maps the two-letter locale string for the entry's direction to a voice name. The codes are
	 * distinct, so at most one test matches. For example, direction 1 with direction1locale "FR"
	 * gives "eurfrenchfemale". Any unmapped code returns "none", which hides the speech button.
	 */
	private String getVoiceType() {
		String voice = "none";

		// Determine language of the entry
		String langID;
		if (direction.intValue() == 1) {
			langID = getString(R.string.direction1locale);
		} else {
			langID = getString(R.string.direction2locale);
		}
		// English
		if (langID.equals("EN")) {
			voice = "ukenglishfemale";
		}
		// Chinese
		if (langID.equals("ZH")) {
			voice = "chchinesefemale";
		}
		// Cantonese
		if (langID.equals("HK")) {
			voice = "hkchinesefemale";
		}
		// Chinese Taiwan
		if (langID.equals("TW")) {
			voice = "twchinesefemale";
		}
		// Japanese
		if (langID.equals("JP")) {
			voice = "jpjapanesefemale";
		}
		// Korean
		if (langID.equals("KR")) {
			voice = "krkoreanfemale";
		}
		// Hungarian
		if (langID.equals("HU")) {
			voice = "huhungarianfemale";
		}
		// Portuguese (Iberian)
		if (langID.equals("PT")) {
			voice = "eurportuguesefemale";
		}
		// Czech
		if (langID.equals("CZ")) {
			voice = "eurczechfemale";
		}
		// Danish
		if (langID.equals("DA")) {
			voice = "eurdanishfemale";
		}
		// Finnish
		if (langID.equals("FI")) {
			voice = "eurfinnishfemale";
		}
		// French
		if (langID.equals("FR")) {
			voice = "eurfrenchfemale";
		}
		// Norwegian
		if (langID.equals("NO")) {
			voice = "eurnorwegianfemale";
		}
		// Dutch
		if (langID.equals("NL")) {
			voice = "eurdutchfemale";
		}
		// Polish
		if (langID.equals("PL")) {
			voice = "eurpolishfemale";
		}
		// Italian
		if (langID.equals("IT")) {
			voice = "euritalianfemale";
		}
		// Turkish
		if (langID.equals("TR")) {
			voice = "eurturkishfemale";
		}
		// Greek
		if (langID.equals("EL")) {
			voice = "eurgreekfemale";
		}
		// German
		if (langID.equals("DE")) {
			voice = "eurgermanfemale";
		}
		// Russian
		if (langID.equals("RU")) {
			voice = "rurussianfemale";
		}
		// Swedish
		if (langID.equals("SW")) {
			voice = "swswedishfemale";
		}
		// Arabic
		if (langID.equals("AR")) {
			voice = "arabicmale";
		}

		return voice;
	}

	/**
	 * Splits the plain text of the rendered HTML into words and attaches a clickable span to each.
	 * Text inside square brackets is skipped. An empty string leaves maxlength at -1, so no spans
	 * are added.
	 */
	public SpannableStringBuilder BuildSpannable(String readyhtml) {

		// Fill TextView with spannable string
		// Pass string to spannable
		// This class will recognize clicks

		final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				Html.fromHtml(readyhtml));

		boolean transkropened = false;
		int beg = -1;

		String s = stringBuilder.toString();
		int maxlength = s.length() - 1;
		// Long articles are scanned only up to index 6000, moved back to the nearest delimiter so
		// a word is not split. For example, if index 6000 is a letter and index 5998 is a space,
		// scanning stops at 5998, and the rest of the text stays plain.
		if (maxlength > 6000) {
			maxlength = 6000;
			// Get string to the word end
			String stmp = s.substring(maxlength, maxlength + 1);
			while (!(stmp.equals(" ")) && !(stmp.equals("["))
					&& !(stmp.equals("{")) && !(stmp.equals("}"))
					&& !(stmp.equals("(")) && !(stmp.equals(")"))
					&& !(stmp.equals("&")) && !(stmp.equals("|"))
					&& !(stmp.equals("/")) && !(stmp.equals("\\"))
					&& !(stmp.equals("\n"))) {
				maxlength = maxlength - 1;
				stmp = s.substring(maxlength, maxlength + 1);
			}
		}
		for (int i = 0; i <= maxlength; i++) {
			if ((s.substring(i, i + 1).equals("["))) {
				transkropened = true;
			}
			// A character is processed when no bracket is open, when a word is already being
			// collected, or on the last index. An opening '[' met while a word is being collected
			// is itself a delimiter, so it ends that word first.
			if ((!(transkropened) || (beg >= 0)) || (i == maxlength)) {
				// A word may begin on a delimiter, such as the space after the previous word. The
				// span then covers that character too, while the filtered text stays letters only.
				if (beg == -1) {
					// Word Begin
					beg = i;
				} else {
					// Word End

					String stmp = s.substring(i, i + 1);
					if ((stmp.equals(" ")) || (stmp.equals("["))
							|| (stmp.equals("{")) || (stmp.equals("}"))
							|| (stmp.equals("(")) || (stmp.equals(")"))
							|| (stmp.equals("&")) || (stmp.equals("|"))
							|| (stmp.equals("/")) || (stmp.equals("\\"))
							|| (stmp.equals("\n")) || (i == maxlength)) {
						String wrd = s.substring(beg, i);
						int it = i;
						// On the last index the final character is included in the word, because
						// no delimiter follows it.
						if (i == maxlength) {
							wrd = s.substring(beg, i + 1);
							it = i + 1;
						}
						// Here we should delete any non-word symbols from the
						// string
						String newwrd = "";
						// Keeps only letters, '-' and apostrophes for the span's word text. For
						// example "(cat)," becomes "cat", and a range with none of these gets no
						// span.
						for (int j = 0; j <= wrd.length() - 1; j++) {
							char c = wrd.charAt(j);
							if (Character.isLetter(c) || (c == '-')
									|| (c == '\'')) {
								newwrd = newwrd.concat(wrd.substring(j, j + 1));
							}
						}
						if (newwrd.length() > 0) {
							// Example for "cat [kæt] dog": span 0 to 3 carries "cat", span 9 to 13
							// (" dog") carries "dog", and the bracketed text gets none.
							// Exclusive-exclusive spans do not grow when text is inserted at their
							// edges.
							stringBuilder
									.setSpan(
											new NonUnderlinedClickableSpan(
													newwrd, this) {
												@Override
												public void onClick(View widget) {
													// Show selected word in
													// the search bar
													TextView wordtextview = (TextView) findViewById(R.id.word_wordSrch);
													// Sets the search field and wordtolocate to word,
													// then slides the search bar in. The locate button
													// acts on that value.
													wordtextview.setText(word);
													wordtolocate = word;
													FrameLayout wordfind = (FrameLayout) findViewById(R.id.word_wordtopbar);
													Animation slideDown = AnimationUtils
															.loadAnimation(
																	_context,
																	R.anim.slide_down_in);
													wordfind
															.startAnimation(slideDown);
													wordfind
															.setVisibility(android.view.View.VISIBLE);
												}

											}, beg, it,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						// Resets so the next processed character starts a new word.
						beg = -1;
					}
				}
			}
			// The closing ']' is checked after processing, so characters up to and including it
			// are skipped.
			if (transkropened) {
				if (s.substring(i, i + 1).equals("]")) {
					transkropened = false;
				}
			}
		}
		return stringBuilder;

	}

	// Count translations and show Full version offer if necessary
	public boolean CountTranslationsAndOfferFull() {
		boolean showfullversion = false;
		// In the paid build the offer stays hidden, the counter is untouched, and the method
		// returns false.
		if (getString(R.string.isfree).equals("false")) {
			LinearLayout getfulllayout = (LinearLayout) findViewById(R.id.word_OfferFullVer);
			getfulllayout.setVisibility(android.view.View.GONE);

		} else {
			// Check for Full version offer
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Obtain translations made
			Integer translationsMade = sharedPreferences
					.getInt("TranslationsMade", 0);
			// Only an exact match triggers the offer. Starting from 0, calls 1 to 60 raise the
			// stored count to 60, the 61st call shows the offer and stores 0, so the offer appears
			// on every 61st creation. A stored count already above 60 keeps growing.
			if (translationsMade.equals(OFFER_FULL_VERSION_TRANSLATIONS_COUNT)) {
				// Show full version banner and hide ad banner
				translationsMade = 0;

				// Show Full Version frame layout
				LinearLayout getfulllayout = (LinearLayout) findViewById(R.id.word_OfferFullVer);
				getfulllayout.setVisibility(android.view.View.VISIBLE);

				// Store 0
				SharedPreferences.Editor editsp = sharedPreferences.edit();
				editsp.putInt("TranslationsMade", translationsMade);
				editsp.commit();
				showfullversion = true;
			} else {
				// Hide full version frame layout
				LinearLayout getfulllayout = (LinearLayout) findViewById(R.id.word_OfferFullVer);
				getfulllayout.setVisibility(android.view.View.GONE);
				// The incremented count is committed immediately, so it survives the activity
				// being destroyed.
				translationsMade = translationsMade + 1;

				// Store count
				SharedPreferences.Editor editsp = sharedPreferences.edit();
				editsp.putInt("TranslationsMade", translationsMade);
				editsp.commit();
			}
		}

		return showfullversion;
	}

}
