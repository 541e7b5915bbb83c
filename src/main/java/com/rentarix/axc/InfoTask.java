package com.rentarix.axc;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info, which the screen cancels when it is no longer wanted.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
