/*
 * Holds one installed app's label, package and class name, icon, version code, check state and
 * font size, and logs them.
 */
package com.renrero.frontled;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class PInfo {
	String appname = "";
	String pname = "";
	String classname = "";
	Drawable icon;
	int versionCode = 0;
	boolean checked;
	int fontsize;
	void setChecked(boolean value) {
		checked = value;
	}
	void prettyPrint() {
		Log.d("Applist ", appname + "   " + pname + "   " + classname+ "   " + versionCode);
	}
}
