package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's event logger (Firebase Analytics), which no registry here
 * serves: each event is written to logcat under the tag "Analytics".
 */
public class Analytics
{
	public final Context context;

	public Analytics(Context context)
	{
		this.context = context;
	}

	public void logEvent(String name)
	{
		Log.i("Analytics", name);
	}
}
