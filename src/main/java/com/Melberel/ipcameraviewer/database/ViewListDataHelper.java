/*
 * Stores named views, which are groups of camera devices, in a local SQLite database with two
 * tables. viewlist holds each view's id, name and creation time, and viewdetail links a view id to
 * device ids with a sequence number. One shared instance comes from getInstance, and destroy tears
 * it down. Each public method opens the database through the helper, does its work and closes it
 * before returning, so the private helpers expect the caller to have opened `database` first.
 * Reads match viewdetail rows against a device table in the same database to build ItemNode
 * objects whose children are DeviceEntry items.
 */
package com.Melberel.ipcameraviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.UUID;

/**
 * The constructor is private, so callers share one instance through getInstance until destroy
 * clears it.
 */
public class ViewListDataHelper {

    private static ViewListDataHelper instance = null;
    private Context context =null;
    /**
     * Every public method reassigns this field to a freshly opened connection and closes it before
     * returning; the private helpers use whatever connection is current.
     */
    private SQLiteDatabase database = null;
    /**
     * Compiled insert statements are kept in fields so the setters can release the previous
     * statement before replacing it.
     */
    private SQLiteStatement viewInsertStatement = null;
    private SQLiteStatement detailInsertStatement = null;
    private ViewListDbHelper dbHelper = null;

    /**
     * The Context is used only when the first instance is built; later calls ignore it.
     */
    public static ViewListDataHelper getInstance(Context context) {
        if (null == instance)
            instance = new ViewListDataHelper(context);

        return instance;
    }

    /**
     * After this, the next getInstance builds a new helper and reopens the database file.
     */
    public static void destroy() {
        if (null == instance)
            return;

        instance.close();
        instance = null;
    }

