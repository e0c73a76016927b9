package net.garvotia;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host: like the system, it creates the content providers of the manifest
 * (androidx.startup's InitializationProvider, which starts WorkManager, Firebase's init provider, ...)
 * before the Application's onCreate. Robolectric leaves them out unless asked.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The environment is typed Object here, hence the reflection. It must be set before
        // super.beforeTest, which sets up the application.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Installs HostLifecycle, so every test ends with the database closed.
        return HostLifecycle.class;
    }

    /**
     * The process ends with the test: the database that MainApplication opened is closed, so the next
     * test's start opens its own (the opened database is a static, which outlives a Robolectric test).
     */
    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            try {
                // A test that already closed the database makes this throw IllegalStateException,
                // which is ignored.
                AbstractDatabaseGateway.close();
            } catch (IllegalStateException closedByTheTest) {
            }
            super.afterTest(method);
        }
    }
}
