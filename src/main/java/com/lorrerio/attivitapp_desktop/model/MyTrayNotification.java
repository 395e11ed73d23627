/*
 * The program's tray notification, shown when the paired tablet has an update waiting.
 */
package com.lorrerio.attivitapp_desktop.model;

import com.github.plushaze.traynotification.notification.TrayNotification;

public class MyTrayNotification extends TrayNotification {
}
