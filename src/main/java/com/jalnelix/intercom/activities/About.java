/*
 * Shows a static about screen from the about layout, with no behaviour of its own.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.os.Bundle;

import com.jalnelix.intercom.R;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
