/*
 * Stores four kinds of records as SQLite tables in one database file: route rows built from
 * Accessory objects, one row per route and accessory pair; a one-column Version table; per-address
 * function settings from Fonction objects; and per-address extension records from LocomotiveExt
 * objects, including an image blob. SQLiteOpenHelper creates the tables on first open, and
 * onUpgrade reruns the same IF NOT EXISTS statements. Each writer opens the writable database,
 * copies the object's getters into ContentValues, runs insert, update or delete, then closes the
 * database; readers query, copy cursor columns by index into new objects and close only the
 * cursor. Cursor indexes follow the COLONNES arrays or, for SELECT *, the order of columns in the
 * CREATE statements, so a column change must be made in both places. Single-object lookups that
 * match nothing return objects holding sentinel defaults rather than null.
 */
package com.dalvito.rtdrive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLIteDataBaseHandler class
 * 
 * This class handles the specific sqlite database for management purpose.
 * 
 */
public class SQLiteDatabaseHandler extends SQLiteOpenHelper {

    /*
     * Database Version
     */
    private static final int DATABASE_VERSION = 2;

    /*
     * Database Name
     */
    private static final String DATABASE_NAME = "RtDriveEcos";

    /*
     * Table names
     */
    private static final String TABLE_NAME = "Routes";
    /**
     * These names match the CREATE statements in onCreate exactly; the Version table has no
     * constant and is named inline by the version methods.
     */
    private static final String TABLE_FONCTIONS = "fonctions";
    private static final String TABLE_LOCOEXT = "locoext";

    /*
     * Columns names for Accessory
     */
    private static final String KEY_ROUTENAME = "routename";
    /**
     * Keys shared by addAccessoryRoute, updateAccessoryRoute and the delete filters; ContentValues
     * keys are used as column names in the generated SQL, so each must equal a column of the
     * routes table.
     */
    private static final String KEY_DRAWABLE = "itemdrawable";
    private static final String KEY_ITEMSTRING = "itemstring";
    private static final String KEY_ICONENUM = "iconenum";
    private static final String KEY_ICONESTATE = "iconestate";
    private static final String KEY_ICONEFILENUM = "iconefilenum";
    private static final String KEY_ACCESSORYID = "accessoryid";
    private static final String KEY_ICONEFAMILLY = "iconefamilly";
    private static final String KEY_RESERVED = "reserved";

    /**
     * The order here fixes the cursor indexes read in findRoute: 0 routename, 1 itemdrawable, 2
     * itemstring, 3 to 7 the integer icon and id columns, and 8 reserved, which is fetched but not
     * copied into the Accessory.
     */
    private static final String[] COLONNES = { KEY_ROUTENAME, KEY_DRAWABLE,
            KEY_ITEMSTRING, KEY_ICONENUM, KEY_ICONESTATE, KEY_ICONEFILENUM,
            KEY_ACCESSORYID, KEY_ICONEFAMILLY, KEY_RESERVED };
    /*
     * Columns names for Fonction
     */

    private static final String[] COLONNES_FONCTIONS = { "address", "profilename",
            "internalnumber", "numfunc0", "numicone0", "typefunc0", "numfunc1",
            "numicone1", "typefunc1", "numfunc2", "numicone2", "typefunc2",
            "numfunc3", "numicone3", "typefunc3", "numfunc4", "numicone4",
            "typefunc4", "numfunc5", "numicone5", "typefunc5", "numfunc6",
            "numicone6", "typefunc6", "numfunc7", "numicone7", "typefunc7" };

    /*
     * Columns names for locomotive external
     */

    private static final String[] COLONNES_LOCOEXT = { "address", "internalnumber",
            "imgloco", "field1", "field2", "field3", "field4" };

    /*
     * Constructor
     */

