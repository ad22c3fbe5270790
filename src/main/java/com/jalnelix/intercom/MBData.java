/*
 * Holds a public list of rows, each reporting its own row type.
 */
package com.jalnelix.intercom;

import java.util.ArrayList;

public class MBData {
	public ArrayList<RowElement>data = new ArrayList<RowElement>();
}
