/*
 * Holds the dictionary database helper and a pending search word for the whole app, and converts
 * stored article markup into colored HTML. Activities reach the helper through getDB, and onPause
 * and onResume close and reopen it, falling back to DBCopyActivity when opening fails.
 * setWordToLocate looks a word up case-insensitively and, if nothing matches, parks it in
 * wordToLocate. haveWordToLocate reports whether a word is parked, and getWordToLocate consumes
 * it, cutting characters from its end until the database knows a matching word. prepareArticle
 * first wraps list markers and grammar abbreviations in placeholder tags, then, for themes 1 to 8,
 * swaps every tag for theme font colors.
 */
package com.mibeza.dictionary;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

public class MyApplication extends Application {
	/**
	 * Shared helper that onResume replaces with a new instance when it finds it closed, so a
	 * reference kept by a caller can go stale after a pause and resume cycle.
	 */
	DataBaseHelper db;
	/**
	 * Word waiting to be located, where an empty string means nothing is pending. It is never
	 * null, since every assignment is a literal or a trimmed string, which lets equals("") be
	 * called on it without a check.
	 */
	String wordToLocate = "";
	@Override
	  public void onCreate() {
	     super.onCreate();
	     // Only constructs the helper; openDataBase is called in onResume, not here.
	     db = new DataBaseHelper(this);
	     wordToLocate = "";
	  }

	/**
	 * Application defines no onDestroy callback, so this runs only when some caller invokes it
	 * directly.
	 */
	public void onDestroy() {
		
        System.runFinalizersOnExit(true);
		
	}
	
	/**
	 * Like onResume, this is not an Application lifecycle callback and acts only when called; it
	 * closes the database only while it is open, so a repeated call does nothing.
	 */
	public void onPause() {
		if (db.isOpened()) db.close();
	}
	
	public void onResume() {
		
		// A closed or never-opened helper is discarded and rebuilt before opening, so each resume
		// after a pause works on a fresh instance.
		if (!db.isOpened()) {
			try {
				db = new DataBaseHelper(this);
               db.openDataBase();
            }
            catch(Exception e) {
            	// Any exception from opening sends the user to DBCopyActivity;
            	// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            	// application context rather than from an activity.
            	Intent myIntent = new Intent(getBaseContext(), DBCopyActivity.class);
            	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      			startActivity(myIntent);            	
      			// Returning here keeps the check below from launching DBCopyActivity a second time
      			// for the same failure.
      			return;
            }
			// Covers an open call that returned without throwing but still left the database
			// closed.
			if (!db.isOpened()){
       			Intent myIntent = new Intent(getBaseContext(), DBCopyActivity.class);
       			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       			startActivity(myIntent);  		
    		}
		}
	}

	/**
	 * May return a different object before and after onResume, because onResume rebuilds the
	 * helper.
	 */
	public DataBaseHelper getDB(){
		return db;
	}

