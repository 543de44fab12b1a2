package analytics;

/**
 * Stand-in for the analytics SDK's tracker configuration (Google Analytics), which no registry
 * here serves: it holds the tracker's XML resource and dispatch period, and sends nothing.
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
