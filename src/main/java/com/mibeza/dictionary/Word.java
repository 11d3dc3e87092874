/*
 * Holds one dictionary entry's five values, set by the constructor and read through getters; no
 * method here changes them afterwards.
 */
package com.mibeza.dictionary;

public class Word {
	
	String word;
	String caseword;
	String  descr;
	Integer direction;
	Integer dict_id;
	
	/**
	 * Stores each argument as given, nulls included, without checks.
	 */
	public Word(String w, String cw, String d, Integer dir, Integer id) {
		word = w;
		caseword = cw;
		descr = d;
		direction = dir;
		dict_id = id;
	}
	
	public String getWord() {
		return word;
	}
	
	public String getCaseWord() {
		return caseword;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public Integer getDir() {
		return direction;
	}
	
	public Integer getID() {
		return dict_id;
	}
	
	
}
