/*
 * Shows a dialog with a two-column grid for walking the file system and picking a file, and
 * reports the pick through ccc71_browser_events before closing. browseTo resets the list and
 * title, then fills mFiles in one of two ways: directly from File.listFiles, or in root mode by
 * sending ls -l to one su shell held in static fields. In root mode a worker thread reads the
 * reply and hands it to browserHandler to parse. The list holds a parent entry first, then
 * directories, then files unless only directories are wanted. IconAdapter renders mFiles, and a
 * tap either browses into an entry or selects it; a failed root listing turns root mode off and
 * lists again without it.
 */
package ccc71.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ccc71_browse extends Dialog implements OnItemClickListener{

	private Context context;
	
    private File mCurrentDir;
    private ArrayList<File> mFiles = new ArrayList<File>();
    /**
     * Marks where plain files begin in mFiles after a root listing, counting the parent entry plus
     * directories. browseTo resets it to 0 and only the root parser sets it, so in direct mode
     * onItemClick relies on isDirectory alone.
     */
    private int mDirCount = 0;
    
    /**
     * When false, direct listing leaves out both the parent entry and the subdirectories; the root
     * parser does not read it.
     */
    private boolean showDirectories;
    private boolean directoryOnly;
    /**
     * Starts from the constructor argument and is switched off after any root failure, so later
     * browseTo calls on this dialog list directly.
     */
    private boolean userRootBrowsing;
    private String dialogTitle;
    private ccc71_browser_events browserEvents;
    private String initialDirectory;
    
    private GridView mGrid;
    
    /**
     * One su shell and its two streams, shared by every browser instance. It is opened lazily on
     * the first root listing and cleared after a write or read failure.
     */
    private static Process su_process;
    private static BufferedWriter su_in;
    private static BufferedReader su_out;
    
    public ccc71_browse(Context ctx, String title, String initial_directory, boolean only_directory, boolean use_root, ccc71_browser_events eventHandler) {
        super(ctx);
        context = ctx;
        dialogTitle = title;
        directoryOnly = only_directory;
        browserEvents = eventHandler;
        initialDirectory = initial_directory;
        userRootBrowsing = use_root;
        showDirectories = true;

        
        // This starts the first listing during construction; browserHandler is a field
        // initializer, so it already exists when a root worker posts to it.
        initDialog();
    }
    
    public void setShowDirectories(boolean show) {
    	showDirectories = show;
    }
    
    private void initDialog() {
        this.setTitle(dialogTitle);
        this.setCancelable(true);
        
        mGrid = new GridView(context);
        mGrid.setNumColumns(2);
        mGrid.setOnItemClickListener(this);
        this.setContentView(mGrid);
        
        // A null start directory means the file-system root.
        if (initialDirectory == null)
        	this.browseTo(new File("/"));
        else
        	this.browseTo(new File(initialDirectory));
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemId returns the position, so id indexes mFiles directly.
		File file = mFiles.get((int) id);
		// The mDirCount test lets entries that the root parser placed in the directory block be
		// browsed even when isDirectory returns false for them.
		if (file.isDirectory() || id < mDirCount) {
			try {
				this.browseTo(file);
			} catch (Exception e) {
				// If browsing fails, the dialog falls back to its start directory.
				if (initialDirectory == null)
					this.browseTo(new File("/"));
				else
					this.browseTo(new File(initialDirectory));
			}
		} else {
			browserEvents.onSelected(file);
			this.dismiss();
		}
	}
 
	/**
	 * The no-argument Handler binds to the Looper of the thread that built the dialog, so the
	 * parsing and the grid updates below run there and not on the worker.
	 */
	private Handler browserHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message m) {
			ArrayList<String> output = (ArrayList<String>) m.obj;
			// The parent entry is added before the failure check; in the Failed case browseTo
			// clears it again.
			if (mCurrentDir.getParentFile() != null) {
				mFiles.add(mCurrentDir.getParentFile());
			}
			if (output != null) {
				int N = output.size();
				// A single output line containing "Failed" is taken as su refusing the listing, so
				// the same directory is listed again through the File API.
				if (N == 1 && output.get(0).contains("Failed")) {
					userRootBrowsing = false;
					browseTo(mCurrentDir);
				}
				else {
					ArrayList<File> directories = new ArrayList<File>();
					ArrayList<File> files = new ArrayList<File>();
					String currentPath = mCurrentDir.getAbsolutePath();
					int i;
					for(i=0; i<N; i++) {
						String line = output.get(i);
						if (line != null) {
							// ls -l columns are split on runs of spaces, and the name is taken
							// from the last column, or for a link from the one before "->".
							String[] data = line.split(" +");
							// Lines with fewer than three columns, such as a bare "total 12" line
							// or an empty line, are skipped.
							if (data.length > 2) {
								// The first character of the mode column gives the type: d for a
								// directory, l for a link, anything else for a file.
								char type = data[0].charAt(0);
								int end = data.length-1;
								// For a link line ending in "sdcard", "->", "/mnt/sdcard", end
								// moves to the "sdcard" column.
								if (type == 'l')
									for (int j = 1; j < data.length; j++)
										if ("->".equals(data[j])) { end = j-1; break; }
								File f = new File(currentPath+"/"+data[end]);
								// Names with spaces are rebuilt by prepending earlier columns
								// until a path exists. For "my file.txt" the columns end in "my"
								// and "file.txt", so "my file.txt" is tried next. If nothing
								// matches, f keeps the name column.
								if (!f.exists()) {
									int last = end-1;
									String name = data[end];
									for(;last > 0; last--) {
										name = data[last]+" "+name;
										File tmpf = new File(currentPath+"/"+name);
										if (tmpf.exists()) {
											f = tmpf;
											break;
										}
									}
								}
								if (type == 'd')
									directories.add(f);
								else if (type == 'l') {
									// A link is sorted by what it points at.
									if (f.isDirectory())
										directories.add(f);
									else
										files.add(f);
								} else {
									files.add(f);
								}
							}
						}
					}
					int dirN = directories.size();
					for(i=0; i<dirN; i++) {
						mFiles.add(directories.get(i));
					}
					// The count includes the parent entry. With a parent and three directories it
					// is 4, so ids 0 to 3 are browsed on tap.
					mDirCount = mFiles.size();
					// With directoryOnly set, no files are copied.
					int fileN = directoryOnly ? 0 : files.size();
					for(i=0; i<fileN; i++) {
						mFiles.add(files.get(i));
					}
					
					if (mGrid != null)
						mGrid.setAdapter(new IconAdapter());
				}
			}
		}
	};
	
    /**
     * Clears the list and shows an empty grid at once, so a slow root listing does not leave the
     * old directory on screen.
     */
    private synchronized void browseTo(final File location){
        this.mCurrentDir = location;
        mFiles.clear();
        mDirCount = 0;
        if (mGrid != null)
        	mGrid.setAdapter(new IconAdapter());
        // new File("/").getName() is empty, so the root shows its path "/" in the title instead.
        this.setTitle(dialogTitle + "\n" + (mCurrentDir.getName().compareTo("") == 0 ? mCurrentDir.getPath() : mCurrentDir.getName()));
        if (this.userRootBrowsing) {
			Thread t = new Thread() {
				public void run() {
					super.run();
					if (su_process == null)
						loadShell();
					try {
						// Quote the path so the root shell treats it as a single literal argument
						su_in.write("ls -l '"+mCurrentDir.getAbsolutePath().replace("'", "'\\''")+"'\necho \"OK\"\n");
						su_in.flush();
						ArrayList<String> output = new ArrayList<String>();
						// Reading stops at the OK marker or when the stream ends because the shell
						// exited.
						for(;;) {
							String tmp = su_out.readLine();
							if (tmp == null || tmp.startsWith("OK"))
								break;
							output.add(tmp);
						}
						Message msg = new Message();
					    msg.obj = output;
						browserHandler.sendMessage(msg);		
					} catch (Exception e) {
						if (su_process != null)
							su_process.destroy();
						su_process = null;
						userRootBrowsing = false;
				        browserHandler.post(new Runnable() {
							public void run() {
								browseTo(location);
							}
				        });
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
        } else {
	        // Direct listing builds the list on the calling thread.
	        if (this.mCurrentDir.getParentFile() != null && showDirectories)
	            this.mFiles.add(mCurrentDir.getParentFile());
	        
	        ArrayList<File> tmpFiles = new ArrayList<File>();
	        // listFiles returns null when the path is not a readable directory, and then only the
	        // parent entry, if any, is shown.
	        File[] files = this.mCurrentDir.listFiles();
	        if (this.showDirectories) {
		        if (files != null) {
		            for (File file : files) {
		                if (file.isDirectory()) {
		                	int N = tmpFiles.size();
		                	int insertIndex;
		                	// Insertion sort by case-sensitive name: with tmpFiles holding "a" and
		                	// "c", "b" is inserted before "c".
		                	for(insertIndex = 0; insertIndex<N; insertIndex++) {
		                		File sorted = tmpFiles.get(insertIndex);
		                		if (sorted.getName().compareTo(file.getName()) > 0) {
		                			tmpFiles.add(insertIndex, file);
		                			break;
		                		}
		                	}
		                	// No larger name was found, so the entry goes at the end.
		                	if (!tmpFiles.contains(file))
		                		tmpFiles.add(file);
		                }
		            }
		        }
		        this.mFiles.addAll(tmpFiles);
	        }
	
	        if (!directoryOnly) {
	        	// The same list is reused for the file pass, so it must be cleared of the
	        	// directories first.
	        	tmpFiles.clear();
		        if (files != null) {
			        for (File file : files) {
		                if (!file.isDirectory()) {
		                	int N = tmpFiles.size();
		                	int insertIndex;
		                	for(insertIndex = 0; insertIndex<N; insertIndex++) {
		                		File sorted = tmpFiles.get(insertIndex);
		                		if (sorted.getName().compareTo(file.getName()) > 0) {
		                			tmpFiles.add(insertIndex, file);
		                			break;
		                		}
		                	}
		                	if (!tmpFiles.contains(file))
		                		tmpFiles.add(file);
		                }
			        }
		        }
		        this.mFiles.addAll(tmpFiles);
	        }
	        if (mGrid != null)
	        	mGrid.setAdapter(new IconAdapter());
        }
    }
    
    /**
     * Starts su and wraps its stdin and stdout with 128-character buffers. If exec fails,
     * su_process stays null, and the next root listing tries to open the shell again.
     */
    private static void loadShell() {
		Log.i("process_monitor_widget", "Loading browser shell...");
		try {
			su_process = Runtime.getRuntime().exec("su");

			// Use BufferedWriter to write to the process's input stream
			su_in = new BufferedWriter(new OutputStreamWriter(su_process.getOutputStream()), 128);

			// Use BufferedReader to read the process's output stream
			su_out = new BufferedReader(new InputStreamReader(su_process.getInputStream()), 128);
		}
		catch (Exception e) {
			if (su_process != null) {
				su_process.destroy();
				su_process = null;
			}
		}
	}
    
    private class IconAdapter extends BaseAdapter {

         public int getCount() {
             return mFiles.size();
         }

         public Object getItem(int position) {
             return mFiles.get(position);
         }

         public long getItemId(int position) {
             return position;
         }

         public View getView(int position, View convertView, ViewGroup parent) {
        	 File currentFile = mFiles.get(position);
        	 int theIcon = browserEvents.getIcon(currentFile);
        	 String name = currentFile.getName();
        	 
        	 // The first entry is drawn as ".." only when it is not a child of the current
        	 // directory, that is when it is the parent entry. At "/" there is no parent entry, so
        	 // the first child keeps its own name.
        	 if (position == 0 && (currentFile.getParentFile() == null || (currentFile.getParentFile().getAbsolutePath().compareTo(mCurrentDir.getAbsolutePath()) != 0))) {
        		 theIcon = browserEvents.getIcon(null);
        		 name = "..";
        	 }
        	 
        	 ccc71_browser_item icon = null;
             // A recycled view is updated in place instead of building a new item.
             if (convertView == null) {
            	 icon = new ccc71_browser_item(context, theIcon, name);
             } else {
            	 icon = (ccc71_browser_item) convertView;
            	 icon.setIconResId(theIcon);
            	 icon.setFileName(name);
             }
             
             return icon;
         }
     }
}
