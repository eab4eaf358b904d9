/*
 * Settings and texts of the web client, filled in by the server. Runs before jQuery Mobile starts:
 * the parameters of a link such as "picapport#thumbs?query=x" are taken here, and jQuery Mobile
 * is left with the plain page "#thumbs".
 */
var PA = {
    timeoutShort: $$ParClientTimeoutShortMillis$$,
    timeoutLong: $$ParClientTimeoutLongMillis$$,
    viewTime: $$ParClientDefaultViewTimeMillis$$,
    numThumbsBeforePause: $$ParClientNumThumbsBeforePause$$,
    thumbHeight: $$ParClientCssThumbHeight$$,
    txt: {
        noQuery: "$$@MsgNoQuery$$",
        saved: "$$@MsgQuerySavedSuccessful$$",
        removeQuery: "$$@MsgRemoveQuery$$",
        remove: "$$@Remove$$",
        photosInDb: "$$@PhotosInDb$$",
        play: "$$@NavPlay$$",
        stop: "$$@NavStop$$",
        ajaxError: "$$@AjaxError$$"
    },
    params: {}
};

PA.parseParams = function (text) {
    var params = {};
    $.each(text.split("&"), function (i, pair) {
        var eq = pair.indexOf("=");
        if (eq > 0) {
            params[decodeURIComponent(pair.substring(0, eq))] = decodeURIComponent(pair.substring(eq + 1).replace(/\+/g, " "));
        }
    });
    return params;
};

(function () {
    var hash = location.hash, q = hash.indexOf("?");
    if (q > 0) {
        PA.params = PA.parseParams(hash.substring(q + 1));
        history.replaceState(null, "", location.pathname + location.search + hash.substring(0, q));
    }
})();

$(document).on("mobileinit", function () {
    $.mobile.defaultPageTransition = "none";
});
