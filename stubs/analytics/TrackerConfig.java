package analytics;

/**
 * Stand-in for the analytics SDK's tracker configuration (Google Analytics): it holds the tracker's
 * XML resource and dispatch period, and sends nothing. The served play-services-analytics makes a
 * tracker only through GoogleAnalytics.newTracker, a call the app does not make.
 */
public class TrackerConfig
{
	public final int configResId;
	public final int dispatchPeriod;

	public TrackerConfig(int configResId, int dispatchPeriod)
	{
		this.configResId = configResId;
		this.dispatchPeriod = dispatchPeriod;
	}
}
