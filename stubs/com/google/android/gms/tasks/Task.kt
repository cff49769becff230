// Stand-in for Play services tasks (not served by any registry here): only the members this app calls.
package com.google.android.gms.tasks

/**
 * The outcome of an asynchronous call: a result, or the exception it failed with. The stand-in's
 * calls finish before they return, so each listener runs at once, as it is added.
 */
class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    /** Calls [listener] with the result when the call succeeded. */
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(result as T)
    }

    /** Calls [listener] with the exception when the call failed. */
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        exception?.let { listener.onFailure(it) }
    }

    /** Calls [listener] once the call is over, whether it succeeded or failed. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    companion object {
        /** Runs [call] now; the task holds its result, or the exception it threw. */
        internal fun <T> of(call: () -> T): Task<T> =
            try { Task(call(), null) } catch (e: Exception) { Task(null, e) }
    }
}

/** Told the result of a task that succeeded. */
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

/** Told the exception of a task that failed. */
fun interface OnFailureListener { fun onFailure(exception: Exception) }

/** Told when a task is over. */
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
