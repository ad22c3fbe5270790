/*
 * Process-wide static state: a current title number and a string list.
 */
package com.jalnelix.intercom;

import java.util.ArrayList;

public class Conversation {
	public static int currentTitle;
	public static ArrayList<String> ndata = new ArrayList<String>();
}
