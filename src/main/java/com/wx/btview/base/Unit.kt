/*
 * Unit choices that getUnitString compares against to pick the mile or kilometre label.
 */
package com.wx.btview.base

enum class Unit {
    MILE, KM
}
