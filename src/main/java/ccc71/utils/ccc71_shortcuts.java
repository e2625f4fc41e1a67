/*
 * Base activity that answers ACTION_CREATE_SHORTCUT by returning a launcher shortcut aimed at the
 * concrete subclass and finishing; any other launch starts normally. Subclasses supply the name
 * and icon resource ids and may override the target intent.
 */
package ccc71.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public abstract class ccc71_shortcuts extends Activity {
	protected abstract int getShortcutIcon();
	protected abstract int getShortcutName();
	
	protected Intent getShortCutIntent() {
		Intent sci = new Intent(Intent.ACTION_MAIN);
		// The runtime class is used, so the shortcut opens whichever subclass was launched rather
		// than this base class.
		sci.setClassName(this, this.getClass().getName());
		return sci;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent origIntent = getIntent();
		String action = origIntent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
			getApplicationContext().setTheme(android.R.style.Theme_NoDisplay);
			// super.onCreate still runs after finish, as Activity requires on every path.
			finish();
		}
		super.onCreate(savedInstanceState);
	}

	private void setupShortcut() {
		Intent shortcutIntent = getShortCutIntent();
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(getShortcutName()));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, getShortcutIcon());
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	    // The result carries the target intent, label and icon back to the launcher that asked for
	    // the shortcut.
	    setResult(RESULT_OK, intent);
	}
}
