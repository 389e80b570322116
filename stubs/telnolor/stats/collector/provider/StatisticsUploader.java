package telnolor.stats.collector.provider;

import java.io.IOException;

import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;

/**
 * Stand-in for the vendor's statistics service, which is part of the licensing and cannot be
 * reached here: every upload is refused.
 */
public class StatisticsUploader {

	private final ElementSigner signer;

	public StatisticsUploader(ElementSigner signer) {
		this.signer = signer;
	}

	public void upload(StatisticsData data, ResultCallback callback) {
		callback.onFailure(new IOException("The statistics service cannot be reached from this stand-in server"));
	}

	public interface ResultCallback {

		void onFailure(Exception ex);

		void onSuccess(Element result);
	}
}
