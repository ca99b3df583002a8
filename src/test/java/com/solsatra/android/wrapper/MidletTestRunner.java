package com.solsatra.android.wrapper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Robolectric runner for code on the J2ME layer. Robolectric never loads a class whose name
 * starts with "javax." into its sandbox, so javax.microedition.* would run against the plain
 * android-all jar outside the sandbox (no shadows; a MIDlet would not be the sandbox's Activity).
 * This runner has the sandbox load the layer's own javax packages like any app class.
 */
public class MidletTestRunner extends RobolectricTestRunner {

    public MidletTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new LayerConfiguration(super.createClassLoaderConfig(method));
    }

    static class LayerConfiguration extends InstrumentationConfiguration {

        LayerConfiguration(InstrumentationConfiguration base) {
            super(field(base, "classNameTranslations"), realClock(field(base, "interceptedMethods")),
                    field(base, "instrumentedPackages"), field(base, "instrumentedClasses"),
                    field(base, "classesToNotAcquire"), field(base, "packagesToNotAcquire"),
                    field(base, "classesToNotInstrument"), field(base, "packagesToNotInstrument"),
                    field(base, "classesToNotInstrumentRegex"));
        }

        /**
         * J2ME code paces its frames by System.currentTimeMillis, the wall clock, in busy waits;
         * Robolectric would answer it from its paused clock, which stands still while code runs.
         */
        private static Set<MethodRef> realClock(Set<MethodRef> intercepted) {
            Set<MethodRef> kept = new HashSet<MethodRef>();
            for (MethodRef ref : intercepted) {
                if (!ref.methodName.equals("currentTimeMillis")) {
                    kept.add(ref);
                }
            }
            return kept;
        }

        @SuppressWarnings("unchecked")
        private static <T> T field(InstrumentationConfiguration base, String name) {
            try {
                Field field = InstrumentationConfiguration.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(base);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.") || name.startsWith("javax.messaging.")
                    || name.startsWith("javax.wireless.") || super.shouldAcquire(name);
        }

        /** Kept apart from the plain configuration, so no sandbox is shared with other runners. */
        @Override
        public boolean equals(Object o) {
            return o instanceof LayerConfiguration && super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + 1;
        }
    }
}
