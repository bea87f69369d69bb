// Where the page has no AndroidShell object (a web worker), the same calls go to the shell as
// synchronous ?WCI=AndroidShell requests, with the names and Base64 arguments in the headers.
if (typeof AndroidShell == "undefined") {
  var AndroidShell = (function () {
    function b64(s) { return btoa(unescape(encodeURIComponent(s == null ? "" : "" + s))); }
    function call(funct, db, sql, values) {
      var r = new XMLHttpRequest();
      r.open("GET", location.href.split("?")[0] + "?WCI=AndroidShell", false);
      r.setRequestHeader("functName", funct);
      r.setRequestHeader("arg0", b64(db));
      r.setRequestHeader("arg1", b64(sql));
      r.setRequestHeader("arg2", b64(values));
      r.setRequestHeader("workerID", "" + (self.workerID || 0));
      r.send();
      return r.responseText;
    }
    var shell = {
      RowsAffected: function (db) { return parseInt(call("RowsAffected", db)); },
      ExecuteQuery: function (db, sql, values) { return call("ExecuteQuery", db, sql, values); },
      ExecuteMultiQuery: function (db, sql) { return call("ExecuteMultiQuery", db, sql); }
    };
    ["OpenDatabase", "CloseDatabase", "BeginTransaction", "CommitTransaction", "EndTransaction", "RollbackTransaction"].forEach(function (f) {
      shell[f] = function (db) { return call(f, db); };
    });
    return shell;
  })();
}
