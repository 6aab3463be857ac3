/*
 * Keeps the running Application in a static field set in onCreate, plus a weak reference to the
 * current MainActivity that other code can fetch without keeping it alive.
 */
package com.ralroza.downloadlink

import android.app.Application
import java.lang.ref.WeakReference

class App : Application() {
    companion object {
        private lateinit var instance: App

        fun getInstance(): App {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    private var mMainActivity: WeakReference<MainActivity>? = null
    fun setActivity(activity: MainActivity) {
        mMainActivity = WeakReference(activity)
    }

    fun getActivity(): MainActivity? = mMainActivity?.get()
}
