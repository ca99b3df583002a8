package com.solsatra.android.wrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.SandboxClassLoader;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.util.inject.Injector;

/**
 * Robolectric leaves every "javax." class to the JVM's class loader, where the J2ME layer would
 * run against the plain android-all jar instead of Robolectric's Android. Under this runner the
 * sandbox loads the J2ME packages (javax.microedition, javax.messaging, javax.wireless) itself,
 * as it loads the app's classes.
 */
public class J2meTestRunner extends RobolectricTestRunner {

    private static final Injector INJECTOR = defaultInjector()
            .bind(SandboxManager.SandboxBuilder.class, J2meSandboxBuilder.class).build();

    public J2meTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
    }

    /** Builds Robolectric's sandbox around a J2meClassLoader. */
    public static class J2meSandboxBuilder implements SandboxManager.SandboxBuilder {
        private final ClassInstrumentor classInstrumentor;
        private final AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec;
        private final ShadowProviders shadowProviders;

        @Inject
        public J2meSandboxBuilder(ClassInstrumentor classInstrumentor,
                AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec, ShadowProviders shadowProviders) {
            this.classInstrumentor = classInstrumentor;
            this.testEnvironmentSpec = testEnvironmentSpec;
            this.shadowProviders = shadowProviders;
        }

        @Override
        public AndroidSandbox build(InstrumentationConfiguration config, Sdk runtimeSdk, Sdk compileSdk,
                ResourcesMode.Mode resourcesMode, SQLiteMode.Mode sqliteMode) {
            return new AndroidSandbox(runtimeSdk, compileSdk, resourcesMode, testEnvironmentSpec,
                    new J2meClassLoader(config, runtimeSdk, classInstrumentor), shadowProviders, sqliteMode);
        }
    }

    public static class J2meClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
        private static final Method LOAD_IN_SANDBOX;

        static {
            try {
                LOAD_IN_SANDBOX = SandboxClassLoader.class.getDeclaredMethod("maybeInstrumentClass", String.class);
                LOAD_IN_SANDBOX.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        public J2meClassLoader(InstrumentationConfiguration config, Sdk runtimeSdk,
                ClassInstrumentor classInstrumentor) {
            super(config, runtimeSdk, classInstrumentor);
        }

        @Override
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!(name.startsWith("javax.microedition.") || name.startsWith("javax.messaging.")
                    || name.startsWith("javax.wireless.")) || name.startsWith("javax.microedition.khronos.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try {
                    return (Class<?>) LOAD_IN_SANDBOX.invoke(this, name);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof ClassNotFoundException) {
                        throw (ClassNotFoundException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
