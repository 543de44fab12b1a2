package common;

import android.content.Context;

/**
 * Stand-in for the holder of the analytics SDK's trackers (Google Analytics), a type that the
 * served play-services-analytics does not have: it only keeps the one instance that
 * ApplicationService creates.
 */
public class AnalyticsTrackers
{
	public static AnalyticsTrackers instance;

	public final Context context;
	public final int target;

	public AnalyticsTrackers(Context context, int target)
	{
		this.context = context;
		this.target = target;
	}
}
