package com.solsatra.android.ANMP.GloftDT2A.host;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): runs AppSession under the Robolectric runner through JUnitCore,
 * in a class loader that also holds the androidx test monitor that surefire adds for the tests.
 */
public class RunApp {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Real pixels for screenshots; Robolectric's native graphics exist for x86-64 only.
        if (System.getProperty("robolectric.graphicsMode") == null) {
            String arch = System.getProperty("os.arch");
            System.setProperty("robolectric.graphicsMode", arch.equals("amd64") || arch.equals("x86_64") ? "NATIVE" : "LEGACY");
        }
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        List<URL> urls = new ArrayList<URL>(Arrays.asList(((URLClassLoader) current).getURLs()));
        urls.add(new File("target/androidx-monitor/classes.jar").toURI().toURL());
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> session = loader.loadClass(RunApp.class.getPackage().getName() + ".AppSession");
        Object result = loader.loadClass("org.junit.runner.JUnitCore").getMethod("runClasses", Class[].class)
                .invoke(null, (Object) new Class<?>[] {session});
        boolean ok = (Boolean) result.getClass().getMethod("wasSuccessful").invoke(result);
        if (!ok) {
            System.out.println(result.getClass().getMethod("getFailures").invoke(result));
        }
        System.exit(ok ? 0 : 1);
    }
}
