package com.telnoria.happy_asmara_full_album;

/**
 * This listener is bound to one AudioItem and hands a resolved track for that item back to the
 * activity.
 */
final class AudioplayerActivity$16 implements TrackResolver.Listener
{
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        AudioplayerActivity.playResolvedTrack(this$0, val$a, track);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // the message is kept only for codes -3 and -1
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