    private static class ViewListDbHelper extends SQLiteOpenHelper {
        ViewListDbHelper(Context context) {
            // Version 3: opening a file with a lower stored version runs onUpgrade.
            super(context, "MyDevices.db", null, 3);
            FileLogger.debug("ViewListDataHelper","ViewListDBHelper(Context context)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FileLogger.debug("ViewListDataHelper","public void onCreate(SQLiteDatabase db");
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append("viewlist").append(" (");
            sql.append("view_id").append(" TEXT PRIMARY KEY ,");
            sql.append("view_name").append(" TEXT ,");
            sql.append("create_date").append(" numberic");
            sql.append(");");
            db.execSQL(sql.toString());

            StringBuilder sql2 = new StringBuilder();
            sql2.append("CREATE TABLE ").append("viewdetail").append(" (");
            sql2.append("view_detail_id").append(" TEXT PRIMARY KEY ,");
            sql2.append("view_id").append(" TEXT ,");
            sql2.append("device_id").append(" TEXT ,");
            sql2.append("device_seq").append(" int,");
            sql2.append("create_date").append(" numberic");
            sql2.append(");");
            db.execSQL(sql2.toString());
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            FileLogger.debug("ViewListDataHelper","Upgrading database, this will drop tables and recreate.");
            db.execSQL("DROP TABLE IF EXISTS " + "viewlist");
            db.execSQL("DROP TABLE IF EXISTS " + "viewdetail");
            onCreate(db);
        }
    }

    /**
     * Opening a writable database runs onCreate or onUpgrade as needed. The extra sqlite_master
     * check then creates the tables when the file is already at the current version but has no
     * viewlist table. The connection is closed at the end, and each later call reopens it.
     */
    private ViewListDataHelper(Context context) {
        this.context = context;
        this.dbHelper = new ViewListDbHelper(this.context);
        database = dbHelper.getWritableDatabase();

        String strCheckNumCmd="SELECT name FROM sqlite_master WHERE type='table' AND name='viewlist';";
        Cursor cur = database.rawQuery(strCheckNumCmd, null);
        cur.moveToFirst();
        FileLogger.debug("ViewListDataHelper","strCheckNumCmd="+cur.getCount());
        if(cur.getCount()==0) {
            //trying to open but table is not exist
            dbHelper.onCreate(database);
        }
        cur.close();
        database.close();
    }

    /**
     * Returns the new view's id, or "" when a detail insert failed and the inserted rows were
     * removed again. Each element of children must be a DeviceEntry, because insertViewDetails
     * casts it.
     */
    public String createView(String name, ArrayList<ListItem> children) {
        database = dbHelper.getWritableDatabase();
        // A new statement is compiled on each call; setViewInsertStatement releases the one from
        // the previous call.
        setViewInsertStatement(database.compileStatement("INSERT INTO viewlist" +
                " (view_id,view_name ,create_date)" + " VALUES (?, ? ,?)"));
        Date date = new Date();
        long curTime = date.getTime();
        String viewId;
        // Random UUIDs are drawn until one is not yet a view_id in viewlist.
        do{
            viewId = UUID.randomUUID().toString();
        }while(isUuidTaken("viewlist", new String[]{
                "view_id",
                "view_name",
                "create_date"
        }, viewId));

        viewInsertStatement.bindString(1, viewId);
        viewInsertStatement.bindString(2, name);
        viewInsertStatement.bindLong(3, curTime);
        viewInsertStatement.executeInsert();
        // With an empty list, only the viewlist row is written.
        if(!children.isEmpty()) {
            int ret = insertViewDetails(children, viewId);
            // No transaction is used here, so cleanup is manual: the detail rows already inserted
            // are deleted, then the view row, and "" tells the caller nothing was saved.
            if (ret < 0) { //error occurs
                deleteViewDetails(viewId);
                database.delete("viewlist", "view_id" + "=?", new String[] {viewId});
                viewId = "";
            }
        }
        database.close();
        return viewId;
    }

    /**
     * Counts the matching rows in both tables, then deletes them and compares each delete count
     * with its count. Returns 0 on success, -1 when the viewdetail count differs, and -2 when the
     * viewlist count differs. An unknown id counts 0 and deletes 0, so it returns 0.
     */
    public int deleteView(String viewId){
        int ret = 0;
        int resultDetail = 0;
        int resultList = 0;
        database = dbHelper.getWritableDatabase();
        String[] args = new String[] {viewId};
        String detailQuery ="SELECT * from viewdetail where view_id in "+"(?);";
        String listQuery ="SELECT * from viewlist where view_id in "+"(?);";
        Cursor detailCursor=database.rawQuery(detailQuery, args);
        detailCursor.moveToFirst();
        resultDetail=detailCursor.getCount();
        detailCursor.close();

        Cursor listCursor=database.rawQuery(listQuery, args);
        listCursor.moveToFirst();
        resultList=listCursor.getCount();
        listCursor.close();

        // Detail rows go first; the view row is removed only if their delete count matched.
        if (resultDetail > 0 ) {
            if ( database.delete("viewdetail", "view_id in " + "(?)", args) != resultDetail ){
                ret = -1;
            }
            else {
                if ( database.delete("viewlist", "view_id in " + "(?)", args) != resultList ) {
                    ret = -2;
                }
            }
        }
        else {
            if (database.delete("viewlist", "view_id in " + "(?)", args) != resultList) {
                ret = -2;
            }
        }
        database.close();
        return ret;
    }

    /**
     * Works on the currently open `database`, so it must be called between the caller's open and
     * close.
     */
    private int deleteViewDetails(String viewId) {
        return database.delete("viewdetail", "view_id" + "=?", new String[] {viewId});
    }

    /**
     * Returns the devices whose id appears in viewdetail for this view. The outer ORDER BY on the
     * device's create_date sets the list order. A device listed twice appears once, and an id with
     * no row in the device table yields nothing.
     */
    private ArrayList<ListItem> loadDevices(String viewId) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("b.device_id ,");
        sql.append("b.device_name ,");
        sql.append("b.device_address ,");
        sql.append("b.user_name ,");
        sql.append("b.password ,");
        sql.append("b.http_port,");
        sql.append("b.streamNo ,");
        sql.append("b.uid, ");
        sql.append("b.connect_type");
        sql.append(" FROM ").append("device").append(" b ");
        sql.append(" where b.device_id in ");
        sql.append(" ( ");

        sql.append("     SELECT ");
        sql.append("device_id").append("");
        sql.append(" from ").append("viewdetail").append(" a ");
        sql.append("WHERE a.view_id = ?");
        sql.append("    ORDER BY a");
        sql.append(".device_seq ").append("ASC");
        sql.append(" )");
        sql.append("    ORDER BY b.create_date ASC");

        String query = sql.toString();
        Cursor cur = database.rawQuery(query, new String[] {viewId});
        // Columns are read by position, in the order of the SELECT list: 0 is device_id through 8
        // connect_type.
        if(cur.moveToFirst()) {
            do {
                DeviceEntry entry = new DeviceEntry();
                entry.deviceId = cur.getString(0);
                entry.deviceName = cur.getString(1);
                entry.deviceAddress = cur.getString(2);
                entry.userName = cur.getString(3);
                entry.password = cur.getString(4);
                entry.httpPort = cur.getString(5);
                int streamNo = cur.getInt(6);
                entry.uid = cur.getString(7);
                int connectType = cur.getInt(8);

                items.add(entry);
            } while (cur.moveToNext());
        }
        if (cur != null && !cur.isClosed())
            cur.close();
        return items;
    }

