/* Helpers of the web client. */
PA.esc = function (s) {
    return $("<div/>").text(s === undefined || s === null ? "" : String(s)).html();
};

PA.message = function (text) {
    $.mobile.loading("show", { text: text, textVisible: true, textonly: true });
    setTimeout(function () { $.mobile.loading("hide"); }, 2000);
};

/* Calls a command of the JSON interface; done gets the answer. */
PA.json = function (cmd, params, done, timeout) {
    return $.ajax({
        url: "picapport_json",
        data: $.extend({ cmd: cmd }, params),
        dataType: "json",
        cache: false,
        timeout: timeout || PA.timeoutShort
    }).done(done || $.noop).fail(function () {
        PA.message(PA.txt.ajaxError);
    });
};
