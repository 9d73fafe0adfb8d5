/*
 * Stores IP camera records in the device table of the SQLite file MyDevices.db and maps each row
 * to and from an IpCamDevice. One shared instance from getInstance holds a writable database and a
 * precompiled insert statement, and close releases both and clears the instance so the next
 * getInstance reopens them. insertDevice gives each new row a random UUID as its primary key and
 * stamps the current time. Updates and single deletes find rows by that key, while lookups can
 * also match on group, MAC, model name, address and port, or UID. Every query orders by
 * create_date, so lists come back in insertion order and the lookups by MAC or model take the
 * newest row; the nested open helper creates the table and migrates schema versions 1 and 2 to
 * version 3.
 */
package com.Melberel.ipcameraviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * <pre>
 * +--------------------------+--------------------------+--------------------------+
 * |                    Device Data Helper                                           |
 * +--------------------------+--------------------------+--------------------------+
 * |  device_id      (TEXT)   | device_group   (TEXT)    | device_name      (TEXT)  |
 * |  device_mac     (TEXT)   | device_address (TEXT)    | user_name        (TEXT)  |
 * |  password       (TEXT)   | http_port      (int)     | streamNo         (int)   |
 * |  uid            (TEXT)   | create_date  (numberic)  | model_name       (TEXT)  |
 * |  push_status    (TEXT)   | connect_type   (int)     |cam_agent_http_public_port|
 * +--------------------------+--------------------------+--------------------------+
 * </pre>
 */
public class DeviceDataHelper {

    private final static String TAG = "DataHelper";
    private Context context;
    /**
     * Opens MyDevices.db and runs its create or upgrade step when getWritableDatabase is first
     * called.
     */
    private DeviceOpenHelper helper;
    private SQLiteDatabase database;
    /**
     * Compiled once in the constructor and rebound on every insertDevice call; close releases it.
     */
    private SQLiteStatement insertStatement;
    /**
     * Shared instance built lazily by getInstance and reset to null by close.
     */
    private static DeviceDataHelper instance;
    /**
     * Query projection in table column order, and every reader depends on these positions: index 3
     * is device_mac, index 10 create_date, index 14 the public port. The positions map to
     * IpCamDevice fields as label=device_id, location=device_group, detail=uid,
     * description=push_status, selectedIndex=connect_type, cameraType=streamNo and
     * port=cam_agent_http_public_port. Reordering this array shifts every getString and getInt
     * index in the read methods.
     */
    private final String columns[] = new String[]{
            "device_id",
            "device_group",
            "device_name",
            "device_mac",
            "device_address",
            "user_name",
            "password",
            "http_port",
            "streamNo",
            "uid",
            "create_date",
            "model_name",
            "push_status",
            "connect_type",
            "cam_agent_http_public_port"

    };

