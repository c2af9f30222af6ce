// Host stand-in: Robolectric runs this in place of PapertubeApplication (its name with "Test" in
// front) for the start and every test, so the local replacements of the servers the app talks to
// are up before the app's code runs.
package kr.dravevel.papertube;

public class TestPapertubeApplication extends PapertubeApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
