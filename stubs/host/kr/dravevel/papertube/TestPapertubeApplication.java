// Host stand-in: Robolectric runs this in place of PapertubeApplication (its name with "Test" in
// front) for the start and every test, so the local replacements of the servers the app talks to
// are up before the app's code runs.
package kr.dravevel.papertube;

import org.robolectric.shadows.ShadowMediaPlayer;

import kr.dravevel.papertube.host.YoutubeUploadServer;

public class TestPapertubeApplication extends PapertubeApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FirmwareServer.start();
        // The device plays the app's sound files (R.raw, assets): every source MediaPlayer opens is a 1 s sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        YoutubeUploadServer.start();
    }
}
