/*
 * A Runnable that updates the Radio61480 activity for one AudioItem when run. It removes one
 * dialog, ends the track-info lookup, refreshes the playback UI, fills the info fields and shows
 * another dialog.
 */
package com.mivorio.dev137436.app344456;

final class ItemInfoDialogTask implements Runnable {
    final AudioItem audioItem;
    final Radio61480 activity;

    ItemInfoDialogTask(Radio61480 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null details lookup: only the item title and link are filled.
        this.activity.removeDialog(3);
        this.activity.onTrackInfoLookupDone();
        this.activity.updatePlaybackUi();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.infoTrackTitle = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoDescription = "";
        this.activity.infoItemLink = this.audioItem.link;
        // This is called only after every info field is assigned, and before showingTrackInfo is
        // set and the dialog is shown.
        this.activity.prepareInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
