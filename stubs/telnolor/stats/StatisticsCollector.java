package telnolor.stats;

/**
 * Stand-in for the server's statistics collector: holds the statistics its components report.
 */
public class StatisticsCollector {

	private final StatisticsList stats = new StatisticsList();

	public StatisticsList getAllStats() {
		return stats;
	}
}
