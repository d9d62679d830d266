/*
 * Coroutine helpers that tie Job lifetimes to Android fragments and views. Flows launched on a
 * View run on the main dispatcher under a SupervisorJob, and their children are cancelled when the
 * view detaches from its window. Fragment launches use the fragment's lifecycleScope or its view
 * lifecycle scope.
 */
package com.pelvalia.facecakemanager.extensions

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlin.coroutines.CoroutineContext

fun Fragment.launchWhenResumed(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launchWhenResumed(block)

fun <T> Flow<T>.launchIn(view: View): Job = launchIn(view.scope())
fun <T> Flow<T>.launchIn(fragment: Fragment): Job = fragment.viewLifecycleOwner.lifecycleScope.launchWhenCreated { collect() }

/**
 * Each call creates a fresh scope. Its listener cancels the children on the first detach and then
 * removes itself, so jobs started in that scope afterwards are not cancelled by later detaches.
 */
fun View.scope(): CoroutineScope = object : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    init {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // No-op
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                coroutineContext.cancelChildren()
                removeOnAttachStateChangeListener(this)
            }
        })
    }
}

inline fun <T> Flow<T>.handleErrors(crossinline block: suspend (Throwable) -> Unit): Flow<T> = catch { block(it) }
