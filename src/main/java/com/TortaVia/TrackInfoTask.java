package com.TortaVia;

import android.os.AsyncTask;

/**
 * A fetch behind the track info dialog: MetadataTask (live stream), AssetInfoTask (bundled file)
 * or StreamInfoTask (remote file). The screens keep the running one in a single field and stop it
 * with cancel(true); a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
