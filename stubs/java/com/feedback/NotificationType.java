// Stand-in for the feedback SDK's notification kinds.
package com.feedback;

public enum NotificationType {
	AlertDialog, NotificationBar
}
