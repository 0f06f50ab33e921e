/*
 * Runs the AppStart test class through JUnitCore with a text listener on standard output, then
 * ends the JVM with exit code 0 when every test passed and 1 otherwise.
 */
package com.soldetro.bazziminenewsongs;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

// starts the app (AppStart) under Robolectric, its host here: mvn -q test-compile exec:java
public class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        Result result = core.run(AppStart.class);
        System.out.flush();
        // Robolectric leaves a non-daemon thread running, so the JVM is ended here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
