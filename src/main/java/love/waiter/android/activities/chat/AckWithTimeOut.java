package love.waiter.android.activities.chat;

import java.util.Timer;
import java.util.TimerTask;

import io.socket.client.Ack;

/**
 * A socket.io ack that also answers itself: without an ack from the server within the timeout,
 * call("No Ack") runs once. A real ack calls call(...) with the server's arguments; both may come
 * off the main thread. cancelTimer() stops the timeout.
 */
public class AckWithTimeOut implements Ack {

    private final Timer timer = new Timer();

    public AckWithTimeOut(long timeoutMillis) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                call("No Ack");
            }
        }, timeoutMillis);
    }

    @Override
    public void call(Object... args) {
    }

    public void cancelTimer() {
        timer.cancel();
    }
}
