/* The start page: search, saved queries, status. */
PA.home = {
    loadQueries: function () {
        PA.json("ListQueries", {}, function (list) {
            var ul = $("#pa-queries").empty();
            $.each(list, function (i, q) {
                var open = $("<a href='#' class='pa-query'/>")
                    .data({ query: q.query, sort: q.sort, view: q.view, viewtime: q.viewtime })
                    .append($("<img/>").attr("src", "qt?qid=" + encodeURIComponent(q.id) + "&sq=80"))
                    .append($("<h2/>").text(q.name))
                    .append($("<p/>").text(q.description));
                var remove = $("<a href='#' class='pa-remove'/>").data("qid", q.id).text(PA.txt.remove);
                ul.append($("<li/>").append(open).append(remove));
            });
            $("#pa-no-queries").toggle(list.length === 0);
            ul.listview("refresh");
        });
    },
    showStatus: function () {
        PA.json("GetStatus", {}, function (s) {
            $("#pa-status").text(s.photoCount + " " + PA.txt.photosInDb);
            if (s.isInInitialDbBuild) {
                PA.json("GetDbInitMsg", {}, function (m) {
                    $("#pa-status").append("<br/>" + m.initialBuildMessage);
                });
            }
        });
    }
};

$(document).on("pagecreate", "#home", function () {
    $("#pa-search-form").on("submit", function (e) {
        e.preventDefault();
        var query = $.trim($("#pa-search").val());
        if (!query) {
            PA.message(PA.txt.noQuery);
            return;
        }
        PA.go($("#pa-view").val(), { query: query, sort: $("#pa-sort").val(), viewtime: $("#pa-viewtime").val() });
    });
    $("#pa-save-query").on("click", function (e) {
        e.preventDefault();
        var query = $.trim($("#pa-search").val()), name = $.trim($("#pa-qname").val());
        if (!query || !name) {
            PA.message(PA.txt.noQuery);
            return;
        }
        PA.json("SaveQuery", {
            query: query, qName: name, qDesc: $("#pa-qdesc").val(), sort: $("#pa-sort").val(),
            view: $("#pa-view").val(), viewtime: $("#pa-viewtime").val()
        }, function () {
            PA.message(PA.txt.saved);
            PA.home.loadQueries();
        });
    });
    $("#pa-queries").on("click", "a.pa-query", function (e) {
        e.preventDefault();
        var q = $(this).data();
        PA.go(q.view === "slideshow" ? "slideshow" : "thumbs", { query: q.query, sort: q.sort, viewtime: q.viewtime });
    }).on("click", "a.pa-remove", function (e) {
        e.preventDefault();
        if (confirm(PA.txt.removeQuery)) {
            PA.json("RemoveQuery", { qid: $(this).data("qid") }, PA.home.loadQueries);
        }
    });
});

$(document).on("pagebeforeshow", "#home", function () {
    PA.db.clear();
    PA.home.loadQueries();
    PA.home.showStatus();
});
