/*
 * Runs against the given activity: it removes dialog 3, then shows a long toast saying track info
 * could not be fetched.
 */
package com.obtano.jassbajwa;

import android.widget.Toast;

final class Audio307756ShowTrackErrorRunnable implements Runnable {

    Audio307756ShowTrackErrorRunnable(final Audio307756 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio307756 outer;

}
