/* Navigation between the pages of the web client. */
PA.go = function (page, params) {
    PA.params = params || {};
    var container = $(":mobile-pagecontainer");
    if (container.pagecontainer("getActivePage").attr("id") === page) {
        $("#" + page).trigger("pagebeforeshow");
    } else {
        container.pagecontainer("change", "#" + page);
    }
};

PA.toggleFullScreen = function () {
    if (BigScreen.enabled) {
        BigScreen.toggle();
    }
};
