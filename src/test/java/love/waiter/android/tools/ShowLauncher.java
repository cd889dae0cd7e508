package love.waiter.android.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs LauncherScreen once under Robolectric; the argument is the PNG's path. */
public final class ShowLauncher {
    private ShowLauncher() {
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("screen.png", args[0]);
        }
        Result result = new JUnitCore().run(Request.aClass(LauncherScreen.class));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: without this, exec:java would wait forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
