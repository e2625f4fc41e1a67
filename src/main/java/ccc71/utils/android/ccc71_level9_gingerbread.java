package ccc71.utils.android;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.io.File;

public class ccc71_level9_gingerbread extends ccc71_level7 {

	public void commitEditorChanges(SharedPreferences.Editor edt) {
		// apply() writes in the background and returns nothing, unlike commit().
		edt.apply();
	}

	/**
	 * File.canExecute exists from level 9. Lower levels return false.
	 */
	@SuppressLint("NewApi") // we make sure that File.canExecute exists before getting here 
	@Override
	public boolean canExecute(File executable) {
		return executable.canExecute();
	}

}
