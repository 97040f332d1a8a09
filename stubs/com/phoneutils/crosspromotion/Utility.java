/*
 * Stand-in for the cross-promotion library's Utility, which no registry serves: the empty base
 * class of RecordingNotifications.
 */
package com.phoneutils.crosspromotion;

public class Utility {
}
