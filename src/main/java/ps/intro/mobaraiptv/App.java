/*
 * Builds the shared ContentRepository once per process, before any activity or receiver starts, so
 * every getInstance() call finds it ready.
 */
package ps.intro.mobaraiptv;

import android.app.Application;

import ps.intro.mobaraiptv.data.ContentRepository;

/**
 * hands the app's Context to ContentRepository, so getInstance() works on every screen.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContentRepository.init(this);
    }
}
