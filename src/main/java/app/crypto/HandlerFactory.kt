package app.crypto

import android.os.Handler

object HandlerFactory {
    val instance: () -> Handler = ::Handler
}
