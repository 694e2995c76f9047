package com.selmelia.weike.android;

import android.content.Intent;

import org.junit.Test;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): launches Main from its launcher intent against the backend
 * stand-in and prints the screen it lands on. Not part of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent next = MainLaunchTest.launch();
        System.out.println("Main -> " + (next == null ? "(no screen)" : next.getComponent().getShortClassName()));
    }
}
