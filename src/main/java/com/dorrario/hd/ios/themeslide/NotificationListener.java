package com.dorrario.hd.ios.themeslide;

import android.service.notification.NotificationListenerService;

/** Declared so that the user can grant this package notification access in settings. */
public class NotificationListener extends NotificationListenerService {
}
