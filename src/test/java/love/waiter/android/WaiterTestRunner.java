package love.waiter.android;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric, with the server replacement started before any application is created. */
public class WaiterTestRunner extends RobolectricTestRunner {

    public WaiterTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AppHost.start();
    }
}