    /**
     * Returns the cached instance. The Context is used only on the first call or after close, and
     * later calls ignore their argument.
     */
    public static DeviceDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDataHelper(context);
        }
        return instance;
    }

    /**
     * Opening the writable database here makes the open helper create or upgrade the schema before
     * the probe and the compile below run against it.
     */
    public DeviceDataHelper(Context context) {
        this.context = context;
        this.helper = new DeviceOpenHelper(this.context);
        this.database = helper.getWritableDatabase();
        // ViewListDataHelper shares MyDevices.db at the same version: when it made the file, the
        // device table is still missing.
        Cursor probe = database.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",
                new String[] {"table", "device"});
        // Zero rows from sqlite_master means the device table is absent, so the helper's create
        // step is run directly on this open database.
        if (probe.getCount() == 0) {
            helper.onCreate(database);
        }
        probe.close();
        // The column order here fixes the bind indexes 1 to 15 that insertDevice uses, and it
        // matches the columns array.
        this.insertStatement = this.database.compileStatement(
                "INSERT INTO device (" +
                "device_id," +
                "device_group," +
                "device_name," +
                "device_mac," +
                "device_address," +
                "user_name," +
                "password," +
                "http_port," +
                "streamNo," +
                "uid ," +
                "create_date, " +
                "model_name, " +
                "push_status, " +
                "connect_type, " +
                "cam_agent_http_public_port) VALUES (?, ?, ?,?, ?, ?,?,?,?,?,?,?,?,?,?)");
    }

    /**
     * Reports whether device_id already holds this value. A null or empty value counts as taken,
     * so insertDevice's loop draws again instead of using it.
     */
    private boolean isUuidTaken(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            FileLogger.warn(TAG, "illegal UUID found!");
            return true;
        }
        boolean isTaken = false;
        Cursor cursor = database.query("device", columns, "device_id=?", new String[] {uuid}, null, null, "create_date asc");
        if (cursor != null && cursor.moveToFirst()) {
            isTaken = true;
            FileLogger.warn(TAG, "database UUID collision found!");
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isTaken;
    }

    /**
     * Does nothing when no instance exists. The statement is released under the same lock
     * insertDevice binds under, and once the instance is null the next getInstance builds a new
     * database connection and statement.
     */
    public static void close() {
        if (instance == null) {
            return;
        }
        DeviceDataHelper.instance.database.close();
        synchronized (instance.insertStatement) {
            instance.insertStatement.releaseReference();
        }

        DeviceDataHelper.instance.helper.close();
        DeviceDataHelper.instance = null;
    }

    /**
     * 関数：データーベースから指定のデバイス情報を削除する
     * @param deviceId  - 削除デバイスのId
     * @return 成功 - 1
     *         失敗 - 0
     */
    public int deleteDevice(String deviceId) {
        // At most one row is removed, since device_id is the primary key. String.valueOf turns a
        // null id into the text "null".
        return database.delete("device", "device_id=?", new String[] {String.valueOf(deviceId)});
    }

    public int deleteDevicesByGroup(String group) {
        // Removes every device in the group and returns how many rows went, 0 when the group has
        // none.
        return database.delete("device", "device_group=?", new String[] {String.valueOf(group)});
    }

    /**
     * 関数：データーベースから指定された設置idを持つデバイス情報を取得する。
     * @param deviceId  デバイスId
     * @return IpCamDevice
     */
    public IpCamDevice getDevice(String deviceId) {
        // device_id is the primary key, so the loop sees at most one row. The object it builds is
        // returned, or null when no row matches.
        Cursor cursor = database.query("device", columns, "device_id = ?", new String[]{deviceId}, null, null, "create_date asc");
        IpCamDevice device = null;
        if (cursor.moveToFirst()) {
            do {
                device = new IpCamDevice();
                device.label = cursor.getString(0);
                device.location = cursor.getString(1);
                device.name = cursor.getString(2);
                device.macAddress = cursor.getString(3);
                device.hostAddress = cursor.getString(4);
                device.userName = cursor.getString(5);
                device.password = cursor.getString(6);
                device.httpPort = cursor.getString(7);
                device.cameraType = cursor.getInt(8);
                device.detail = cursor.getString(9);
                // Index 10, create_date, is skipped, so the creation time is never copied into the
                // object.
                device.model = cursor.getString(11);
                device.description = cursor.getString(12);
                device.selectedIndex = cursor.getInt(13);

                device.port = cursor.getInt(14);

            } while (cursor.moveToNext());

        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return device;
    }

    /**
     * 関数: データーベースに登録されているMACのデバイス情報を取得する。
     * @param mac MAC addresses
     * @return IpCamDevice
     */
    public IpCamDevice getDeviceByMac(String mac) {
        IpCamDevice device = null;
        if (mac == null || mac.isEmpty()) {
            return device;
        }
        // Newest first, so when several rows share a MAC only the most recently created one is
        // returned. The MAC is matched in the colon-free lower-case form the device is stored in.
        Cursor cursor = database.query("device", columns, "device_mac = ?", new String[]{mac.replaceAll(":", "").toLowerCase()}, null, null, "create_date desc");
        // Only the first row of the newest-first cursor is read. For example, two rows with the
        // same MAC created at times 1000 and 2000 give back the one created at 2000.
        if (cursor.moveToFirst()) {
            device = new IpCamDevice();
            device.label = cursor.getString(0);
            device.location = cursor.getString(1);
            device.name = cursor.getString(2);
            device.macAddress = cursor.getString(3);
            device.hostAddress = cursor.getString(4);
            device.userName = cursor.getString(5);
            device.password = cursor.getString(6);
            device.httpPort = cursor.getString(7);
            device.cameraType = cursor.getInt(8);
            device.detail = cursor.getString(9);
            device.model = cursor.getString(11);
            device.description = cursor.getString(12);
            device.selectedIndex = cursor.getInt(13);
            device.port = cursor.getInt(14);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return device;
    }

    /**
     * 関数: モデル名でデーターベースに登録されているMAC_addressを取得する。
     * @param modelName models name
     * @return MAC address
     */
    public String getMacByModelName(String modelName) {
        // Returns the MAC in its stored colon-free lower-case form, or null for a null or empty
        // model name or when no row has that model.
        String macAddress = null;
        if (modelName == null || modelName.isEmpty()) {
            return macAddress;
        }
        Cursor cursor = database.query("device", columns, "model_name=?", new String[] {modelName}, null, null, "create_date desc");
        if (cursor.moveToFirst()) {
            macAddress = cursor.getString(3);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return macAddress;
    }

    /**
     * 関数: MACでデーターベースに登録されているnameを取得する。
     * @param mac MAC addresses
     * @return device name
     */
    public String getNameByMac(String mac) {
        String name = null;
        if (mac == null || mac.isEmpty()) {
            return name;
        }
        // The argument is normalized the way insertDevice stores it, so "AA:BB:CC:00:11:22"
        // matches a stored "aabbcc001122". When several rows share the MAC, the newest row's name
        // is returned.
        Cursor cursor = database.query("device", columns, "device_mac=?", new String[] {mac.replaceAll(":", "").toLowerCase()}, null, null, "create_date desc");
        if (cursor.moveToFirst()) {
            name = cursor.getString(2);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return name;
    }

    /**
     * 関数:デバイス情報をデータベースに挿入する
     * @param device an instance object of the IpCamDevice
     * @return 　成功 上手くいったら　row id。　失敗　-1
     */
    public long insertDevice(IpCamDevice device) {

        // Creation time in milliseconds. Every read orders by this value.
        long create_date = new Date().getTime();
        String tmcuid;
        // Draws random UUIDs until isUuidTaken finds no row holding one. Each check is a primary
        // key query.
        do {
            tmcuid = UUID.randomUUID().toString();
        } while (isUuidTaken(tmcuid));

        // The compiled statement is shared by all callers, so binding and executing run under its
        // lock and another thread's bindings cannot mix in between. All 15 parameters are rebound
        // on each call, so nothing carries over from an earlier insert.
        synchronized (insertStatement) {
            insertStatement.bindString(1, tmcuid);

            // bindString throws IllegalArgumentException on null, so location, name, hostAddress,
            // httpPort, detail and model must be set along with userName and password.
            insertStatement.bindString(2, device.location);
            insertStatement.bindString(3, device.name);
            // MACs are stored without colons and in lower case. The MAC lookups and updates
            // normalize the same way.
            insertStatement.bindString(4, device.macAddress.replaceAll(":", "").toLowerCase());
            insertStatement.bindString(5, device.hostAddress);
            insertStatement.bindString(6, device.userName);
            // The field is dereferenced here, so userName must be non-null. An empty value
            // replaces the bound column 6 (user_name) with "admin".
            if (device.userName.isEmpty()) {
                insertStatement.bindString(6, "admin");
            }
            insertStatement.bindString(7, device.password);

            // Same rule for password and column 7 (password): it must be non-null, and empty
            // becomes "admin".
            if (device.password.isEmpty()) {
                insertStatement.bindString(7, "admin");
            }

            // httpPort is bound as text. With the column's int type, SQLite stores numeric text
            // such as "80" as the integer 80.
            insertStatement.bindString(8, device.httpPort);
            insertStatement.bindLong(9, device.cameraType);
            insertStatement.bindString(10, device.detail);
            insertStatement.bindLong(11, create_date);
            insertStatement.bindString(12, device.model);
            // push_status always starts as "off" for a new row. updatePushStatus changes it later.
            insertStatement.bindString(13, "off");
            insertStatement.bindLong(14, device.selectedIndex);

            // A port of 0 or below falls back to 9090, the same default the schema upgrade gives
            // this column. For example, port 0 stores 9090 and port 8080 stores 8080.
            if(device.port <=0){
                insertStatement.bindLong(15, 9090);
            }else{
                insertStatement.bindLong(15, device.port);
            }

            // The returned value is SQLite's rowid, not the UUID stored in device_id.
            return insertStatement.executeInsert();
        }
    }

    /**
     * 関数：MACが登録されているかのチェック
     * @param mac MAC address
     * @return 成功 true ,失敗 false
     */
    public boolean isMacRegistered(String mac) {
        if (mac == null || mac.isEmpty()) {
            return false;
        }

        // Unlike getDeviceByMac, the argument is compared as given, so it must already be in the
        // stored colon-free lower-case form to match.
        Cursor cursor = database.query("device", columns, "device_mac=?", new String[] {mac}, null, null, "create_date desc");
        boolean ret = cursor.moveToFirst();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    /**
     * 関数：IP addressとポート番号がデーターベースに登録されているかチェの検
     * @param ip device's IP address
     * @param port device's port
     * @return 成功 true ,失敗 false
     */
    public boolean hasAddressAndPort(String ip, int port) {
        boolean ret = false;
        // ip must be non-null. An empty ip or a port of 0 or below returns false without a query.
        if (ip.isEmpty() || port <= 0) {
            return ret;
        }
        // The port is passed as text, and SQLite applies the http_port column's integer affinity
        // to the comparison, so "8080" matches a stored 8080.
        Cursor cursor = database.query("device", columns, "device_address=? AND http_port=?", new String[] {ip, port + ""}, null, null, "create_date asc");
        if (cursor != null && cursor.moveToFirst()) {
            ret = true;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    /**
     * 関数:UIDがデーターベースに登録されているかチェのちェク
     * @param uid device's UID
     * @return 成功　true ,失敗　false
     */
    public boolean hasUid(String uid) {
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        // True when any row has this UID. A null or empty UID is never looked up.
        Cursor cursor = database.query("device", columns, "uid=?", new String[] {uid}, null, null, "create_date asc");
        boolean ret = cursor.moveToFirst();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    public void clear() {}

    /**
     * データーベースに登録されているすべてのデバイス情報を取得する
     * @return デバイス情報のリスト
     */
    public List<IpCamDevice> getAllDevices() {
        // Returns an empty list, never null, when the table has no rows. Entries follow creation
        // order.
        List<IpCamDevice> deviceList = new ArrayList<IpCamDevice>();

        Cursor cursor = database.query("device"
                , columns
                , null
                , null
                , null
                , null
                , "create_date asc");

        if (cursor.moveToFirst()) {

            do {
                IpCamDevice device = new IpCamDevice();
                device.label = cursor.getString( 0);
                device.location = cursor.getString(1);
                device.name = cursor.getString(2);
                device.macAddress = cursor.getString(3);
                device.hostAddress = cursor.getString(4);
                device.userName = cursor.getString(5);
                device.password = cursor.getString(6);
                device.httpPort = cursor.getString(7);
                device.cameraType = cursor.getInt(8);
                device.detail = cursor.getString(9);
                // As in getDevice, create_date at index 10 is not copied.
                device.model = cursor.getString(11);
                device.description = cursor.getString(12);
                device.selectedIndex = cursor.getInt(13);
                device.port = cursor.getInt(14);

                deviceList.add(device);

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return deviceList;

    }

    /**
     * 関数：設置の名称からデータを取得する。
     * @param group 設置の名称
     * @return IpCamDevice
     */
    public List<IpCamDevice> getDevicesByGroup(String group) {
        // Returns the group's devices in creation order, or an empty list when none match.
        List<IpCamDevice> deviceList = new ArrayList<IpCamDevice>();
        Cursor cursor = database.query("device"
                , columns
                , "device_group=?"
                , new String[] {group}
                , null
                , null
                , "create_date asc");
        if (cursor.moveToFirst()) {
            do {
                IpCamDevice device = new IpCamDevice();
                device.label = cursor.getString( 0);
                device.location = cursor.getString( 1);
                device.name = cursor.getString( 2);
                device.macAddress = cursor.getString( 3);
                device.hostAddress = cursor.getString( 4);
                device.userName = cursor.getString( 5);
                device.password = cursor.getString( 6);
                device.httpPort = cursor.getString( 7);
                device.cameraType = cursor.getInt( 8);
                device.detail = cursor.getString( 9);
                device.model = cursor.getString( 11);
                device.description = cursor.getString( 12);
                device.selectedIndex = cursor.getInt( 13);
                device.port = cursor.getInt( 14);

                deviceList.add(device);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return deviceList;

    }

    /**
     * 関数：データーベースの情報を更新する
     * @param device an instance object of the IpCamDevice
     * @return 更新された行数
     */
    public int updateDevice(IpCamDevice device) {
        // Rewrites every column except device_id and create_date on the row whose id equals
        // device.label, and returns 0 when no row has it. macAddress must be non-null because it
        // is normalized before the update.
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        ContentValues values = new ContentValues();
        values.put("device_group", device.location);
        values.put("device_name", device.name);
        values.put("device_mac", device.macAddress.replaceAll(":", "").toLowerCase());
        values.put("device_address", device.hostAddress);
        values.put("http_port", device.httpPort);
        values.put("user_name", device.userName);
        values.put("password", device.password);;
        values.put("streamNo", device.cameraType);
        values.put("uid", device.detail);
        values.put("model_name", device.model);
        // push_status is carried in the description field, matching what the read methods put
        // there.
        values.put("push_status", device.description);
        values.put("connect_type", device.selectedIndex);
        values.put("cam_agent_http_public_port", device.port);
        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * 関数：グループ、MAC、UID、モデル名の更新
     * @param device an instance object of the IpCamDevice
     * @return  number of updated rows.
     */
    public int updateIdentity(IpCamDevice device) {
        if (ViewerConfig.debug) {
            FileLogger.debug(TAG, "update profile: " + device.describe());
        }
        // Name, address, port, credentials, stream number, push status and connect type keep their
        // stored values. The result is 0 when device.label matches no row.
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        ContentValues values = new ContentValues();
        values.put("device_group", device.location);
        values.put("device_mac", device.macAddress.replaceAll(":", "").toLowerCase());
        values.put("uid", device.detail);
        values.put("model_name", device.model);

        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * 関数:　データベース情報を更新する。
     * note:　data belows exclude from updating:
     *            user name
     *            password
     *            camera type
     * @param device an instance object of the IpCamDevice
     * @param isStatic if true update port else not update port
     * @return    number of updated rows.
     */
    public int updateProfile(IpCamDevice device, boolean isStatic) {
        if (ViewerConfig.debug) {
            FileLogger.debug(TAG, "update profile: " + device.describe());
        }
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        // Besides the columns the note lists, push_status and connect_type are not written either.
        ContentValues values = new ContentValues();
        values.put("device_group", device.location);
        values.put("device_name", device.name);
        values.put("device_mac", device.macAddress.replaceAll(":", "").toLowerCase());
        values.put("device_address", device.hostAddress);
        values.put("http_port", device.httpPort);
        values.put("uid", device.detail);
        values.put("model_name", device.model);
        // Without isStatic the public port keeps its stored value.
        if (isStatic) {
            values.put("cam_agent_http_public_port", device.port);
        }

        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * 関数：push通知の状態の更新
     * @param device an instance object of the IpCamDevice
     * @return 更新された行数
     */
    public int updatePushStatus(IpCamDevice device) {
        String whereClause = "device_id=?";
        // The row is matched by device.label, and only push_status changes. The value comes from
        // description.
        String[] whereArgs = new String[] {device.label};
        ContentValues values = new ContentValues();
        values.put("push_status", device.description);
        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * 関数：ユーザ名とパスワード製の更新
     * @param device  an instance object of the IpCamDevice
     * @return    number of updated rows.
     */
    public int updateCredentials(IpCamDevice device) {
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        // Besides user name and password, connect_type is written from selectedIndex, so all three
        // must be current on the passed object.
        ContentValues values = new ContentValues();
        values.put("user_name", device.userName);
        values.put("password", device.password);
        values.put("connect_type", device.selectedIndex);
        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * [Function] :デバイス情報の更新
     * @param device an instance object of the IpCamDevice
     * @param isP2pMode if true then dont update username and password.
     * @return 更新された行数
     */
    public int updateDeviceSettings(IpCamDevice device, boolean isP2pMode) {
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        // Group, push status, connect type and the public port are never written here, whatever
        // the flag.
        ContentValues values = new ContentValues();
        values.put("device_name", device.name);
        values.put("device_mac", device.macAddress.replaceAll(":", "").toLowerCase());
        values.put("device_address", device.hostAddress);
        values.put("http_port", device.httpPort);

        // In P2P mode the stored user name and password stay as they are.
        if(!isP2pMode){
            values.put("user_name", device.userName);
            values.put("password", device.password);
        }

        values.put("streamNo", device.cameraType);
        values.put("uid", device.detail);
        values.put("model_name", device.model);

        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * 関数：接続の更新
     * 備考：data belows exclude from updating:
     *            user name
     *            password
     * @param device an instance object of the IpCamDevice
     * @return    number of updated rows.
     */
    public int updateConnection(IpCamDevice device) {
        String whereClause = "device_id=?";
        String[] whereArgs = new String[] {device.label};
        // Push status, connect type and the public port are left unchanged as well.
        ContentValues values = new ContentValues();

        values.put("device_group", device.location);
        values.put("device_name", device.name);
        values.put("device_mac", device.macAddress.replaceAll(":", "").toLowerCase());
        values.put("device_address", device.hostAddress);
        values.put("http_port", device.httpPort);
        values.put("streamNo", device.cameraType);
        values.put("uid", device.detail);
        values.put("model_name", device.model);
        return database.update("device", values, whereClause, whereArgs);
    }

    /**
     * Opens MyDevices.db at schema version 3. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version differs.
     */
    private static class DeviceOpenHelper extends SQLiteOpenHelper {
        DeviceOpenHelper(Context context) {
            super(context, "MyDevices.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns appear in the same order as the columns array and the insert statement, so
            // the cursor and bind indexes line up.
            String sqlString = "CREATE TABLE device (device_id TEXT PRIMARY KEY,device_group TEXT,device_name TEXT,device_mac TEXT," +
                    "device_address TEXT,user_name TEXT,password TEXT,http_port int,streamNo int,uid TEXT,create_date numberic," +
                    "model_name TEXT,push_status TEXT,connect_type int,cam_agent_http_public_port int);";

            // create the device table
            db.execSQL(sqlString);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            FileLogger.warn(TAG, "onUpgrade called...");
            // Only a newer target version migrates. A downgrade is logged and the table is left as
            // it is.
            if (newVer > oldVer) {
                FileLogger.warn(TAG, "onUpgrade: NewVersion > OldVeirsion");
                db.beginTransaction();
                // Branches on the stored version. From 1, four columns are added: model_name,
                // push_status, connect_type defaulting to -1, and the public port defaulting to
                // 9090. From 2, only the last two are added. Any other old version drops the table
                // and recreates it, and the stored devices are lost.
                switch (oldVer) {
                    case 1:
                        db.execSQL("ALTER TABLE device ADD COLUMN model_name VARCHAR");
                        db.execSQL("ALTER TABLE device ADD COLUMN push_status VARCHAR DEFAULT off");
                        db.execSQL("ALTER TABLE device ADD COLUMN connect_type int DEFAULT -1");
                        db.execSQL("ALTER TABLE device ADD COLUMN cam_agent_http_public_port int DEFAULT 9090");
                        break;
                    case 2:
                        db.execSQL("ALTER TABLE device ADD COLUMN connect_type int DEFAULT -1");
                        db.execSQL("ALTER TABLE device ADD COLUMN cam_agent_http_public_port int DEFAULT 9090");
                        FileLogger.error(TAG, "upgrade version 2 to 3 success");
                        break;
                    default:
                        FileLogger.warn(TAG, "Upgrading database, this will drop tables and recreate.");
                        db.execSQL("DROP TABLE IF EXISTS device");
                        onCreate(db);
                        break;
                }

                // Marking success before endTransaction commits the ALTER statements, or the drop
                // and re-create, as one unit.
                db.setTransactionSuccessful();
                db.endTransaction();
            } else if (newVer < oldVer) {
                FileLogger.error(TAG, "onUpgrade ERROR: NewVersion < OldVeirsion");
            } else {
                FileLogger.error(TAG, "onUpgrade CreateTable: NewVersion == OldVeirsion");
                // With equal versions the table is created.
                onCreate(db);
            }
            return;
        }
    }

}
