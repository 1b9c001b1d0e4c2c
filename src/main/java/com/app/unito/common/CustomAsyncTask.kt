/*
 * Runs one background computation and hands its result to a main-thread callback, in the manner of
 * the old AsyncTask. `execute` first calls `onPreExecute` on the caller's thread. It then runs
 * `doInBackground` on the IO dispatcher and passes its result to `onPostExecute` on Main. With a
 * lifecycle owner, both coroutines belong to its `lifecycleScope` and are cancelled with it;
 * without one they run in `GlobalScope`.
 */
package com.app.unito.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class CustomAsyncTask<Params, Progress, Result>(private val viewLifecycleOwner: LifecycleOwner?) {

    private var job: Job? = null
    protected open fun onPreExecute() {}
    protected abstract suspend fun doInBackground(vararg params: Params?): Result
    protected open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params?) {
        onPreExecute()
        // If the owner is destroyed before the work ends, both coroutines are cancelled and
        // `onPostExecute` never runs.
        if (viewLifecycleOwner != null) {
            val deferred = viewLifecycleOwner.lifecycleScope.async(Dispatchers.IO) {
                doInBackground(*params)
            }
            job = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                val result = deferred.await()
                onPostExecute(result)
            }
        } else {
            // With no owner, nothing here ties the work to a screen, so `onPostExecute` can run
            // after the caller is gone.
            val deferred = GlobalScope.async(Dispatchers.IO) {
                doInBackground(*params)
            }
            job = GlobalScope.launch(Dispatchers.Main) {
                val result = deferred.await()
                onPostExecute(result)
            }
        }
    }
}
