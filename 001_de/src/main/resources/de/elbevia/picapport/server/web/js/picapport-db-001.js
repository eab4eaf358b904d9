/* The current query: its view session (vid) on the server and the number of photos found. */
PA.db = { vid: 0, numPhotos: 0 };

PA.db.run = function (query, sort, done) {
    PA.db.clear();
    PA.json("RunQuery", { query: query, sort: sort || "" }, function (r) {
        PA.db.vid = r.vid;
        PA.db.numPhotos = r.numPhotos;
        done(r);
    }, PA.timeoutLong);
};

PA.db.clear = function () {
    if (PA.db.vid) {
        PA.json("ClearVid", { vid: PA.db.vid });
        PA.db.vid = 0;
        PA.db.numPhotos = 0;
    }
};

PA.db.imageUrl = function (index, params) {
    return "lp?" + $.param($.extend({ vid: PA.db.vid, index: index }, params));
};
