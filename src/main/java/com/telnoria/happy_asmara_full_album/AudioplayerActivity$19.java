package com.telnoria.happy_asmara_full_album;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class AudioplayerActivity$19
    implements Runnable
{
    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
