/*
 * Declares an empty payload type with no fields or methods.
 */
package com.wx.utils;

public class BluePayload {
}
