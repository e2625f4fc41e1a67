/*
 * Defines the schema of a local SQLite database with five two-column-or-wider tables keyed by a
 * package or a name, and creates or migrates it through Android's SQLiteOpenHelper. The helper
 * calls onCreate when no database file exists yet, and onUpgrade when the stored version is older
 * than DATABASE_VERSION.
 */
package ccc71.pmw.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class pmw_db_helper extends SQLiteOpenHelper {

    public static final String TABLE_ICONS = "icons";
    private static final String ICONS_DB_CREATE =
            "create table icons (package text primary key not null, icon blob not null);";

    public static final String TABLE_NAMES = "names";
    private static final String NAMES_DB_CREATE =
            "create table names (package text primary key not null, name text not null);";

    public static final String TABLE_SYSCTL = "sysctl";
    private static final String SYSCTL_DB_CREATE =
            "create table sysctl (name text primary key not null, value text not null);";

    public static final String TABLE_SYSCTL_VALUES = "sysctl_values";
    private static final String SYSCTL_VALUES_DB_CREATE =
            "create table sysctl_values (name text primary key not null, value text not null);";

    public static final String TABLE_BACKUPS = "backups";
    private static final String BACKUPS_DB_CREATE =
            "create table backups (package text primary key not null, name text not null, version text not null, dest text,code integer);";

    private static final String DATABASE_NAME = "pmw_db";
    /**
     * Raising this number makes existing installs go through onUpgrade, which migrates only a
     * stored version of 1.
     */
    private static final int DATABASE_VERSION = 12;


    public pmw_db_helper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
		// All five creates share one try, so a failure on one table skips the tables after it
		// without any report.
		try {
        	database.execSQL(ICONS_DB_CREATE);
        	database.execSQL(NAMES_DB_CREATE);
        	database.execSQL(SYSCTL_DB_CREATE);
        	database.execSQL(SYSCTL_VALUES_DB_CREATE);
        	database.execSQL(BACKUPS_DB_CREATE);
		} catch (Exception e) {
		}
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Returns early when the versions match, so nothing is dropped or created.
		if (oldVersion == newVersion)
			return;
		// Only version 1 databases are migrated; any other older version keeps its schema as it
		// is.
		if (oldVersion == 1) {
			try {
				// These creates have no "if not exists", so if a table already exists the call
				// throws and every later step in this block is skipped.
				database.execSQL(SYSCTL_DB_CREATE);
				database.execSQL(SYSCTL_VALUES_DB_CREATE);
				database.execSQL(BACKUPS_DB_CREATE);
				// The names and icons tables are dropped and recreated, so their stored rows are
				// discarded.
				database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAMES + ";");
				database.execSQL(NAMES_DB_CREATE);
				database.execSQL("DROP TABLE IF EXISTS " + TABLE_ICONS + ";");
				database.execSQL(ICONS_DB_CREATE);
			} catch (Exception e) {
				Log.w("process_monitor_widget", "Failed to upgrade database from version " + oldVersion + " to version " + newVersion);
			}
		}
    }

}
