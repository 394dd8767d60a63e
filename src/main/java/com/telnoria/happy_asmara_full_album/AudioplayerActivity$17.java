package com.telnoria.happy_asmara_full_album;

/**
 * When track info arrives, this replaces dialog 3 with dialog 2 and fills its fields from the item
 * and the info.
 */
final class AudioplayerActivity$17 implements TrackInfoListener
{
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.stopTrackInfoLoading(this$0);
        this$0.infoTitle = val$a.title;
        // A null trackinfo gives empty strings, so the dialog fields are never null. The comment
        // is always cleared.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.infoDialogShown = true;
        AudioplayerActivity.invalidateTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
