/*
 * Stores router records in the device table of the separate SQLite file MyRouters.db and maps rows
 * to and from RouterDevice objects. A single shared instance from getInstance owns the writable
 * database and a precompiled insert statement, and close releases them and clears the instance.
 * insertRouter assigns a fresh random UUID key and the current time. Updates and deletes find rows
 * by that key, and lookups can also match on UID or on address and port. The HTTP port is an
 * integer column but is carried as text on RouterDevice, so writes parse it and reads format it
 * back.
 */
package com.Melberel.ipcameraviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.model.RouterDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RouterDataHelper {

    private final static String TAG = "RouterDataHelper";
    private Context context;
    private RouterOpenHelper helper;
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private static RouterDataHelper instance;
	/**
	 * The projection order fixes the cursor indexes read below: label=device_id, name,
	 * hostAddress, userName, password, httpPort, detail=uid. Index 7, create_date, serves only for
	 * ordering.
	 */
	private final String columns[] = new String []{
            "device_id",
            "device_name",
            "device_address",
            "user_name",
            "password",
            "http_port",
            "uid",
            "create_date"
    };

    /**
     * The Context is used only on the first call or after close.
     */
    public static RouterDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RouterDataHelper(context);
        }
        return instance;
    }

    /**
     * The constructor is private, so instances come only from getInstance. The insert statement's
     * column order sets insertRouter's bind indexes 1 to 8.
     */
    private RouterDataHelper(Context context) {
        this.context = context;
        this.helper = new RouterOpenHelper(this.context);
        this.database = helper.getWritableDatabase();
        this.insertStatement = this.database.compileStatement(
                "INSERT INTO device (" +
                "device_id," +
                "device_name," +
                "device_address," +
                "user_name," +
                "password," +
                "http_port," +
                "uid," +
                "create_date) VALUES (?, ?, ?, ?, ?,?,?,?)");
    }

    /**
     * A null or empty value counts as taken, so insertRouter's loop draws again.
     */
    private boolean isUuidTaken(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            FileLogger.warn(TAG, "illegal UUID found!");
            return true;
        }
        boolean isTaken = false;
        Cursor cursor = database.query("device", columns, "device_id=?", new String[] {uuid}, null, null, "create_date asc");
        if(cursor != null && cursor.moveToFirst()) {
            isTaken = true;
            FileLogger.warn(TAG, "database UUID collision found!");
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isTaken;
    }

    /**
     * After this, getInstance opens a fresh database and compiles a new statement.
     */
    public static void close() {
        if(instance == null) {
            return;
        }
        instance.database.close();
        synchronized (instance.insertStatement) {
            instance.insertStatement.releaseReference();
        }

        instance.helper.close();
        instance = null;
    }

    public void clear() {

    }

    public int deleteRouter(String deviceId) {
        // Returns the rows removed, 0 or 1 since device_id is the primary key.
        return this.database.delete("device", "device_id=?", new String[] {String.valueOf(deviceId)});
    }

    /**
     * Returns null when no row has the id. The primary key limits the loop to at most one row.
     */
    public RouterDevice getRouter(String deviceId) {
        Cursor cursor = this.database.query("device"
                , columns
                , "device_id = ?"
                , new String[] {deviceId}
                , null
                , null
                , "create_date asc");
        RouterDevice device = null;
        if(cursor.moveToFirst()) {
            do {
                device = new RouterDevice();
                device.label = cursor.getString(0);
                device.name = cursor.getString(1);
                device.hostAddress = cursor.getString(2);
                device.userName = cursor.getString(3);
                device.password = cursor.getString(4);
                // http_port is read as an int and turned back into text, so a stored 80 becomes
                // "80".
                device.httpPort = cursor.getInt(5) + "";
                device.detail = cursor.getString(6);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return device;
    }

    /**
     * Returns an empty list when the table has no rows, otherwise routers in creation order.
     */
    public List<RouterDevice> getAllRouters() {
        List<RouterDevice> routerList = new ArrayList<RouterDevice>();

        Cursor cursor = this.database.query("device"
                , columns
                , null
                , null
                , null
                , null
                , "create_date asc");
        if(cursor.moveToFirst()) {
            do {
                RouterDevice device = new RouterDevice();
                device.label = cursor.getString(0);
                device.name = cursor.getString(1);
                device.hostAddress = cursor.getString(2);
                device.userName = cursor.getString(3);
                device.password = cursor.getString(4);
                device.httpPort = cursor.getInt(5) + "";
                device.detail = cursor.getString(6);

                routerList.add(device);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return routerList;
    }

    public long insertRouter(RouterDevice device) {
        long create_date = new Date().getTime();
        String tmcuid;
        // Draws random UUIDs until one is not in use as a device_id.
        do {
            tmcuid = UUID.randomUUID().toString();
        } while (isUuidTaken(tmcuid));
        // Binding and execution share one lock, so concurrent inserts cannot mix their values.
        // bindString throws IllegalArgumentException on null, so name, hostAddress, userName,
        // password and detail must be set.
        synchronized (this.insertStatement) {
            this.insertStatement.bindString(1, tmcuid);
            this.insertStatement.bindString(2, device.name);
            this.insertStatement.bindString(3, device.hostAddress);
            this.insertStatement.bindString(4, device.userName);
            this.insertStatement.bindString(5, device.password);
            // httpPort must parse as an int. Null or non-numeric text throws
            // NumberFormatException before executeInsert, and no row is added.
            this.insertStatement.bindLong(6, Integer.parseInt(device.httpPort));
            this.insertStatement.bindString(7, device.detail);
            this.insertStatement.bindLong(8, create_date);

            // Returns the new rowid, not the UUID key, or -1 on failure.
            return this.insertStatement.executeInsert();
        }
    }

    /**
     * Matched by device_id. Returns 0 when no row has it. httpPort must parse as an
     * int.
     */
    public int updateRouter(RouterDevice device) {
        String whereClause = "device_id=?";
        String [] whereArgs = new String[] {device.label};
        ContentValues values = new ContentValues();
        values.put("device_name", device.name);
        values.put("device_address", device.hostAddress);
        values.put("http_port", Integer.parseInt(device.httpPort));
        values.put("user_name", device.userName);
        values.put("password", device.password);
        values.put("uid", device.detail);
        return this.database.update("device", values, whereClause, whereArgs);
    }

    /**
     * User name and password keep their stored values. As in updateRouter, httpPort must parse as
     * an int.
     */
    public int updateRouterAddress(RouterDevice device) {
        String whereClause = "device_id=?";
        String [] whereArgs = new String[] {device.label};
        ContentValues values = new ContentValues();
        values.put("device_name", device.name);
        values.put("device_address", device.hostAddress);
        values.put("http_port", Integer.parseInt(device.httpPort));
        values.put("uid", device.detail);
        return this.database.update("device", values, whereClause, whereArgs);
    }

    public boolean isRegistered(String host, String wifiSsid) {
        return false;
    }

    public boolean hasUid(String uid) {
        // uid must be non-null. An empty uid returns false without a query.
        if(uid.isEmpty()) return false;
        Cursor cursor = this.database.query("device", columns, "uid=?", new String[] {uid}, null, null, "create_date asc");
        boolean ret = cursor.moveToFirst();
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    public boolean hasAddressAndPort(String ip, int port) {
        boolean ret = false;
        // ip must be non-null. An empty ip or a port of 0 or below returns false without a query.
        if(ip.isEmpty() || port <= 0) return ret;
        // The port goes in as text, and SQLite's integer affinity on http_port lets "8080" match a
        // stored 8080.
        Cursor cursor = this.database.query("device"
                , columns
                , "device_address=? AND http_port=?"
                , new String[] {ip, port + ""}
                , null
                , null
                , "create_date asc");
        if(cursor.moveToFirst()) {
            ret = true;
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    private static class RouterOpenHelper extends SQLiteOpenHelper {

        RouterOpenHelper(Context context) {
            // Schema version 1, kept in its own file apart from the camera database.
            super(context, "MyRouters.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sqlString = "CREATE TABLE device ("
                    + "device_id TEXT PRIMARY KEY "
                    + ",device_name TEXT "
                    + ",device_address TEXT "
                    + ",user_name TEXT "
                    + ",password TEXT "
                    + ",http_port int"
                    + ",uid TEXT "
                    + ",create_date numberic"
                    + ");";

            // create the device table
            db.execSQL(sqlString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Any version change drops the table and recreates it, so stored routers are lost.
            FileLogger.warn(TAG, "Upgrading database, this will drop tables and recreate.");
            db.execSQL("DROP TABLE IF EXISTS device");
            onCreate(db);
        }

    }
}
