/* The thumbnails of a query, loaded in batches. */
PA.thumbs = {
    next: 0,
    load: function () {
        var p = PA.params;
        PA.params = {};
        if (p.query === undefined) {
            return;
        }
        $("#pa-thumbs-grid").empty();
        $("#pa-thumbs-more").hide();
        $("#pa-thumbs-title").text(p.query);
        PA.db.run(p.query, p.sort, function (r) {
            $("#pa-thumbs-msg").text(r.message);
            PA.thumbs.next = 0;
            PA.thumbs.more();
        });
    },
    more: function () {
        var grid = $("#pa-thumbs-grid"), end = Math.min(PA.db.numPhotos, PA.thumbs.next + PA.numThumbsBeforePause);
        for (var i = PA.thumbs.next; i < end; i++) {
            grid.append($("<a href='#' class='pa-thumb'/>").attr("data-index", i)
                .append($("<img/>").attr("src", PA.db.imageUrl(i, { sq: PA.thumbHeight }))));
        }
        PA.thumbs.next = end;
        $("#pa-thumbs-more").toggle(end < PA.db.numPhotos);
    }
};

$(document).on("pagecreate", "#thumbs", function () {
    $("#pa-thumbs-more").on("click", PA.thumbs.more);
    $("#pa-thumbs-grid").on("click", "a.pa-thumb", function (e) {
        e.preventDefault();
        PA.go("slideshow", { index: parseInt($(this).attr("data-index"), 10) });
    });
    $("#pa-thumbs-play").on("click", function (e) {
        e.preventDefault();
        PA.go("slideshow", { index: 0 });
    });
});

$(document).on("pagebeforeshow", "#thumbs", PA.thumbs.load);
