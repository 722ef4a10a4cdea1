/*
 * Copies one item's title and link, plus the looked-up artist, title and album, into Radio61480's
 * track-info fields, then opens dialog 2 with them. The item's own title goes to trackInfoTitle
 * and the tag title goes to infoTrackTitle, so both are kept.
 */
package com.mivorio.dev137436.app344456;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    final Radio61480 activity;

    TrackInfoDialogCallback(Radio61480 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamInfo details) {
        // Dialog 3 goes first, then every info field is set before prepareInfoDialog, so dialog 2
        // shows this item's values.
        this.activity.removeDialog(3);
        this.activity.onTrackInfoLookupDone();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Null details blank the artist, title and album instead of keeping the last item's
        // values.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.infoTrackTitle = details.title;
            this.activity.trackInfoAlbum = details.album;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.infoTrackTitle = "";
            this.activity.trackInfoAlbum = "";
        }
        // A tag lookup has no description, so any earlier one is cleared on every result.
        this.activity.trackInfoDescription = "";
        this.activity.infoItemLink = this.audioItem.link;
        this.activity.prepareInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.updatePlaybackUi();
        this.activity.showDialog(2);
    }
}