	/**
	 * Phase one wraps style tokens such as {abc}, list markers and part-of-speech abbreviations in
	 * placeholder tags b1 to b4. Phase two replaces those, and the t, tr, synonims, num, descr and
	 * sppart tags already in the article, with font elements colored from string resources. A
	 * themeid outside 1 to 8 skips phase two and leaves the placeholder tags in the text. A null
	 * themeid throws NullPointerException when the switch unboxes it.
	 */
	public String prepareArticle(String article, Integer themeid) {
		
		// A marker is wrapped only at the start of the text or right after a tag's '>', and letter
		// lists may also follow whitespace, so numbers inside a sentence stay plain. For example,
		// "1. дом" becomes "<b1>1. </b1>дом", "2) дом" becomes "<b2>2) </b2>дом", and " а) "
		// becomes " <b3>а)</b3> ". The three-word participle pattern runs before the two-word
		// past-tense one. After it runs, "прош. вр." is followed by "</b4>" instead of a space, so
		// it is not wrapped twice.
		article = article
			.replaceAll("(\\{[a-z]+\\})","<b1>$1</b1>")  // сначала спрятать стили в аккурантный тег 
			// ДО того как спрячем нумерованные списки
			.replaceAll("([>]|^)([0-9]+[\\.][\\s])", "$1<b1>$2</b1>")   //списки 1., 2., 3. .....
			.replaceAll("([>]|^)([0-9]+[\\)][\\s])", "$1<b2>$2</b2>")  //списки 1), 2), 3)......
			.replaceAll("([\\s]|[>]|^)([абвгдеёжзиклмнопрстуфхцчшъыьэюяa-z])[\\)] ", "$1<b3>$2)</b3> ")  //списки а), б)...

			.replaceAll(" гл[\\.]", " <b4>гл.</b4>")      // гл.
			.replaceAll(">гл[\\.]", "><b4>гл.</b4>")
			.replaceAll("^гл[\\.]", "<b4>гл.</b4>")

			.replaceAll(" мест[\\.]", " <b4>мест.</b4>")      		// мест.
			.replaceAll(">мест[\\.]", "><b4>мест.</b4>")
			.replaceAll("^мест[\\.]", "<b4>мест.</b4>")

			.replaceAll(" нареч[\\.]", " <b4>нареч.</b4>")      // нареч.
			.replaceAll(">нареч[\\.]", "><b4>нареч.</b4>")
			.replaceAll("^нареч[\\.]", "<b4>нареч.</b4>")

			.replaceAll(" прил[\\.]", " <b4>прил.</b4>")      	// прил.
			.replaceAll(">прил[\\.]", "><b4>прил.</b4>")
			.replaceAll("^прил[\\.]", "<b4>прил.</b4>")

			.replaceAll(" прич[\\.] прош[\\.] вр[\\.] ", " <b4>прич. прош. вр.</b4> ")   // прич. прош. вр.
			.replaceAll(">прич[\\.] прош[\\.] вр[\\.] ", "><b4>прич. прош. вр.</b4> ")
			.replaceAll("^прич[\\.] прош[\\.] вр[\\.] ", "<b4>прич. прош. вр.</b4> ")

			.replaceAll(" прош[\\.] вр[\\.] ", " <b4>прош. вр.</b4> ")   // прош. вр.
			.replaceAll(">прош[\\.] вр[\\.] ", "><b4>прош. вр.</b4> ")
			.replaceAll("^прош[\\.] вр[\\.] ", "<b4>прош. вр.</b4> ")

			.replaceAll(" сущ[\\.]", " <b4>сущ.</b4>")      // сущ.
			.replaceAll(">сущ[\\.]", "><b4>сущ.</b4>")
			.replaceAll("^сущ[\\.]", "<b4>сущ.</b4>");
		
		// Every case applies the same mapping with its own color resources. Content of t and tr is
		// put in square brackets, and tr also ends with a line break. The #tavtrn and #tavsp
		// markers become the bare synonym and speech-part color values. The pattern "<t>" needs
		// '>' right after 't', so it leaves "<tr>" for its own replacement.
		switch (themeid) {
		case 1:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.blacksynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.blacksynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.blacksynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.blacknum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.blackdescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.blacksppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.blackb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.blackb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.blackb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.blackb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.blacksynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.blacksppart));
			
