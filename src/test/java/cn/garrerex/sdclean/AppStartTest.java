/*
 * Starts the app on a host with one installed package, one SD folder holding a 2048-byte file and
 * one empty SD folder. It then prints the main screen's residue, installed-data, package and
 * cleaned texts and checks that one installed-app data item and one residue item were counted.
 */
package cn.garrerex.sdclean;

import static org.junit.Assert.assertEquals;

import cn.garrerex.sdclean.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start; `mvn -q test -Dtest=AppStartTest` prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainScreenShowsWhatTheScansFound() throws Exception {
        // Reset comes before the setup calls so the counts rest only on what this test creates.
        AppHost.reset();
        AppHost.install("com.tencent.mm");
        AppHost.write(new java.io.File(AppHost.sd("tencent"), "cache.dat"), 2048);
        AppHost.sd("QQBrowser");

        MainActivity main = AppHost.start();

        System.out.println("SD Clean main screen: residue files " + AppHost.text(main, R.id.text6)
                + ", installed app data " + AppHost.text(main, R.id.text4)
                + ", APK packages " + AppHost.text(main, R.id.text2)
                + ", cleaned " + AppHost.text(main, R.id.textView2));
        assertEquals("1 items", AppHost.text(main, R.id.text4));
        assertEquals("1 items", AppHost.text(main, R.id.text6));
    }
}
