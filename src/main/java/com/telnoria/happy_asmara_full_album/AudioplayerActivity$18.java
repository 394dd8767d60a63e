package com.telnoria.happy_asmara_full_album;

/**
 * This fallback shows dialog 2 from the item alone, with artist, album, genre and comment left
 * empty.
 */
final class AudioplayerActivity$18
    implements Runnable
{
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.stopTrackInfoLoading(this$0);
        AudioplayerActivity.invalidateTrackInfo(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
