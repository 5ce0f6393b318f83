package com.melsavex.beartsumego.helper

import android.content.Context
import androidx.loader.content.AsyncTaskLoader

/**
 * Base of the app's loaders: the load starts as soon as LoaderManager starts the loader.
 */
abstract class IKTAsyncTaskLoader<T>(context: Context) : AsyncTaskLoader<T>(context) {

    override fun onStartLoading() {
        forceLoad()
    }
}