    public SQLiteDatabaseHandler(Context context) {
        // No cursor factory is passed, so SQLiteOpenHelper uses its default; the database file is
        // opened lazily on the first getReadableDatabase or getWritableDatabase call, and a stored
        // version below 2 triggers onUpgrade at that point.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    final boolean debugmode = false;

    /*
     * onCreate(SQLiteDatabase db)
     */

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The routes table has no primary key or unique constraint, so uniqueness of a route name
        // and accessory id pair depends on callers; IF NOT EXISTS lets onUpgrade call this method
        // again without failing on tables that are already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS routes ( routename TEXT, itemdrawable TEXT, itemstring TEXT, iconenum INTEGER, iconestate INTEGER, iconefilenum INTEGER, accessoryid INTEGER, iconefamilly INTEGER, reserved TEXT )");
        // Holds plain numbers with no key; addVersion appends rows, so the table may hold more
        // than one unless deleteVersion runs first.
        db.execSQL("CREATE TABLE IF NOT EXISTS Version ( number INTEGER)");
        // Three columns for each of eight slots, 0 to 7, follow address, profilename and
        // internalnumber, 27 columns in all; with no constraint on address, several rows may share
        // one, and updates and deletes by address then touch all of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS fonctions ( address INTEGER, profilename TEXT, internalnumber INTEGER, numfunc0 INTEGER, numicone0 INTEGER, typefunc0 INTEGER, numfunc1 INTEGER, numicone1 INTEGER, typefunc1 INTEGER, numfunc2 INTEGER, numicone2 INTEGER, typefunc2 INTEGER, numfunc3 INTEGER, numicone3 INTEGER, typefunc3 INTEGER, numfunc4 INTEGER, numicone4 INTEGER, typefunc4 INTEGER, numfunc5 INTEGER, numicone5 INTEGER, typefunc5 INTEGER, numfunc6 INTEGER, numicone6 INTEGER, typefunc6 INTEGER, numfunc7 INTEGER, numicone7 INTEGER, typefunc7 INTEGER )");
        // The column order here is what showAllExt relies on, since it reads SELECT * by index: 0
        // address, 1 internalnumber, 2 imgloco as a blob, 3 to 6 the text fields.
        db.execSQL("CREATE TABLE if not exists locoext ( address INTEGER, internalnumber INTEGER, imgloco BLOB, field1 TEXT, field2 TEXT, field3 TEXT, field4 TEXT )");
    }

