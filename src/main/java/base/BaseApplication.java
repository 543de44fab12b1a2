package base;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Base of the app's Application. WorkManager takes its configuration from here (on demand), so
 * it works without its start-up content provider.
 */
public class BaseApplication extends Application implements Configuration.Provider
{
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().build();
	}
}
