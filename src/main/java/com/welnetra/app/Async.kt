/*
 * Runs work on one shared cached thread pool and posts results to the main looper. io discards
 * both result and exceptions; ioThen hands done either the value or the caught Exception, always
 * on the main thread. ui only posts.
 */
package com.welnetra.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * 最小异步工具：用线程池跑后台活，回主线程回调刷 UI。
 */
object Async {
    private val exec = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** 后台跑一段没结果的事，吞掉异常。 */
    fun io(block: () -> Unit) {
        exec.execute { try { block() } catch (_: Exception) {} }
    }

    /** 后台执行 block，完成后回主线程 done(result, error)。 */
    fun <T> ioThen(block: () -> T, done: (T?, Exception?) -> Unit) {
        exec.execute {
            try {
                val r = block()
                main.post { done(r, null) }
            } catch (e: Exception) {
                main.post { done(null, e) }
            }
        }
    }

    /** 回主线程跑一段。 */
    fun ui(block: () -> Unit) { main.post { block() } }
}
