package common;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's tracker holder (Google Analytics), which no registry here
 * serves: it only keeps the one instance that ApplicationService creates.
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