    /**
     * Returns null when no view has this id. Otherwise title holds the view id and subtitle the
     * name. loadDevices runs before this method closes the connection, so it reuses the open
     * readable database.
     */
    public ItemNode getView(String view_id){
        database = dbHelper.getReadableDatabase();
        ItemNode node = null;

        String strSelection = "view_id=?";
        String[] selectionArgs = { view_id };
        Cursor cur = database.query("viewlist", new String[] {
                "view_id",
                "view_name",
                "create_date"
        }, strSelection,selectionArgs, null, null, "create_date asc"
        );

        if (cur.moveToFirst()) {
            do {
                node = new ItemNode();

                node.title    = cur.getString(0);
                node.subtitle = cur.getString(1);
                node.children = loadDevices(node.title);
            } while (cur.moveToNext());
        }
        if (cur != null && !cur.isClosed())
            cur.close();
        database.close();
        return node;
    }

    /**
     * Returns every view, oldest first, each with its devices loaded through the same open
     * connection; the list is empty when there are no views.
     */
    public ArrayList<ItemNode> getViews() {
        database = dbHelper.getReadableDatabase();
        ArrayList<ItemNode> nodes = new ArrayList<ItemNode>();
        Cursor cur = database.query("viewlist", new String[] {
                "view_id",
                "view_name",
                "create_date"
                }, null, null, null, null, "create_date asc");
        if(cur.moveToFirst()) {
            do {
                ItemNode item = new ItemNode();
                item.title    = cur.getString(0);
                item.subtitle = cur.getString(1);
                item.children = loadDevices(item.title);
                nodes.add(item);
            } while (cur.moveToNext());
        }
        if (cur != null && !cur.isClosed())
            cur.close();
        database.close();
        return nodes;
    }

    /**
     * The name must match exactly (view_name = ?); any matching row makes it taken.
     */
    public boolean isViewNameTaken(final String name) {
        database = dbHelper.getWritableDatabase();
        boolean taken = false;
        Cursor cur = database.query("viewlist", new String[] {
                "view_id",
                "view_name",
                "create_date"
        }, "view_name" + "=?", new String[] { name }, null, null, "create_date asc");

        if(cur != null && cur.moveToFirst()) {
            // the name is already used for another group
            FileLogger.warn("ViewListDataHelper", "database group name collision found!");
            taken = true;
        }
        if (cur != null && !cur.isClosed())
            cur.close();
        database.close();
        return taken;
    }

