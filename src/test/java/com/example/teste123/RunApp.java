package com.example.teste123;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches MainActivity as Android does, from the launcher intent, on Robolectric (the
 * host here), with the app's log on the console. Run by `mvn test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Harness.launch();
        Harness.idle(5000);
    }
}
