/* The slideshow of the current query, or of the query it is given. */
PA.slide = {
    index: 0,
    timer: null,
    viewTime: PA.viewTime,
    start: function () {
        var p = PA.params;
        PA.params = {};
        PA.slide.stop();
        if (p.viewtime > 0) {
            PA.slide.viewTime = p.viewtime * 1000;
        }
        if (p.query !== undefined) {
            PA.db.run(p.query, p.sort, function (r) {
                $("#pa-slide-title").text(r.message);
                PA.slide.show(0);
            });
        } else {
            PA.slide.show(p.index || 0);
        }
    },
    show: function (i) {
        if (!PA.db.numPhotos) {
            return;
        }
        PA.slide.index = (i + PA.db.numPhotos) % PA.db.numPhotos;
        $("#pa-slide").attr("src", PA.db.imageUrl(PA.slide.index, { cx: $(window).width(), cy: $(window).height() - 100 }));
        $("#pa-slide-title").text((PA.slide.index + 1) + " / " + PA.db.numPhotos);
        PA.json("GetMetaData", { vid: PA.db.vid, index: PA.slide.index }, PA.slide.showMeta);
    },
    showMeta: function (m) {
        $("#pa-meta-title").text((m.title || "") + " / " + (m.creationDate || ""));
        $("#pa-meta-rating").text(new Array((m.rating || 0) + 1).join("*"));
        $("#pa-meta-tags").text((m.tags || []).join(", "));
        $("#pa-meta-persons").text((m.persons || []).join(", "));
        $("#pa-meta-camera").text($.grep([m.make, m.model, m.lens, m.exposureTime, m.apertureValue, m.isoSpeed], Boolean).join(" "));
        $("#pa-meta-description").text(m.description || "");
    },
    play: function () {
        PA.slide.stop();
        PA.slide.timer = setInterval(function () { PA.slide.show(PA.slide.index + 1); }, PA.slide.viewTime);
        $("#pa-slide-play").text(PA.txt.stop);
    },
    stop: function () {
        if (PA.slide.timer) {
            clearInterval(PA.slide.timer);
            PA.slide.timer = null;
        }
        $("#pa-slide-play").text(PA.txt.play);
    }
};

$(document).on("pagecreate", "#slideshow", function () {
    $("#pa-slide-prev").on("click", function (e) { e.preventDefault(); PA.slide.show(PA.slide.index - 1); });
    $("#pa-slide-next").on("click", function (e) { e.preventDefault(); PA.slide.show(PA.slide.index + 1); });
    $("#pa-slide-play").on("click", function (e) {
        e.preventDefault();
        if (PA.slide.timer) {
            PA.slide.stop();
        } else {
            PA.slide.play();
        }
    });
    $("#pa-slide-info").on("click", function (e) { e.preventDefault(); $("#pa-meta").toggleClass("pa-show"); });
    $("#pa-slide-full").on("click", function (e) { e.preventDefault(); PA.toggleFullScreen(); });
    $("#pa-slide-back").on("click", function (e) { e.preventDefault(); PA.slide.stop(); $.mobile.back(); });
});

$(document).on("pagebeforeshow", "#slideshow", PA.slide.start);
$(document).on("pagehide", "#slideshow", PA.slide.stop);
$(window).on("unload", PA.db.clear);
