/*
 * Abstract subclass of SimpleBaseFragmentActivity that adds only a private log tag.
 */
package com.dordanor.ui.activities;

public abstract class BaseLoginSignupActivity extends SimpleBaseFragmentActivity {
	private final String TAG = BaseLoginSignupActivity.class.getName();
	
}
