/*
 * Adds calls available from SDK level 11 on top of the level 9 behaviour: a real xlarge-screen
 * test, AsyncTask execution on the shared thread pool, and options-menu invalidation.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

public class ccc71_level11_honeycomb extends ccc71_level9_gingerbread {

	@Override
	public boolean isXlargeScreen(Context ctx) {
		// Keeps only the size bits of screenLayout and reports true when they are at least the
		// xlarge size.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@SuppressWarnings("deprecation") // THREAD_POOL_EXECUTOR was introduced in Honeycomb and added to the deprecated class AsyncTask
	@Override
	public <T,U,V> void executeMulti(AsyncTask<? super T, ? super U, ? super V> task) {
		// The thread-pool executor lets several tasks run at the same time.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	@Override
	public void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
	
}
