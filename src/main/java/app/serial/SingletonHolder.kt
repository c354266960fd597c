package app.serial

/**
 * Keeps one instance per holder, created from the first context given to getInstance.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(context: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(context).also { instance = it }
        }
    }
}
