// openDatabase for the page's code, on the shell's SQLite (AndroidShell). Statements run at once,
// in the order the page gives them.
function openDatabase(name, version, displayName, size) {
  var err = AndroidShell.OpenDatabase(name, version, displayName, size);
  if (err) throw new Error(err);
  return new WebDatabase(name);
}

function WebDatabase(name) {
  this.name = name;
}

WebDatabase.prototype.transaction = function (callback, error, success) {
  var db = this.name, failed = null;
  var tx = {
    executeSql: function (sql, values, ok, ko) {
      if (failed) return;
      var res = AndroidShell.ExecuteQuery(db, sql, JSON.stringify(values || []));
      if (res.charAt(0) != "[") {
        // as in WebSQL, an error callback that answers false lets the transaction go on
        var e = { message: res };
        if (!ko || ko(tx, e) !== false) failed = e;
        return;
      }
      var rows = JSON.parse(res);
      var rs = { rows: { length: rows.length, item: function (i) { return rows[i]; } }, rowsAffected: AndroidShell.RowsAffected(db) };
      if (ok) ok(tx, rs);
    }
  };
  AndroidShell.BeginTransaction(db);
  try { callback(tx); } catch (e) { failed = failed || e; }
  if (failed) AndroidShell.RollbackTransaction(db);
  else { AndroidShell.CommitTransaction(db); AndroidShell.EndTransaction(db); }
  if (failed) { if (error) error(failed); } else if (success) success();
};
