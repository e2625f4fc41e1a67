/*
 * Caches application names, icons and backup records in memory and in a SQLite database reached
 * through pmw_db_helper, and falls back to the PackageManager when a name or icon is missing. All
 * caches and the database handle are static and shared by every instance. The constructor opens
 * the database when the count of live instances is zero. finalize clears the name and icon maps
 * and closes the database when the count drops back to zero. Names and backups are loaded
 * table-wide into maps on first use, while icons are queried per package and then kept as
 * Drawables.
 */
package ccc71.pmw.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ccc71.pmw.data.db.pmw_db_helper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class pmw_package_cache {
	/**
	 * Counts live instances and is guarded by lock_count_guard; it decides when the shared
	 * database is opened and closed.
	 */
	private static Integer lock_count = new Integer(0);
	private static final Object lock_count_guard = new Object();

	private PackageManager pm = null;
	private static HashMap<String, String> packageNames = null;
	private static HashMap<String, Drawable> packageDrawables = new HashMap<String, Drawable>();
	/**
	 * Filled lazily by getBackupData; finalize does not clear it.
	 */
	private static HashMap<String, pmw_backup_data> packageBackups = null;

	private static pmw_db_helper DBHelper = null;
	private static SQLiteDatabase db;

	private static final String KEY_PKG_NAME = "package";
	private static final String KEY_NAME = "name";
	private static final String KEY_DEST = "dest";
	private static final String KEY_VERSION = "version";
	private static final String KEY_VERSION_CODE = "code";
	private static final String KEY_ICON = "icon";

	public pmw_package_cache(Context ctx, PackageManager pm) {
		this.pm = pm;
		synchronized (lock_count_guard) {
			if (lock_count == 0) {		
				if (DBHelper == null) {	
					DBHelper = new pmw_db_helper(ctx);
			        try {
			        	// If opening fails, db stays null, and the methods below skip their
			        	// database reads and writes.
			        	db = DBHelper.getWritableDatabase();
			        }
			        catch (Exception e) {
			        	Log.e("process_monitor_widget", "Failed loading package database!");
			        }
				}
			}
			++lock_count;
			Log.d("process_monitor_widget", "Log count= "+lock_count);
		}
	}
	
	@Override
	public void finalize() {
		synchronized (lock_count_guard) {
			if (--lock_count == 0) {
				if (packageNames != null) {
					packageNames.clear();
					packageNames = null;
				}
				if (packageDrawables != null)
					packageDrawables.clear();
				if (db != null) {
					db.close();
					db = null;
				}
				if (DBHelper != null) {
					DBHelper.close();
					DBHelper = null;
				}
			}
			Log.d("process_monitor_widget", "Log count = "+lock_count);
		}
		
		System.gc();
	}
	
	public pmw_backup_data getBackupData(String package_name) {
		if (packageBackups == null) {

			// The map is created before the null check, so if db is null on the first call, later
			// calls find this empty map and never query.
			packageBackups = new HashMap<String, pmw_backup_data>();

			if (db == null)
				return null;
			
			try {
				Cursor c = db.query("backups", 
						new String [] {KEY_PKG_NAME, KEY_NAME, KEY_DEST, KEY_VERSION, KEY_VERSION_CODE}, 
						null, null, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						pmw_backup_data bd = new pmw_backup_data();
						String pkg_name = c.getString(c.getColumnIndex(KEY_PKG_NAME));
						bd.name = c.getString(c.getColumnIndex(KEY_NAME));
						bd.destination = c.getString(c.getColumnIndex(KEY_DEST));
						bd.version = c.getString(c.getColumnIndex(KEY_VERSION));
						bd.code = c.getInt(c.getColumnIndex(KEY_VERSION_CODE));

						packageBackups.put(pkg_name, bd);
					}
					c.close();
				}
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed loading package backup "+package_name, e);
				return null;
			}
		}
		return packageBackups.get(package_name);
	}

	public void setBackupData(String package_name, pmw_backup_data bd) {
		if (db == null)
			return;

		pmw_backup_data existing_bd = getBackupData(package_name);
		if (existing_bd != null) {
			// A record with the same name and version, and a destination that matches or was never
			// set, returns without touching the table or the map.
			if (existing_bd.name.equals(bd.name) && 
					(existing_bd.destination == null || existing_bd.destination.equals(bd.destination)) && 
					existing_bd.version.equals(bd.version))
				return;

			//update the database
			try {
				ContentValues cv = new ContentValues();
				cv.put(KEY_PKG_NAME, package_name);
				cv.put(KEY_NAME, bd.name);
				cv.put(KEY_DEST, bd.destination);
				cv.put(KEY_VERSION, bd.version);
				cv.put(KEY_VERSION_CODE, bd.code);
				db.update("backups", cv, "package = ?", new String[] {package_name});
			} catch (Exception e) {}
		} else {
			//save to the database
			try {
				ContentValues cv = new ContentValues();
				cv.put(KEY_PKG_NAME, package_name);
				cv.put(KEY_NAME, bd.name);
				cv.put(KEY_DEST, bd.destination);
				cv.put(KEY_VERSION, bd.version);
				cv.put(KEY_VERSION_CODE, bd.code);
				db.insert("backups", null, cv);
			} catch (Exception e) {}
		}
		
		// Runs after both the update and the insert, even when the write threw, because those
		// exceptions are swallowed.
		packageBackups.put(package_name, bd);
	}

	public void deleteBackupData(String package_name) {
		if (db == null)
			return;

		// The row is deleted only when the cached map holds the package; the map entry is removed
		// either way.
		if (getBackupData(package_name) != null) {
			//remove from the database
			db.delete("backups", "package = ?", new String[] {package_name});
		}			
		packageBackups.remove(package_name);
	}

	/**
	 * Builds a fresh record from the cached one, or from the package label when there is none. It
	 * then takes the version name and code from the installed package when available and sets the
	 * new destination. setBackupData writes the record only if the name, version or destination
	 * changed.
	 */
	public void updateBackupData(ApplicationInfo ai, String destination) {
		pmw_backup_data cached_bd = getBackupData(ai.packageName);
		pmw_backup_data pbd = new pmw_backup_data();
		if (cached_bd == null) {
			pbd.name = (String) pm.getApplicationLabel(ai);
		} else {
			pbd.name = cached_bd.name;
			pbd.version = cached_bd.version;
			pbd.code = cached_bd.code;
			pbd.destination = cached_bd.destination;
		}
		try {
			PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);

			pbd.version = pi.versionName; 
			pbd.code = pi.versionCode;
		} catch (Exception e) {}

		//update the backup
		pbd.destination = destination;

		setBackupData(ai.packageName, pbd);
	}

	//get the application icon from the cache or through the manager
	public Drawable getIcon(ApplicationInfo ai) {
		Drawable d = null;	
		try {
			d = getDrawableFromDB(ai.packageName);
			if (d == null) {
				d = pm.getApplicationIcon(ai);
				if (d != null) {
					setDrawableToDB(ai.packageName, d);
				}
			}
		}
		catch (Exception e) {
			d = null;
		}
		catch (Error e) {
			Log.e("process_monitor_widget", "Failed to create drawable from APK "+ai.packageName+" in DB", e);
			System.gc();
			d = null;
		}
		return d;
	}
	
	//get the application icon from the cache
	public Drawable getIcon(String pkg_name) {
		Drawable d = null;	
		try {
			d = getDrawableFromDB(pkg_name);
		}
		catch (Exception e) {
		}
		return d;
	}

	//get the application name from the cache
	public String getName(String pkg_name) {
		// Reads only the cache and returns null when the package was never stored.
		String name = getNameFromDB(pkg_name);
		return name;
	}

	//get the application name from the cache or from the manager
	public String getName(ApplicationInfo ai) {

		String name = getNameFromDB(ai.packageName);

		// Falls back from the label to ai.name to the package name, then stores the result in the
		// names table.
		if (name == null) {
			CharSequence nameCS = pm.getApplicationLabel(ai);
			if (nameCS != null) {
				name = nameCS.toString();
				if (name == null) {
					if (ai.name != null)
						name = ai.name;
					else
						name = ai.packageName;
				}	
			}
			else if (ai.name != null) {
				name = ai.name;
			}
			else {
				name = ai.packageName;
			} 
			// setNameToDB writes only the table and not packageNames, which is loaded once, on the
			// first read.
			setNameToDB(ai.packageName, name);
		}

		return name;
	}

	//fetch a drawable from the database
	private Drawable getDrawableFromDB(String package_name) {
		Drawable d = packageDrawables.get(package_name);
		if (d == null) {
			if (db == null)
				return null;

			try {
				Cursor c =
						db.query("icons", 
								new String [] {KEY_ICON}, 
								"package = ?", new String[] {package_name}, null, null, null);
				if (c != null) {
					if (c.moveToFirst()){
						byte[] bmpArray =  c.getBlob(c.getColumnIndex(KEY_ICON));            
						// setDrawableToDB stores icons as PNG bytes; here they are decoded and
						// cached as a BitmapDrawable so later calls skip the query.
						Bitmap bm = BitmapFactory.decodeByteArray(bmpArray, 0, bmpArray.length);  
						d = new BitmapDrawable(bm);
						packageDrawables.put(package_name, d);
					}
					c.close();
				}
			} catch (Exception e) {
				Log.w("process_monitor_widget", "Failed loading package drawable "+package_name);
				d = null;
			}
		}
		return d;
	}

	//save a drawable to the database
	private void setDrawableToDB(String package_name, Drawable d) {
		packageDrawables.put(package_name, d);
		if (db == null)
			return;

		try {
			// A drawable that is not a BitmapDrawable throws here; the exception is swallowed, so
			// such an icon lives only in the memory map.
			Bitmap bitmap=((BitmapDrawable)d).getBitmap();
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG , 100, stream);
				byte[] bitmapdata = stream.toByteArray();

				ContentValues cv = new ContentValues();
				cv.put(KEY_PKG_NAME, package_name);
				cv.put(KEY_ICON, bitmapdata);
				db.insert("icons", null, cv);
			}
		}
		catch (Exception e) {
		}
	}

	//fetch a name from the database
	private String getNameFromDB(String package_name) {
		String s = null;
		if (db != null) {
			// Reads the whole names table into the map on the first lookup after the map was
			// cleared; later lookups use only the map.
			if (packageNames == null) {
				packageNames = new HashMap<String, String>();
				Cursor c =
						db.query("names", 
								new String [] {KEY_PKG_NAME, KEY_NAME}, 
								null, null, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						packageNames.put(c.getString(c.getColumnIndex(KEY_PKG_NAME)), 
								c.getString(c.getColumnIndex(KEY_NAME)));
					}
					c.close();
				}
			}
			s = packageNames.get(package_name);
		}
		return s;
	}

	//save a name to the database
	private void setNameToDB(String package_name, String name) {
		if (db == null)
			return;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_PKG_NAME, package_name);
			cv.put(KEY_NAME, name);
			db.insert("names", null, cv);
		}
		catch (Exception e) {
		}
	}
}
