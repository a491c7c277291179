/*
 * Abstract base with no members; NotificationHelper extends it.
 */
package app.notification;

public abstract class NotificationBase {
}
