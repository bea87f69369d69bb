package com.NorveRix;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The page's "AndroidShell" object: its local SQL databases (files in the main service's Data
 * folder) and its simulated web workers.
 */
public class AndroidShell {
    private final HashMap<String, SQLiteDatabase> dbs = new HashMap<>();
    /** Rows changed by the last statement that ExecuteQuery ran, by database. */
    private final HashMap<String, Integer> rowsAffected = new HashMap<>();

    private SQLiteDatabase db(String name) {
        SQLiteDatabase db = dbs.get(name);
        if (db == null) throw new IllegalStateException("Database " + name + " is not open");
        return db;
    }

    /** Opens or creates the database; "" when it is open, else the error text. */
    @JavascriptInterface
    public String OpenDatabase(String name, String version, String displayName, int size) {
        try {
            if (!dbs.containsKey(name)) {
                dbs.put(name, SQLiteDatabase.openOrCreateDatabase(Glb.getViewController().mainSvc.Path + "Data/" + name, null));
            }
            return "";
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    @JavascriptInterface
    public void CloseDatabase(String name) {
        SQLiteDatabase db = dbs.remove(name);
        if (db != null) db.close();
    }

    @JavascriptInterface
    public void BeginTransaction(String name) {
        db(name).beginTransaction();
    }

    /** Marks the transaction successful; EndTransaction then commits it. */
    @JavascriptInterface
    public void CommitTransaction(String name) {
        db(name).setTransactionSuccessful();
    }

    @JavascriptInterface
    public void EndTransaction(String name) {
        db(name).endTransaction();
    }

    /** Ends the transaction unmarked, so that it is rolled back. */
    @JavascriptInterface
    public void RollbackTransaction(String name) {
        db(name).endTransaction();
    }

    /** Rows changed by the last statement: 0 when it changed none, as SELECT or CREATE. */
    @JavascriptInterface
    public int RowsAffected(String name) {
        db(name);
        Integer rows = rowsAffected.get(name);
        return rows == null ? 0 : rows;
    }

    /**
     * Runs one statement with the values of the JSON array bound as its parameters; answers the rows
     * as a JSON array of objects, or the error text.
     */
    @JavascriptInterface
    public String ExecuteQuery(String name, String sql, String values) {
        try {
            final JSONArray pars = new JSONArray(values == null || values.length() == 0 ? "[]" : values);
            SQLiteDatabase db = db(name);
            // SQLite's changes() keeps the count of the last INSERT, UPDATE or DELETE: it counts only when the total moved
            long total = DatabaseUtils.longForQuery(db, "SELECT total_changes()", null);
            Cursor c = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                    for (int i = 0; i < pars.length(); i++) {
                        Object v = pars.opt(i);
                        if (v == null || v == JSONObject.NULL) query.bindNull(i + 1);
                        else if (v instanceof Integer || v instanceof Long) query.bindLong(i + 1, ((Number) v).longValue());
                        else if (v instanceof Number) query.bindDouble(i + 1, ((Number) v).doubleValue());
                        else query.bindString(i + 1, v.toString());
                    }
                    return new SQLiteCursor(driver, table, query);
                }
            }, sql, null, null);
            JSONArray rows = new JSONArray();
            try {
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL: row.put(c.getColumnName(i), JSONObject.NULL); break;
                            case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                            case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                            default: row.put(c.getColumnName(i), c.getString(i));
                        }
                    }
                    rows.put(row);
                }
            } finally {
                c.close();
            }
            rowsAffected.put(name, DatabaseUtils.longForQuery(db, "SELECT total_changes()", null) == total ? 0
                    : (int) DatabaseUtils.longForQuery(db, "SELECT changes()", null));
            return rows.toString();
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /** Runs the statements of the script in order; "" when all ran, else the error text. */
    @JavascriptInterface
    public String ExecuteMultiQuery(String name, String script) {
        try {
            boolean quoted = false;
            StringBuilder sql = new StringBuilder();
            for (char c : (script + ";").toCharArray()) {
                if (c == '\'') quoted = !quoted;
                if (c != ';' || quoted) sql.append(c);
                else {
                    if (sql.toString().trim().length() > 0) db(name).execSQL(sql.toString());
                    sql.setLength(0);
                }
            }
            return "";
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /** Starts a worker on the script; its id, or -1 when none is free. */
    @JavascriptInterface
    public int StartWorker(String scriptURL) {
        IDWebWorker w = ((AppActivity) Glb.theApp).wrkMan.StartWorker(scriptURL);
        return w == null ? -1 : w.workerID;
    }

    @JavascriptInterface
    public void SendMessageToWorker(int workerID, String json) {
        ((AppActivity) Glb.theApp).wrkMan.SendMessageToWorker(workerID, json);
    }

    @JavascriptInterface
    public boolean StopWorker(int workerID) {
        return ((AppActivity) Glb.theApp).wrkMan.StopWorker(workerID);
    }

    /** In a worker: a message for the main page's onmessage. */
    @JavascriptInterface
    public boolean SendJSMessageToMain(String json) {
        return ((WorkerService) Glb.theApp).SendJSMessageToMain(json);
    }

    /** In a worker: a command for the main Service, with a JSON object of parameters. */
    @JavascriptInterface
    public boolean SendShellMessageToMain(String cmd, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        HashMap<String, String> params = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            params.put(k, o.getString(k));
        }
        return ((WorkerService) Glb.theApp).SendShellMessageToMain(cmd, params);
    }
}
