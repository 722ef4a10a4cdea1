package com.mivorio.dev137436.app344456;

final class Radio61480$16 implements TrackDetailsCallback {
    final AudioItem audioItem;
    final Radio61480 activity;

    Radio61480$16(Radio61480 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 goes first, then every info field is set before prepareInfoDialog, so dialog 2
        // shows this item's values.
        this.activity.removeDialog(3);
        this.activity.onTrackInfoLookupDone();
        this.activity.infoItemTitle = this.audioItem.title;
        // Null details blank the artist, title and album instead of keeping the last item's
        // values.
        if (details != null) {
            this.activity.infoArtist = details.artist;
            this.activity.infoTrackTitle = details.title;
            this.activity.infoAlbum = details.album;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoTrackTitle = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoItemLink = this.audioItem.link;
        this.activity.prepareInfoDialog();
        this.activity.infoDialogPrepared = true;
        this.activity.refreshNowPlaying();
        this.activity.showDialog(2);
    }
}
