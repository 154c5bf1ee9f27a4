package com.mivorio.dev585695.app721998;

import android.os.AsyncTask;

/** A background load an Audio screen keeps as its pending task, so it can cancel it. */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
