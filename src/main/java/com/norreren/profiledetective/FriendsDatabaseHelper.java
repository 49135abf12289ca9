/*
 * Keeps three SQLite tables: a snapshot of the friend list, a log of friend changes, and a list of
 * follower ids. syncFriendsList returns the previous snapshot and then replaces it with the new
 * list, so callers can compare old against new. replaceFollowers does the same for followers. Each
 * public method opens and closes its own database handle, and rows are read by column position, so
 * column order must match the CREATE statements.
 */
package com.norreren.profiledetective;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FriendsDatabaseHelper extends SQLiteOpenHelper {

    public FriendsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version arguments are ignored; the file is always secretstats.db at version
        // 1.
        super(context, "secretstats.db", factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_FRIENDSLIST_TABLE = "CREATE TABLE friendslist (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_friendid TEXT, " +
                "_username TEXT, " +
                "_name TEXT" + ");";
        db.execSQL(CREATE_FRIENDSLIST_TABLE);
        String CREATE_FRIENDCHANGES_TABLE = "CREATE TABLE friendschanges (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_friendid TEXT, " +
                "_username TEXT, " +
                "_name TEXT, " +
                "_startdate TEXT, " +
                "_enddate TEXT, " +
                "_change TEXT" + ");";
        db.execSQL(CREATE_FRIENDCHANGES_TABLE);
        String CREATE_FACEBOOKFOLLOWERS_TABLE = "CREATE TABLE followerslistfb (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_friendid TEXT" + ");";
        db.execSQL(CREATE_FACEBOOKFOLLOWERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Drops every table, so the change log is lost on upgrade as well.
        db.execSQL("DROP TABLE IF EXISTS friendslist");
        db.execSQL("DROP TABLE IF EXISTS friendschanges");
        db.execSQL("DROP TABLE IF EXISTS followerslistfb");
        onCreate(db);
    }

    /**
     * Replaces the whole friendslist table. _username also stores the id, and names needs at least
     * as many entries as the id list, or get throws.
     */
    public void saveFriendsList(FriendsResult friendsResult) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS friendslist");
        // Must stay identical to the statement in onCreate, since the readers use column
        // positions.
        String CREATE_FRIENDSLIST_TABLE = "CREATE TABLE friendslist (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_friendid TEXT, " +
                "_username TEXT, " +
                "_name TEXT" + ");";
        db.execSQL(CREATE_FRIENDSLIST_TABLE);
        ArrayList<String> ids = friendsResult.getFriendIds();
        ArrayList<String> names = friendsResult.getNames();
        for (int x = 0; x < friendsResult.getFriendIds().size(); x++) {
            values.put("_friendid", ids.get(x));
            values.put("_username", ids.get(x));
            values.put("_name", names.get(x));
            db.insert("friendslist", null, values);
            values.clear();
        }
        db.close();
    }

    /**
     * The previous rows must be read before the drop below, which discards them. The returned
     * object holds the old snapshot, and the arguments become the new one. friendNames needs at
     * least as many entries as friendIds.
     */
    public FriendsResult syncFriendsList(ArrayList<String> friendIds, ArrayList<String> friendNames) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        FriendsResult friendsResult = new FriendsResult();
        ArrayList<String> rowIds = new ArrayList<>();
        ArrayList<String> savedIds = new ArrayList<>();
        ArrayList<String> usernames = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        String query = "SELECT * FROM friendslist";
        cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Reads the integer _id as text.
                rowIds.add(cursor.getString(0));
                savedIds.add(cursor.getString(1));
                usernames.add(cursor.getString(2));
                names.add(cursor.getString(3));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        friendsResult.setIds(rowIds);
        friendsResult.setFriendIds(savedIds);
        friendsResult.setNames(names);
        friendsResult.setUsernames(usernames);
        db.execSQL("DROP TABLE IF EXISTS friendslist");
        String CREATE_FRIENDSLIST_TABLE = "CREATE TABLE friendslist (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_friendid TEXT, " +
                "_username TEXT, " +
                "_name TEXT" + ");";
        db.execSQL(CREATE_FRIENDSLIST_TABLE);
        ContentValues values = new ContentValues();
        for (int x = 0; x < friendIds.size(); x++) {
            values.put("_friendid", friendIds.get(x));
            values.put("_username", friendIds.get(x));
            values.put("_name", friendNames.get(x));
            db.insert("friendslist", null, values);
            values.clear();
        }
        db.close();
        return friendsResult;
    }

    /**
     * Always returns true; the row id returned by insert is not checked.
     */
    public boolean addFriendChange(String friendid, String username, String name, String startdate, String enddate, String changetype) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("_friendid", friendid);
        values.put("_username", username);
        values.put("_name", name);
        values.put("_startdate", startdate);
        values.put("_enddate", enddate);
        values.put("_change", changetype);
        db.insert("friendschanges", null, values);
        values.clear();
        db.close();
        return true;
    }

    /**
     * Newest first because of the descending _id order. The six lists are index-aligned, one entry
     * per row; _id itself is not returned.
     */
    public FriendsResult getFriendChanges() {
        SQLiteDatabase db = this.getReadableDatabase();
        FriendsResult friendsResult = new FriendsResult();
        Cursor cursor;
        ArrayList<String> startdates = new ArrayList<>();
        ArrayList<String> usernames = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> enddates = new ArrayList<>();
        ArrayList<String> changes = new ArrayList<>();
        ArrayList<String> friendids = new ArrayList<>();
        String query = "SELECT * FROM friendschanges ORDER BY _id DESC";
        cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                friendids.add(cursor.getString(1));
                usernames.add(cursor.getString(2));
                names.add(cursor.getString(3));
                startdates.add(cursor.getString(4));
                enddates.add(cursor.getString(5));
                changes.add(cursor.getString(6));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        friendsResult.setUsernames(usernames);
        friendsResult.setNames(names);
        friendsResult.setFriendIds(friendids);
        friendsResult.setChanges(changes);
        friendsResult.setStartDates(startdates);
        friendsResult.setEndDates(enddates);
        return friendsResult;
    }

    /**
     * Counts changes whose _enddate ends with the given text, because of the leading % wildcard.
     * Any % or _ in enddate also acts as a wildcard.
     */
    public String[] countChangeTypes(String enddate) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        int unfriended = 0, added = 0, deactivated = 0, reactivated = 0;
        String[] changes = new String[4];
        String query = "SELECT * FROM friendschanges WHERE _enddate LIKE ?";
        cursor = db.rawQuery(query, new String[]{"%" + enddate});
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Codes 1 to 4 are counted; any other code is skipped.
                switch (cursor.getString(6)) {
                    case "1":
                        unfriended++;
                        break;
                    case "2":
                        added++;
                        break;
                    case "3":
                        deactivated++;
                        break;
                    case "4":
                        reactivated++;
                        break;
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Output order differs from code order: [added, unfriended, reactivated, deactivated].
        // Rows with codes 1, 2 and 2 give {"2","1","0","0"}.
        changes[0] = String.valueOf(added);
        changes[1] = String.valueOf(unfriended);
        changes[2] = String.valueOf(reactivated);
        changes[3] = String.valueOf(deactivated);
        db.close();
        return changes;
    }

    public ArrayList<String> getFriendNames() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        ArrayList<String> friendNames = new ArrayList<>();
        // The literal 0 is compared against a TEXT column, so SQLite compares it as the text "0"
        // and only such rows match. The name is read from column 3.
        String query = "SELECT * FROM friendslist WHERE _friendid =" + 0;
        cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                friendNames.add(cursor.getString(3));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return friendNames;
    }

    /**
     * Returns the follower ids stored before this call, or an empty list. The sqlite_master lookup
     * avoids querying the table when it does not exist.
     */
    public ArrayList<String> replaceFollowers(ArrayList<String> followers) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<String> friendids = new ArrayList<>();
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'followerslistfb'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Cursor cursor2;
                cursor2 = db.rawQuery("SELECT * FROM followerslistfb", null);
                if (cursor2 != null && cursor2.moveToFirst()) {
                    while (!cursor2.isAfterLast()) {
                        friendids.add(cursor2.getString(1));
                        cursor2.moveToNext();
                    }
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
            cursor.close();
        }

        // A null or empty list leaves the stored followers unchanged, and the old list is still
        // returned.
        if (followers != null && followers.size() > 0) {
            db.execSQL("DROP TABLE IF EXISTS followerslistfb");
            String CREATE_FACEBOOKFOLLOWERS_TABLE = "CREATE TABLE followerslistfb (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "_friendid TEXT" + ");";
            db.execSQL(CREATE_FACEBOOKFOLLOWERS_TABLE);
            ContentValues values = new ContentValues();
            for (int x = 0; x < followers.size(); x++) {
                values.put("_friendid", followers.get(x));
                db.insert("followerslistfb", null, values);
                values.clear();
            }

        }
        db.close();
        return friendids;
    }
}
