/*
 * Open Application subclass with no members of its own, meant to be extended.
 */
package com.wx.utils.base

import android.app.Application

open class BaseApplication : Application() {
}
