package app.serial

import android.util.Log

/**
 * Writes the SDK's messages to android.util.Log. The format is applied only when arguments are
 * given, so a prebuilt message may hold a '%'.
 */
class Logger(private val tag: String = "Vallavik") {

    fun debug(format: String, args: Array<out Any>) {
        Log.d(tag, message(format, args))
    }

    fun info(format: String, args: Array<out Any>) {
        Log.i(tag, message(format, args))
    }

    fun verbose(format: String, args: Array<out Any>) {
        Log.v(tag, message(format, args))
    }

    fun error(error: Throwable, format: String, args: Array<out Any>) {
        Log.e(tag, message(format, args), error)
    }

    private fun message(format: String, args: Array<out Any>) =
        if (args.isEmpty()) format else String.format(format, *args)
}
