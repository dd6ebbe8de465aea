/*
 * Thread that, when started, calls LoadingScreen.loadVoiceSettings with the loading screen given
 * to its constructor.
 */
package unnamed;

final class SettingsLoadThread
    extends Thread {

    private final LoadingScreen owner;

    SettingsLoadThread (final LoadingScreen loadingScreen) {
        owner = loadingScreen;
    }



    public final void run () {

        LoadingScreen.loadVoiceSettings (owner);
    }
}
