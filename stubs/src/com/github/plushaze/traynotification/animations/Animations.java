/*
 * Stand-in for the tray notification library (not on Maven Central): how a notification appears.
 */
package com.github.plushaze.traynotification.animations;

public enum Animations { POPUP }
