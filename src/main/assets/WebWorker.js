// Web workers simulated by the shell: each Worker runs its script in a worker service.
var _Workers = {};

function Worker(url) {
  this.id = AndroidShell.StartWorker(new URL(url, location.href).href);
  if (this.id == -1) throw new Error("No worker available");
  _Workers[this.id] = this;
}

Worker.prototype.postMessage = function (message) {
  AndroidShell.SendMessageToWorker(this.id, JSON.stringify(message));
};

Worker.prototype.terminate = function () {
  AndroidShell.StopWorker(this.id);
  delete _Workers[this.id];
};

// called by the shell with a message that a worker posted
function notifyonmessage(message, workerID) {
  var w = _Workers[workerID];
  if (w && w.onmessage) w.onmessage({ data: message });
}
