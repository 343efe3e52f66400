package com.example.tsonline

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's one request queue: its worker threads start once, however often the screens poll or fetch. */
object AppRequestQueue {
    /**
     * Null until the first get; after that every caller shares this one queue.
     */
    private var queue: RequestQueue? = null

    /**
     * Synchronized so two threads calling get at the same moment cannot build two queues. The
     * application context keeps the queue from holding on to an activity.
     */
    @Synchronized
    fun get(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
}
