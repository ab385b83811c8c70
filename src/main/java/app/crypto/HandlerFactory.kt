/*
 * Creates a new Handler on each call; instance exposes the same constructor.
 */
package app.crypto

import android.os.Handler

object HandlerFactory : () -> Handler {
    val instance: () -> Handler = ::Handler

    override fun invoke(): Handler {
        return Handler()
    }
}
