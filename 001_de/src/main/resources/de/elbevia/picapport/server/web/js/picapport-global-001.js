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

/* The folder list links into this page, as in "picapport#thumbs?query=x": such a link loads it whole. */
$(document).on("click", "a[href^='picapport#']", function (e) {
    e.preventDefault();
    location.href = this.href;
});
