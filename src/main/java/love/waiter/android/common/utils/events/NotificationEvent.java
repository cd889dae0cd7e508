package love.waiter.android.common.utils.events;

/** Posted on the EventBus when a notification arrives, so open screens reload. */
public class NotificationEvent {
}