    /*
     * onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
     */

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only tables that are missing get created; an existing table keeps its columns and rows,
        // so a column added to a CREATE statement does not reach a database created with the old
        // definition.
        onCreate(db);
    }

    /*
     * Verify if the specified table exists in the database
     */

    public boolean tableExists(String tableName) {
        // sqlite_master lists tables, indexes and triggers, and an index's tbl_name is the name of
        // its table, so DISTINCT collapses those entries to one row per table name.
        SQLiteDatabase db = this.getReadableDatabase();
        // The match compares the stored name as text with the default binary comparison, so the
        // name's case must be the same as in the CREATE statement.
        String countQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(countQuery,
                new String[] { String.valueOf(tableName) });

        // A null argument becomes the text "null" through String.valueOf and is looked up as that
        // name; any row found means the table exists.
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /*
     * Verify if the specified table empty
     */
    public boolean isTableEmpty(String tablename) {
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) always yields exactly one row for an existing table, so moveToFirst normally
        // succeeds and column 0 holds the row count.
        Cursor mcursor = db.rawQuery("SELECT COUNT(*) FROM " + tablename, null);
        int icount;
        if (mcursor != null && mcursor.moveToFirst())
            icount = mcursor.getInt(0);
        else {
            if (mcursor != null)
                mcursor.close();
            // With no readable count row the table is reported as empty, and the cursor is closed
            // before returning.
            return true;
        }
        mcursor.close();
        // For example a table with 3 rows gives icount 3 and false; an empty one gives 0 and true.
        if (icount == 0)
            return true;
        return false;
    }

    /*
     * Version management
     */

    public int showVersion() {

        // Stays 0 when the Version table has no rows, so 0 serves as the "no version stored"
        // result.
        int version = 0;

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. build query
        Cursor cursor = db.rawQuery("SELECT * FROM Version", null);

        // Each row overwrites version, so with several rows the value from the last row visited is
        // returned; the query has no ORDER BY, so SQLite decides which row that is.
        if (cursor.moveToFirst()) {
            do {
                // getString on an INTEGER column yields its decimal text, which parseInt turns
                // back into an int; a NULL number would give null and make parseInt throw.
                version = Integer.parseInt(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        // 3. close
        cursor.close();

        return version;
    }

    /**
     * Inserts a new row without removing older ones; calling deleteVersion first keeps the table
     * at a single row so showVersion returns this value.
     */
    public void addVersion(int version) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", version);

        // 3. insert
        db.insert("Version", // table
                null, // nullColonnneHack
                values); // key/value -> keys = column names/ values = column
                         // values

        // 4. close
        db.close();

    }

    /**
     * Passing null as the where clause deletes every row of Version while keeping the table.
     */
    public void deleteVersion() {

        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete("Version", null, null);

        // 3. close
        db.close();

    }

    /*
     * Accessory & Route management
     */

    public void deleteAllRoutes() {
        // Removes every row of the routes table; the table itself and the other tables are left as
        // they are.
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete routes
        db.delete(TABLE_NAME, null, null);

        // 3. close
        db.close();
    }

    /**
     * Removes all rows of the named route, whatever their accessory id; deleteAccessoryRoute
     * narrows this to one accessory.
     */
    public void deleteRoute(String routename) {

        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_NAME, KEY_ROUTENAME + " = ?",
                new String[] { String.valueOf(routename) });

        // 3. close
        db.close();

    }

    /**
     * Deletes by route name and accessory id, so only this accessory's row of the route is
     * removed.
     */
    public void deleteAccessoryRoute(Accessory accessoryroute) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_NAME, KEY_ROUTENAME + " = ? AND " + KEY_ACCESSORYID + " = ?",
                new String[] { String.valueOf(accessoryroute.getRouteName()), String.valueOf(accessoryroute.getAccessoryId()) });

        // 3. close
        db.close();

    }

    /**
     * Builds one Accessory per stored row of the route, in the order SQLite returns them, and
     * returns an empty list when the route has no rows.
     */
    public List<Accessory> findRoute(String routename) {
        List<Accessory> listRouteAcc = new LinkedList<Accessory>();

        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor = db.query(TABLE_NAME, // a. table
                COLONNES, // b. column names
                " routename = ?", // c. selections
                new String[] { routename }, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        // moveToFirst returns false on an empty result, which skips the do-while so it never reads
        // from a cursor with no row.
        if (cursor.moveToFirst()) {
            do {
                Accessory accessory = new Accessory();

                accessory.setRouteName(cursor.getString(0));
                accessory.setItemDrawable(cursor.getString(1));
                accessory.setItemString(cursor.getString(2));
                // Indexes 3 to 7 are INTEGER columns read as text and parsed; a NULL in any of
                // them makes parseInt throw for the whole call.
                accessory.setIconeNum(Integer.parseInt(cursor.getString(3)));
                accessory.setIconeSate(Integer.parseInt(cursor.getString(4)));
                accessory.setIconeFileNum(Integer.parseInt(cursor.getString(5)));
                accessory.setAccessoryId(Integer.parseInt(cursor.getString(6)));
                accessory.setIconeFamilly(Integer.parseInt(cursor.getString(7)));
                // Add accessory to route
                listRouteAcc.add(accessory);
            } while (cursor.moveToNext());
        }
        // close
        cursor.close();

        // 5. return accessories of the route
        return listRouteAcc;
    }

    /*
     * find all routes
     */
    public List<Accessory> findAllRoutes() {
        List<Accessory> listRouteAcc = new LinkedList<Accessory>();

        // 1. build the query
        SQLiteDatabase db = this.getWritableDatabase();
        // DISTINCT returns each route name once, however many accessory rows it has; for rows
        // (A,1), (A,2), (B,1) the result has two entries, A and B.
        Cursor cursor = db.rawQuery("SELECT DISTINCT(routename) FROM "
                + TABLE_NAME, null);

        // 3. go over each row, build accessory and add it to list
        if (cursor.moveToFirst()) {
            do {
                Accessory accessory = new Accessory();
                // Only the route name is set on each Accessory; its other fields are whatever the
                // Accessory constructor leaves, so callers load the content with findRoute.
                accessory.setRouteName(cursor.getString(0));
                // Add accessory to list
                listRouteAcc.add(accessory);
            } while (cursor.moveToNext());
        }
        // close
        cursor.close();

        return listRouteAcc;
    }

    /*
     * Add a route
     */

    public void addAccessoryRoute(Accessory accessoryroute) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // Every call adds a new row, even for a route name and accessory id pair already stored;
        // such duplicates are then all rewritten by updateAccessoryRoute and all removed by
        // deleteAccessoryRoute.
        ContentValues values = new ContentValues();
        values.put(KEY_ROUTENAME, accessoryroute.getRouteName());
        values.put(KEY_DRAWABLE, accessoryroute.getItemDrawable());
        values.put(KEY_ITEMSTRING, accessoryroute.getItemString());
        values.put(KEY_ICONENUM, accessoryroute.getIconeNum());
        values.put(KEY_ICONESTATE, accessoryroute.getIconeState());
        values.put(KEY_ICONEFILENUM, accessoryroute.getIconeFileNum());
        values.put(KEY_ACCESSORYID, accessoryroute.getAccessoryId());
        values.put(KEY_ICONEFAMILLY, accessoryroute.getIconeFamilly());
        values.put(KEY_RESERVED, accessoryroute.getReserved());

        // 3. insert
        db.insert(TABLE_NAME, // table
                null, // nullColonnneHack
                values); // key/value -> keys = column names/ values = column
                         // values

        // 4. close
        db.close();

    }

    /*
     * Update route item
     */

    public int updateAccessoryRoute(Accessory accessoryroute) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The row filter is the route name and the accessory id, so only this accessory's row of
        // the route is overwritten. The return value is the number of rows changed, 0 when
        // none is found.
        values.put(KEY_ROUTENAME, accessoryroute.getRouteName());
        values.put(KEY_DRAWABLE, accessoryroute.getItemDrawable());
        values.put(KEY_ITEMSTRING, accessoryroute.getItemString());
        values.put(KEY_ICONENUM, accessoryroute.getIconeNum());
        values.put(KEY_ICONESTATE, accessoryroute.getIconeState());
        values.put(KEY_ICONEFILENUM, accessoryroute.getIconeFileNum());
        // The id written here, like the route name above, equals the value in the row filter, so
        // an update never moves a row to another route or id; renaming needs deleteAccessoryRoute
        // followed by addAccessoryRoute.
        values.put(KEY_ACCESSORYID, accessoryroute.getAccessoryId());
        values.put(KEY_ICONEFAMILLY, accessoryroute.getIconeFamilly());
        values.put(KEY_RESERVED, accessoryroute.getReserved());

        // 3. update
        int i = db.update(TABLE_NAME, // table
                values, // column/value
                KEY_ROUTENAME + " = ? AND " + KEY_ACCESSORYID + " = ?", // selections
                new String[] { String.valueOf(accessoryroute.getRouteName()), String.valueOf(accessoryroute.getAccessoryId()) }); // selection
                                                                                 // args

        // 4. close
        db.close();

        return i;

    }

    /*
     * Functions and profiles management
     */

    /*
     * Each functions address
     */

    public void deleteFonction(Fonction fonction) {

        // The filter uses only the object's address, so every fonctions row with that address is
        // removed, whatever its internal number.
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_FONCTIONS, "address = ?",
                new String[] { String.valueOf(fonction.getAddress()) });

        db.close();

    }

    /**
     * Inserts a new row without checking for an existing one with the same address, so a second
     * call for an address leaves two rows, and showOneFonction reads only the first.
     */
    public void addOneFonction(Fonction newfonction) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("address", newfonction.getAddress());
        values.put("internalnumber", newfonction.getInternalnumber());
        // The profile name stored is always "default"; nothing from the Fonction object is written
        // to profilename here.
        values.put("profilename", "default");

        values.put("numfunc0", newfonction.getNumfunc0());
        values.put("numicone0", newfonction.getNumicone0());
        values.put("typefunc0", newfonction.getTypefunc0());

        values.put("numfunc1", newfonction.getNumfunc1());
        values.put("numicone1", newfonction.getNumicone1());
        values.put("typefunc1", newfonction.getTypefunc1());

        values.put("numfunc2", newfonction.getNumfunc2());
        values.put("numicone2", newfonction.getNumicone2());
        values.put("typefunc2", newfonction.getTypefunc2());

        values.put("numfunc3", newfonction.getNumfunc3());
        values.put("numicone3", newfonction.getNumicone3());
        values.put("typefunc3", newfonction.getTypefunc3());

        values.put("numfunc4", newfonction.getNumfunc4());
        values.put("numicone4", newfonction.getNumicone4());
        values.put("typefunc4", newfonction.getTypefunc4());

        values.put("numfunc5", newfonction.getNumfunc5());
        values.put("numicone5", newfonction.getNumicone5());
        values.put("typefunc5", newfonction.getTypefunc5());

        values.put("numfunc6", newfonction.getNumfunc6());
        values.put("numicone6", newfonction.getNumicone6());
        values.put("typefunc6", newfonction.getTypefunc6());

        values.put("numfunc7", newfonction.getNumfunc7());
        values.put("numicone7", newfonction.getNumicone7());
        values.put("typefunc7", newfonction.getTypefunc7());

        // 3. insert
        db.insert(TABLE_FONCTIONS, // table
                null, // nullColonnneHack
                values); // key/value -> keys = column names/ values = column
                         // values

        // 4. close
        db.close();

    }

    /**
     * Rewrites the rows found by oldfaddress, which lets the address itself change: with
     * oldfaddress 3 and a new address of 5, the row keyed 3 ends up keyed 5; returns the number of
     * rows changed, 0 when none has oldfaddress.
     */
    public int updateFonctionOne(Fonction newfonction, int oldfaddress) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("address", newfonction.getAddress());
        values.put("internalnumber", newfonction.getInternalnumber());
        values.put("profilename", "default");
        values.put("numfunc0", newfonction.getNumfunc0());
        values.put("numicone0", newfonction.getNumicone0());
        values.put("typefunc0", newfonction.getTypefunc0());
        values.put("numfunc1", newfonction.getNumfunc1());
        values.put("numicone1", newfonction.getNumicone1());
        values.put("typefunc1", newfonction.getTypefunc1());
        values.put("numfunc2", newfonction.getNumfunc2());
        values.put("numicone2", newfonction.getNumicone2());
        values.put("typefunc2", newfonction.getTypefunc2());
        values.put("numfunc3", newfonction.getNumfunc3());
        values.put("numicone3", newfonction.getNumicone3());
        values.put("typefunc3", newfonction.getTypefunc3());
        values.put("numfunc4", newfonction.getNumfunc4());
        values.put("numicone4", newfonction.getNumicone4());
        values.put("typefunc4", newfonction.getTypefunc4());
        values.put("numfunc5", newfonction.getNumfunc5());
        values.put("numicone5", newfonction.getNumicone5());
        values.put("typefunc5", newfonction.getTypefunc5());
        values.put("numfunc6", newfonction.getNumfunc6());
        values.put("numicone6", newfonction.getNumicone6());
        values.put("typefunc6", newfonction.getTypefunc6());
        values.put("numfunc7", newfonction.getNumfunc7());
        values.put("numicone7", newfonction.getNumicone7());
        values.put("typefunc7", newfonction.getTypefunc7());

        // 3. update
        int i = db.update(TABLE_FONCTIONS, // table
                values, // column/value
                "address = ?", // selections
                new String[] { String.valueOf(oldfaddress) }); // selection args

        // 4. close
        db.close();

        return i;

    }

    /**
     * Filters on the object's own address, so the address cannot change through this overload; the
     * other overload is needed when the address itself is edited; returns the number of rows
     * changed.
     */
    public int updateFonctionOne(Fonction fonction) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("address", fonction.getAddress());
        values.put("internalnumber", fonction.getInternalnumber());
        values.put("profilename", "default");
        values.put("numfunc0", fonction.getNumfunc0());
        values.put("numicone0", fonction.getNumicone0());
        values.put("typefunc0", fonction.getTypefunc0());
        values.put("numfunc1", fonction.getNumfunc1());
        values.put("numicone1", fonction.getNumicone1());
        values.put("typefunc1", fonction.getTypefunc1());
        values.put("numfunc2", fonction.getNumfunc2());
        values.put("numicone2", fonction.getNumicone2());
        values.put("typefunc2", fonction.getTypefunc2());
        values.put("numfunc3", fonction.getNumfunc3());
        values.put("numicone3", fonction.getNumicone3());
        values.put("typefunc3", fonction.getTypefunc3());
        values.put("numfunc4", fonction.getNumfunc4());
        values.put("numicone4", fonction.getNumicone4());
        values.put("typefunc4", fonction.getTypefunc4());
        values.put("numfunc5", fonction.getNumfunc5());
        values.put("numicone5", fonction.getNumicone5());
        values.put("typefunc5", fonction.getTypefunc5());
        values.put("numfunc6", fonction.getNumfunc6());
        values.put("numicone6", fonction.getNumicone6());
        values.put("typefunc6", fonction.getTypefunc6());
        values.put("numfunc7", fonction.getNumfunc7());
        values.put("numicone7", fonction.getNumicone7());
        values.put("typefunc7", fonction.getTypefunc7());

        // 3. update
        int i = db.update(TABLE_FONCTIONS, // table
                values, // column/value
                "address = ?", // selections
                new String[] { String.valueOf(fonction.getAddress()) }); // selection
                                                                         // args

        // 4. close
        db.close();

        return i;

    }

    /**
     * Returns the first row whose address matches, or an object of sentinels when none does, so
     * callers test the result rather than null.
     */
    public Fonction showOneFonction(int address) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_FONCTIONS, COLONNES_FONCTIONS, " address = ?",
                new String[] { String.valueOf(address) }, null, null, null,
                null);

        // Not-found defaults: address -1, internalnumber 0, profile "default", and -1 in all 24
        // slot fields; a caller detects a miss by address being -1.
        Fonction fonction = new Fonction();
        fonction.setAddress(-1);
        fonction.setInternalnumber(0);
        fonction.setProfileName("default");
        fonction.setNumfunc0(-1);
        fonction.setNumicone0(-1);
        fonction.setTypefunc0(-1);
        fonction.setNumfunc1(-1);
        fonction.setNumicone1(-1);
        fonction.setTypefunc1(-1);
        fonction.setNumfunc2(-1);
        fonction.setNumicone2(-1);
        fonction.setTypefunc2(-1);
        fonction.setNumfunc3(-1);
        fonction.setNumicone3(-1);
        fonction.setTypefunc3(-1);
        fonction.setNumfunc4(-1);
        fonction.setNumicone4(-1);
        fonction.setTypefunc4(-1);
        fonction.setNumfunc5(-1);
        fonction.setNumicone5(-1);
        fonction.setTypefunc5(-1);
        fonction.setNumfunc6(-1);
        fonction.setNumicone6(-1);
        fonction.setTypefunc6(-1);
        fonction.setNumfunc7(-1);
        fonction.setNumicone7(-1);
        fonction.setTypefunc7(-1);

        // getCount is checked before moveToFirst so the defaults above survive when no row
        // matches; the cursor is closed on both paths.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Indexes follow COLONNES_FONCTIONS. Index 1 (profilename) is not read, and the profile
                // name is set to "default" instead. Any NULL integer column makes parseInt throw.
                fonction.setAddress(Integer.parseInt(cursor.getString(0)));
                fonction.setInternalnumber(Integer.parseInt(cursor.getString(2)));
                fonction.setProfileName("default");
                fonction.setNumfunc0(Integer.parseInt(cursor.getString(3)));
                fonction.setNumicone0(Integer.parseInt(cursor.getString(4)));
                fonction.setTypefunc0(Integer.parseInt(cursor.getString(5)));
                fonction.setNumfunc1(Integer.parseInt(cursor.getString(6)));
                fonction.setNumicone1(Integer.parseInt(cursor.getString(7)));
                fonction.setTypefunc1(Integer.parseInt(cursor.getString(8)));
                fonction.setNumfunc2(Integer.parseInt(cursor.getString(9)));
                fonction.setNumicone2(Integer.parseInt(cursor.getString(10)));
                fonction.setTypefunc2(Integer.parseInt(cursor.getString(11)));
                fonction.setNumfunc3(Integer.parseInt(cursor.getString(12)));
                fonction.setNumicone3(Integer.parseInt(cursor.getString(13)));
                fonction.setTypefunc3(Integer.parseInt(cursor.getString(14)));
                fonction.setNumfunc4(Integer.parseInt(cursor.getString(15)));
                fonction.setNumicone4(Integer.parseInt(cursor.getString(16)));
                fonction.setTypefunc4(Integer.parseInt(cursor.getString(17)));
                fonction.setNumfunc5(Integer.parseInt(cursor.getString(18)));
                fonction.setNumicone5(Integer.parseInt(cursor.getString(19)));
                fonction.setTypefunc5(Integer.parseInt(cursor.getString(20)));
                fonction.setNumfunc6(Integer.parseInt(cursor.getString(21)));
                fonction.setNumicone6(Integer.parseInt(cursor.getString(22)));
                fonction.setTypefunc6(Integer.parseInt(cursor.getString(23)));
                fonction.setNumfunc7(Integer.parseInt(cursor.getString(24)));
                fonction.setNumicone7(Integer.parseInt(cursor.getString(25)));
                fonction.setTypefunc7(Integer.parseInt(cursor.getString(26)));
            }
            cursor.close();
        }

        return fonction;
    }

    /*
     * Each functions internal number
     */

    public Fonction showOneInternalFonction(int internalnumber) {

        // Same as showOneFonction but matched on internalnumber; only the first matching row is
        // read when several share the number.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_FONCTIONS, COLONNES_FONCTIONS,
                " internalnumber = ?",
                new String[] { String.valueOf(internalnumber) }, null, null,
                null, null);

        Fonction fonction = new Fonction();
        // The address sentinel here is -2, not the -1 used by showOneFonction; the other defaults
        // are the same.
        fonction.setAddress(-2);
        fonction.setInternalnumber(0);
        fonction.setProfileName("default");
        fonction.setNumfunc0(-1);
        fonction.setNumicone0(-1);
        fonction.setTypefunc0(-1);
        fonction.setNumfunc1(-1);
        fonction.setNumicone1(-1);
        fonction.setTypefunc1(-1);
        fonction.setNumfunc2(-1);
        fonction.setNumicone2(-1);
        fonction.setTypefunc2(-1);
        fonction.setNumfunc3(-1);
        fonction.setNumicone3(-1);
        fonction.setTypefunc3(-1);
        fonction.setNumfunc4(-1);
        fonction.setNumicone4(-1);
        fonction.setTypefunc4(-1);
        fonction.setNumfunc5(-1);
        fonction.setNumicone5(-1);
        fonction.setTypefunc5(-1);
        fonction.setNumfunc6(-1);
        fonction.setNumicone6(-1);
        fonction.setTypefunc6(-1);
        fonction.setNumfunc7(-1);
        fonction.setNumicone7(-1);
        fonction.setTypefunc7(-1);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Indexes follow COLONNES_FONCTIONS as in showOneFonction: 0 address, 2
                // internalnumber, then 3 to 26 in groups of numfunc, numicone and typefunc for
                // slots 0 to 7.
                fonction.setAddress(Integer.parseInt(cursor.getString(0)));
                fonction.setInternalnumber(Integer.parseInt(cursor.getString(2)));
                fonction.setProfileName("default");
                fonction.setNumfunc0(Integer.parseInt(cursor.getString(3)));
                fonction.setNumicone0(Integer.parseInt(cursor.getString(4)));
                fonction.setTypefunc0(Integer.parseInt(cursor.getString(5)));
                fonction.setNumfunc1(Integer.parseInt(cursor.getString(6)));
                fonction.setNumicone1(Integer.parseInt(cursor.getString(7)));
                fonction.setTypefunc1(Integer.parseInt(cursor.getString(8)));
                fonction.setNumfunc2(Integer.parseInt(cursor.getString(9)));
                fonction.setNumicone2(Integer.parseInt(cursor.getString(10)));
                fonction.setTypefunc2(Integer.parseInt(cursor.getString(11)));
                fonction.setNumfunc3(Integer.parseInt(cursor.getString(12)));
                fonction.setNumicone3(Integer.parseInt(cursor.getString(13)));
                fonction.setTypefunc3(Integer.parseInt(cursor.getString(14)));
                fonction.setNumfunc4(Integer.parseInt(cursor.getString(15)));
                fonction.setNumicone4(Integer.parseInt(cursor.getString(16)));
                fonction.setTypefunc4(Integer.parseInt(cursor.getString(17)));
                fonction.setNumfunc5(Integer.parseInt(cursor.getString(18)));
                fonction.setNumicone5(Integer.parseInt(cursor.getString(19)));
                fonction.setTypefunc5(Integer.parseInt(cursor.getString(20)));
                fonction.setNumfunc6(Integer.parseInt(cursor.getString(21)));
                fonction.setNumicone6(Integer.parseInt(cursor.getString(22)));
                fonction.setTypefunc6(Integer.parseInt(cursor.getString(23)));
                fonction.setNumfunc7(Integer.parseInt(cursor.getString(24)));
                fonction.setNumicone7(Integer.parseInt(cursor.getString(25)));
                fonction.setTypefunc7(Integer.parseInt(cursor.getString(26)));
            }
            cursor.close();
        }

        return fonction;
    }

    /*
     * *******************************************************************************************************************
     * Locomotive Extension Management
     */

    /*
     * C - Create a new Loco Extension
     */

    public void addOneExt(LocomotiveExt locoext) {

        // Any exception from opening the database or building values is caught and logged, so a
        // failed add returns normally and the caller sees no error.
        try {
            // 1. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("address", locoext.getAddress());
            values.put("internalnumber", locoext.getInternalNumber());
            // The image bytes go into the BLOB column unchanged; showAllExt and the single lookups
            // read them back with getBlob.
            values.put("imgloco", locoext.getImgLoco());
            values.put("field1", locoext.getField1());
            values.put("field2", locoext.getField2());
            values.put("field3", locoext.getField3());
            values.put("field4", locoext.getField4());

            // 3. insert
            db.insert("locoext", // table
                    null, // nullColonnneHack
                    values); // key/value -> keys = column names/ values =
                             // column values

            // 4. close
            db.close();
        } catch (Exception e) {
            // Logs only the exception message at info level, with no stack trace.
            Log.i("RtDriv Ecos", e.getMessage());
        }
    }

    /*
     * Read all locomotives extensions
     */

    public List<LocomotiveExt> showAllExt() {

        // Returns every extension row in table order, or an empty list when the table has no rows.
        List<LocomotiveExt> extLocList = new LinkedList<LocomotiveExt>();

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. build query
        Cursor cursor = db.rawQuery("SELECT * FROM locoext", null);

        // 3. go over each row
        if (cursor.moveToFirst()) {
            do {
                LocomotiveExt locext = new LocomotiveExt();
                // Indexes rely on the CREATE order of locoext because the query is SELECT *; a
                // NULL address or internalnumber makes parseInt throw.
                locext.setAddress(Integer.parseInt(cursor.getString(0)));
                locext.setInternalNumber(Integer.parseInt(cursor.getString(1)));
                locext.setImgLoco(cursor.getBlob(2));
                locext.setField1(cursor.getString(3));
                locext.setField2(cursor.getString(4));
                locext.setField3(cursor.getString(5));
                locext.setField4(cursor.getString(6));

                // Add extension to list
                extLocList.add(locext);
            } while (cursor.moveToNext());
        }
        // 5. return extensions
        cursor.close();
        return extLocList;

    }

    /*
     * R - Read locomotive extension
     */

    public LocomotiveExt showOneLocExt(int address) {

        // Defaults returned when nothing matches or an exception occurs: address 0, internalnumber
        // 0 and empty text fields; the image is left unset.
        LocomotiveExt locoext = new LocomotiveExt();
        locoext.setAddress(0);
        locoext.setInternalNumber(0);
        locoext.setField1("");
        locoext.setField2("");
        locoext.setField3("");
        locoext.setField4("");
        try {

            // 1. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();

            // 2. build query
            Cursor cursor = db.query(TABLE_LOCOEXT, // a. table
                    COLONNES_LOCOEXT, // b. column names
                    " address = ?", // c. selections
                    new String[] { String.valueOf(address) }, // d. selections
                                                              // args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit

            // Only the first row with this address is read; the null check covers a query that
            // returns no cursor.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                locoext.setAddress(Integer.parseInt(cursor.getString(0)));
                locoext.setInternalNumber(Integer.parseInt(cursor.getString(1)));
                locoext.setImgLoco(cursor.getBlob(2));
                locoext.setField1(cursor.getString(3));
                locoext.setField2(cursor.getString(4));
                locoext.setField3(cursor.getString(5));
                locoext.setField4(cursor.getString(6));
            }
            cursor.close();

        } catch (Exception e) {
            // Failures are logged with a stack trace and the method still returns the defaults, so
            // an error looks like a miss to the caller.
            Log.e("RtDEcos",
                    "EXCEPTION CAUGHT WHILE EXECUTING DATABASE TRANSACTION");
            e.printStackTrace();
        }

        return locoext;

    }

    /**
     * Finds the extension whose internal number and address both match: rows are queried by
     * internalnumber, then filtered by address in Java.
     */
    public LocomotiveExt showOneInternalLocExt(int internalnumber, int address) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor = db.query(TABLE_LOCOEXT, // a. table
                COLONNES_LOCOEXT, // b. column names
                " internalnumber = ?", // c. selections
                new String[] { String.valueOf(internalnumber) }, // d. selections
                                                                 // args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        // Defaults are the same as in showOneLocExt and are returned when no row passes both
        // tests.
        LocomotiveExt locoext = new LocomotiveExt();
        locoext.setAddress(0);
        locoext.setInternalNumber(0);
        locoext.setField1("");
        locoext.setField2("");
        locoext.setField3("");
        locoext.setField4("");

        if (cursor != null && cursor.getCount() > 0) {
            // moveToPosition walks every row by index; the loop does not stop at a match, so when
            // several rows match both values the last one wins.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String addfound = cursor.getString(0);
                // getString on the INTEGER address yields decimal text, so 7 becomes "7" and
                // equals String.valueOf(7); for example with internalnumber 1004 and rows for
                // addresses 3 and 7, asking for 7 loads the second row.
                if (addfound.equals(String.valueOf(address))) {
                    locoext.setAddress(Integer.parseInt(cursor.getString(0)));
                    locoext.setInternalNumber(Integer.parseInt(cursor
                            .getString(1)));
                    locoext.setImgLoco(cursor.getBlob(2));
                    locoext.setField1(cursor.getString(3));
                    locoext.setField2(cursor.getString(4));
                    locoext.setField3(cursor.getString(5));
                    locoext.setField4(cursor.getString(6));
                }
            }
        }
        cursor.close();

        return locoext;

    }

    /*
     * D - Delete loco extension
     */

    public void deleteLocomotiveExt(LocomotiveExt locoext) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_LOCOEXT, "address = ?",
                new String[] { String.valueOf(locoext.getAddress()) });

        // 3. close
        db.close();
    }

    /*
     * U - Update loco extension
     */

    public int updateOneExt(LocomotiveExt locoext) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // The address is both written and used as the row filter, so it stays the same; every row
        // with that address receives the same values.
        ContentValues values = new ContentValues();
        values.put("address", locoext.getAddress());
        values.put("internalnumber", locoext.getInternalNumber());
        values.put("imgloco", locoext.getImgLoco());
        values.put("field1", locoext.getField1());
        values.put("field2", locoext.getField2());
        values.put("field3", locoext.getField3());
        values.put("field4", locoext.getField4());

        // 3. updating row
        int i = db.update(TABLE_LOCOEXT, // table
                values, // column/value
                "address = ?", // selections
                new String[] { String.valueOf(locoext.getAddress()) }); // selection

        // 4. close
        db.close();

        // Number of rows updated, 0 when no extension has this address; no row is inserted in that
        // case.
        return i;

    }
}
