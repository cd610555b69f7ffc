package com.obtano.jassbajwa;

import android.os.AsyncTask;

/**
 * The track-info tasks a screen keeps, so that it can cancel the one in flight.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