			break;
		case 2:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.bluesynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.bluesynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.bluesynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.bluenum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.bluedescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.bluesppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.blueb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.blueb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.blueb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.blueb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.bluesynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.bluesppart));
			
			break;
		case 3:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.greensynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.greensynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.greensynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.greennum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.greendescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.greensppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.greenb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.greenb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.greenb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.greenb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.greensynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.greensppart));

			break;
		case 4:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.greysynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.greysynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.greysynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.greynum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.greydescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.greysppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.greyb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.greyb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.greyb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.greyb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.greysynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.greysppart));

			break;
		case 5:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.orangesynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.orangesynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.orangesynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.orangenum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.orangedescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.orangesppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.orangeb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.orangeb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.orangeb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.orangeb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.orangesynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.orangesppart));

			break;
		case 6:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.pinksynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.pinksynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.pinksynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.pinknum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.pinkdescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.pinksppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.pinkb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.pinkb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.pinkb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.pinkb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.pinksynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.pinksppart));

			break;
		case 7:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.purplesynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.purplesynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.purplesynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.purplenum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.purpledescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.purplesppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.purpleb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.purpleb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.purpleb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.purpleb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.purplesynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.purplesppart));

			break;
		case 8:
			article = article.replaceAll("<t>","<font color=" + getText(R.string.whitesynonim) + ">[").replaceAll("</t>","]</font>");
			article = article.replaceAll("<tr>","<font color=" + getText(R.string.whitesynonim) + ">[").replaceAll("</tr>","]</font><br />");
			article = article.replaceAll("<synonims>","<font color=" + getText(R.string.whitesynonim) + ">").replaceAll("</synonims>","</font>");
			article = article.replaceAll("<num>","<font color=" + getText(R.string.whitenum) + ">").replaceAll("</num>","</font>");
			article = article.replaceAll("<descr>","<font color=" + getText(R.string.whitedescr) + ">").replaceAll("</descr>","</font>");
			article = article.replaceAll("<sppart>","<font color=" + getText(R.string.whitesppart) + ">").replaceAll("</sppart>","</font>");		
			article = article.replaceAll("<b1>","<font color=" + getText(R.string.whiteb1) + ">").replaceAll("</b1>","</font>");
			article = article.replaceAll("<b2>","<font color=" + getText(R.string.whiteb2) + ">").replaceAll("</b2>","</font>");
			article = article.replaceAll("<b3>","<font color=" + getText(R.string.whiteb3) + ">").replaceAll("</b3>","</font>");
			article = article.replaceAll("<b4>","<font color=" + getText(R.string.whiteb4) + ">").replaceAll("</b4>","</font>");
			article = article.replaceAll("#tavtrn", (String) getText(R.string.whitesynonim));
			article = article.replaceAll("#tavsp", (String) getText(R.string.whitesppart));

			break;
			
		} // switch (themeid)
		
		return article;
	}

	/**
	 * Consumes the pending word, and the field is cleared before any lookup, so a second call
	 * returns "" even when the first found nothing. The trimmed word is queried with
	 * fetchWordsByQuery, and while the cursor is empty the word loses its last character and is
	 * queried again. For example, pending "houses" with no match but a match for "house" returns
	 * "house". A null cursor at any step, or cutting down to an empty string, returns "".
	 */
	public String getWordToLocate() {
		String wrdToLocate = wordToLocate;
		if (wordToLocate.equals("")) return "";
		else {
			wordToLocate = ""; // найдено (или не найдено. не важно)
		}
		wrdToLocate = wrdToLocate.trim();
		if (wrdToLocate.length() >= 1) {
				
			Cursor c = getDB().fetchWordsByQuery(wrdToLocate, 0);
			
			if (c != null) { 
				// The length test ends the loop once every character has been cut, and it runs
				// before substring, so substring never gets a negative end index.
				do { if (c.moveToFirst() || (wrdToLocate.length() <= 0)) {
					          // Each cursor is closed before returning or before the next query
					          // replaces it.
					          c.close();
					          return wrdToLocate;
				           }
				           c.close();
				           wrdToLocate = wrdToLocate.substring(0, wrdToLocate.length()-1); // урежем на 1 символ
				           c = getDB().fetchWordsByQuery(wrdToLocate, 0);     // посмотрим
		           } while (c != null);  // пока не найдем подходящее слово в БД
				return "";
			} else {
				return "";
			}
		} else return "";
	}

	/**
	 * Looks up the trimmed word with fetchDescrsByQueryNonCase. On a hit it builds a Word from the
	 * first row and clears any pending word. On an empty or null cursor it returns null and stores
	 * the trimmed word for getWordToLocate to shorten and retry. Empty or all-space input clears
	 * the pending word and returns null, and a null argument throws NullPointerException at trim.
	 */
	public Word setWordToLocate(String _word) {
		Cursor c;
		String wrdToLocate = _word;
		Word word = null;
		
    	wrdToLocate = wrdToLocate.trim();
		if (wrdToLocate.length() >= 1) { 
			c = getDB().fetchDescrsByQueryNonCase(wrdToLocate);
			
			if (c != null) {
				if (c.moveToFirst()){ //позиция найдена
					// Columns are found by name, so their order in the query result does not
					// matter.
					int descrColumn = c.getColumnIndex("descr");
					int wordColumn = c.getColumnIndex("word");
					int casewordColumn = c.getColumnIndex("caseword");
					int idColumn = c.getColumnIndex("_id");
					int directionColumn = c.getColumnIndex("direction");
					String descrhtml = c.getString(descrColumn);
					String wrd = c.getString(wordColumn);					                                           
					String dbcaseword = c.getString(casewordColumn);
					Integer direction = c.getInt(directionColumn);

					Integer dict_id = c.getInt(idColumn);
 					wordToLocate = "";
 					word = new Word(wrd, dbcaseword, descrhtml, direction, dict_id);
				} else wordToLocate = wrdToLocate; 
				c.close();
			} else wordToLocate = wrdToLocate; 
    	} else {
    		wordToLocate = "";
    	}
		return word;
	}

	/**
	 * True after a setWordToLocate miss, until getWordToLocate, a later hit or empty input clears
	 * the word.
	 */
	public boolean haveWordToLocate() {
		return !wordToLocate.equals("");
	}
}
