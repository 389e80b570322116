package telnolor.stats.collector;

/**
 * Stand-in for the server's signer of uploaded statistics.
 */
public interface ElementSigner {
}
