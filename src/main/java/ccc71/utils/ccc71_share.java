/*
 * Opens the system chooser for an ACTION_SEND intent with a fixed subject and optional body text;
 * the type is zip when a Uri is given and plain text otherwise.
 */
package ccc71.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ccc71_share {

	public void shareData(Activity context, Uri uri, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		if (uri != null)
			intent.setType("application/zip");
		else
			intent.setType("text/plain");
		// The stream extra is added even when uri is null; only the MIME type depends on it.
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(ccc71.pmw.lib.R.string.text_share_using));
		if (text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, context.getString(ccc71.pmw.lib.R.string.text_share_with));
		context.startActivity(chooser);
	}
}
