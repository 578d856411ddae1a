package com.example.myapplication.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric beside the door stand-in, outside the test suite:
 * mvn -q test-compile exec:exec@launch [< session.txt]. Actions come from the file named by the
 * first argument (or -Dlaunch.script), else from standard input.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launch.script", args[0]);
        Result result = new JUnitCore().run(LaunchMainActivity.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
