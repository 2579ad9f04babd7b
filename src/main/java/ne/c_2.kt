/*
 * Companion objects that extend c_2 share, through a(), one Logger built on first use and tagged
 * with the outer class's simple name; b logs at error level, e at info and f at debug.
 */
package ne

import android.util.Log

/**
 * Base of companion objects: a() gives the logger of the enclosing class, tagged with its simple name.
 */
open class c_2 {

    private val logger by lazy { Logger(javaClass.enclosingClass?.simpleName ?: javaClass.simpleName) }

    fun a(): Logger = logger

    class Logger(private val tag: String) {

        fun b(error: Throwable, message: () -> String) {
            Log.e(tag, message(), error)
        }

        fun e(message: () -> String) {
            Log.i(tag, message())
        }

        fun f(message: () -> String) {
            Log.d(tag, message())
        }
    }
}
