// The page side of the Java bridge, in its plainest form: Java calls Java2Js(method, base64(JSON params))
// and Java2JsWithResult(sid, method, base64(JSON params)); each event is listed with its decoded
// arguments. callJava(method, params) calls Java through CallJava, the way the page's code does.
(function () {
  function decode(base64) {
    if (base64 === undefined || base64 === null) return [];
    var bytes = Uint8Array.from(atob(base64), function (c) { return c.charCodeAt(0); });
    return JSON.parse(new TextDecoder('utf-8').decode(bytes));
  }

  function encode(text) {
    var bytes = new TextEncoder().encode(text);
    var binary = '';
    bytes.forEach(function (b) { binary += String.fromCharCode(b); });
    return btoa(binary);
  }

  function show(method, args) {
    window.javaEvents.push({method: method, args: args});
    var item = document.createElement('li');
    item.textContent = method + ' ' + JSON.stringify(args);
    document.getElementById('events').appendChild(item);
  }

  window.javaEvents = [];

  window.Java2Js = function (method, params) {
    show(method, decode(params));
  };

  window.Java2JsWithResult = function (sid, method, params) {
    var args = decode(params);
    show(method, args);
    JsResult({request: encode(JSON.stringify({sid: sid, result: JSON.stringify(args)}))});
  };

  window.callJava = function (method, params) {
    return new Promise(function (resolve, reject) {
      CallJava({
        request: encode(JSON.stringify({method: method, params: params || []})),
        onSuccess: function (reply) { resolve(decode(reply)); },
        onFailure: function (code, message) { reject(new Error(code + ' ' + message)); }
      });
    });
  };
})();
