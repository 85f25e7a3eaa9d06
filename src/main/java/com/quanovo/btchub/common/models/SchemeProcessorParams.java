/*
 * Pairs a command string with its ordered key–value parameters. The list passed in is kept and
 * returned as the same reference, so changes made through either side show in both.
 */
package com.quanovo.btchub.common.models;

import android.util.Pair;

import java.util.ArrayList;

public class SchemeProcessorParams {
	
	private String mCommand;
	private ArrayList<Pair<String, String>> mKeyValuePairs;
	
	public SchemeProcessorParams(String command, ArrayList<Pair<String, String>> keyValuePairs) {
		mCommand = command;
		mKeyValuePairs = keyValuePairs;
	}
	
	public String getCommand(){
		return mCommand;
	}
	
	public ArrayList<Pair<String, String>> getKeyValuePairs(){
		return mKeyValuePairs;
	}

}
