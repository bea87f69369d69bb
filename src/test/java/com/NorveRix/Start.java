/*
 * Runs its one Robolectric test through JUnitCore, so the app can be started from a plain main
 * method. The test launches AppActivity as Android would and prints the URL that the web view
 * loaded, every path under the service folder and the text of info.xml. Any failure trace is
 * printed before exit.
 */
package com.NorveRix;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: launches AppActivity under Robolectric as Android does, then prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the test passed, so a calling script can tell success from
        // failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("Web view shows: " + shadowOf(app.viewController.mainSvc.WebUI).getLastLoadedUrl());
        File dir = new File(app.viewController.mainSvc.Path);
        System.out.println("Files under " + dir + ":");
        // skip(1) drops the folder itself, which Files.walk yields first, and each path is printed
        // relative to the folder.
        Files.walk(dir.toPath()).skip(1).forEach(p -> System.out.println("  " + dir.toPath().relativize(p)));
        System.out.println("info.xml:\n" + new String(Files.readAllBytes(new File(dir, "info.xml").toPath())));
    }
}
