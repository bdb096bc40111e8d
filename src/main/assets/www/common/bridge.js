/*
 * The page side of the app's JS bridge (jsbridge.JsBridge, WebViewInvoker, WebViewBrowser).
 * A call goes out as Android.exec(plugin, action, argsJson, key) and resolves at once when the
 * reply is finished; otherwise the native side later runs jsBridge.dequeue(), which reads the
 * queued replies from JsBridgeContext.dequeue(). Native pushes arrive as RxQueue.queue(kind, data).
 */
var jsBridge = (function () {
    var pending = {}, next = 1;

    function value(text) {
        try { return JSON.parse(text); } catch (e) { return text; }
    }

    function settle(replyText) {
        if (!replyText) return;
        var reply = JSON.parse(replyText);
        var call = pending[reply.messageKey];
        if (!call || !reply.finished) return;
        delete pending[reply.messageKey];
        if (reply.isSuccess) call.resolve(value(reply.message));
        else if (!reply.isDiscarded) call.reject(value(reply.message));
    }

    return {
        exec: function (plugin, action, args) {
            return new Promise(function (resolve, reject) {
                var key = "cb" + (next++);
                pending[key] = {resolve: resolve, reject: reject};
                settle(Android.exec(plugin, action, JSON.stringify(args || []), key));
            });
        },
        dequeue: function () {
            var reply;
            while ((reply = JsBridgeContext.dequeue())) settle(reply);
        }
    };
})();

var RxQueue = {
    handlers: {},
    on: function (kind, handler) { this.handlers[kind] = handler; },
    queue: function (kind, data) {
        var handler = this.handlers[kind];
        if (handler) handler(data); else page.show(kind, data);
    }
};

var page = {
    /** A query parameter of this page's URL, or "" when absent. */
    param: function (name) {
        var match = new RegExp("[?&]" + name + "=([^&]*)").exec(location.search);
        return match ? decodeURIComponent(match[1].replace(/\+/g, " ")) : "";
    },
    /** The app's text for a string key, or the key itself. */
    text: function (key) {
        var text = window.LocalisationInterface ? LocalisationInterface.getString(key) : "";
        return text || key;
    },
    /** Adds a line to the page's output: what a call or a push brought. */
    show: function (label, data) {
        var line = document.createElement("pre");
        line.textContent = label + ": " + (typeof data === "string" ? data : JSON.stringify(data, null, 1));
        document.getElementById("out").insertBefore(line, document.getElementById("out").firstChild);
    },
    /** Runs a bridge call and shows its answer or its error. */
    call: function (plugin, action, args) {
        return jsBridge.exec(plugin, action, args).then(
            function (answer) { page.show(action, answer); return answer; },
            function (error) { page.show(action + " failed", error); throw error; });
    },
    /** A button that runs [run] when tapped. */
    button: function (label, run) {
        var b = document.createElement("button");
        b.textContent = label;
        b.onclick = function () { run(); };
        document.getElementById("actions").appendChild(b);
        return b;
    },
    /** The text of an input field of this page. */
    field: function (id) { return document.getElementById(id).value; }
};
