/*
 * Callbacks the browser uses to report a chosen file and supply icon ids.
 */
package ccc71.utils;

import java.io.File;

public interface ccc71_browser_events {

	abstract void onSelected(File file);
	abstract int getIcon(File file);
        int getIcon(boolean directory, String file);
	
}