    /**
     * Runs in one transaction: it removes the view's old detail rows, inserts the new ones, then
     * renames the view. It returns 0 on success, -2 when a detail insert fails and -1 when no
     * viewlist row was updated, for example with an unknown id. On either failure the transaction
     * is not marked successful, so endTransaction rolls back the deletions too.
     */
    public int updateView(final String viewId, String name, final ArrayList<ListItem> children) {
        database = dbHelper.getWritableDatabase();
        int ret = 0;
        database.beginTransaction();

        if (!viewId.isEmpty())
            deleteViewDetails(viewId);

        if(insertViewDetails(children, viewId) < 0){
            ret = -2;
        }
        else {
            String strFilter = "view_id" + "=?";
            String[] args = new String[] {viewId};
            ContentValues updateValues = new ContentValues();
            updateValues.put("view_name", name);
            if (database.update("viewlist", updateValues, strFilter, args) <= 0) {
                ret = -1;
            }
        }
        if (ret == 0)
            database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        return ret;
    }

    /**
     * Called by destroy; it releases both compiled statements before closing the connection and
     * the open helper.
     */
    public void close() {
        if (null != detailInsertStatement)
            detailInsertStatement.releaseReference();

        if (null != viewInsertStatement)
            viewInsertStatement.releaseReference();

        database.close();
        dbHelper.close();
    }

    /**
     * The viewDetailId argument is bound to the view_id column, and each row gets its own fresh
     * UUID as view_detail_id. The method returns -1 at the first failed insert and leaves earlier
     * rows for the caller to remove or roll back. All rows share one timestamp, and a
     * non-DeviceEntry element throws ClassCastException.
     */
    private int insertViewDetails(ArrayList<ListItem> children, String viewDetailId){
        setDetailInsertStatement(database.compileStatement("INSERT INTO viewdetail ("+
                "view_detail_id"           +","+
                "view_id"                   +" ,"+
                "device_id"             +" ,"+
                "device_seq"    +" ,"+
                "create_date"
                + ")" + " VALUES (?, ? ,? ,? ,?)"));
        int ret = 0;
        ListIterator<ListItem> itemIterator = children.listIterator();
        Date date = new Date();
        long curTime = date.getTime();

        while(itemIterator.hasNext()) {
            DeviceEntry entry = (DeviceEntry) itemIterator.next();
            String itemId;
            do {
                itemId = UUID.randomUUID().toString();
            }while(isUuidTaken("viewdetail", new String[]{
                    "view_detail_id",
                    "view_id",
                    "device_id",
                    "device_seq",
                    "create_date"
            }, itemId));

            detailInsertStatement.bindString(1, itemId);
            detailInsertStatement.bindString(2, viewDetailId);
            detailInsertStatement.bindString(3, entry.deviceId);
            detailInsertStatement.bindLong(4, entry.deviceSeq);
            detailInsertStatement.bindLong(5, curTime);

            long retVal = detailInsertStatement.executeInsert();
            FileLogger.debug("ViewListDataHelper","insertViewDetailData: " + entry.deviceId);
            if (retVal == -1) {
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * Releases the reference to the previously held statement before storing the new one.
     */
    public void setViewInsertStatement(SQLiteStatement statement) {
        if (null != viewInsertStatement)
            viewInsertStatement.releaseReference();

        viewInsertStatement = statement;
    }

    public void setDetailInsertStatement(SQLiteStatement statement) {
        if (null != detailInsertStatement)
            detailInsertStatement.releaseReference();

        detailInsertStatement = statement;
    }

    /**
     * columns[0] must be the table's key column; it forms the WHERE clause. The ORDER BY needs a
     * create_date column, which both tables have. Returns true when any row already uses the
     * value.
     */
    private boolean isUuidTaken(final String tableName, final String[] columns, String uuid) {
        boolean taken = false;

        String selection = columns[0] + "=?";
        String[] selectionArgs = { uuid };
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, "create_date asc");

        if( (cursor != null) && cursor.moveToFirst() ) {
            FileLogger.warn("ViewListDataHelper", "database UUID collision found!");
            taken = true;
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return taken;
    }
}
