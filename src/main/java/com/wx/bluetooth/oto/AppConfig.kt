/*
 * Holds one mutable, app-wide sensitivity setting that defaults to 50.
 */
package com.wx.bluetooth.oto

object AppConfig {
    /**
     * 灵敏度
     */
    var sensitivity = 50
}
