/*
 * Creates a new Handler on each call: kind 0 binds to the main looper, any other kind to the
 * shared parser thread.
 */
package app.source

import android.os.Handler
import android.os.Looper

class HandlerFactory(val looperKind: Int) : () -> Handler
{
    override fun invoke(): Handler = when (looperKind)
    {
        0 -> Handler(Looper.getMainLooper())
        else -> Handler(GeoJsonSource.parserThread.looper)
    }

    companion object
    {
        val mainHandlerFactory = HandlerFactory(0)
        val workerHandlerFactory = HandlerFactory(1)
    }
}
