package telnolor.licence;

import java.util.Map;
import java.util.Optional;

import telnolor.xml.Element;

/**
 * Callback for Licence Checkers.
 */
public interface LicenceCheckerUpdateCallback {

    /**
     * The default ID is the class name, so two instances of one class share a key in the checker;
     * getCanonicalName is null for anonymous and local classes.
     */
    default String getID() {
        return this.getClass().getCanonicalName();
    }

    /**
     * Returns XML {@link Element} which can be used to provide some additional details during the application
     * registration to the licencing server.
     * @return properly formatted {@link Element} or {@code null}
     */
    Element getComponentAdditionalData();

    /**
     * Returns a map with verifiable metrics
     * that the current component is able to provide during license registration
     * @return map of verifiable metric
     */
    default Optional<Map<String, String>> getServerVerifiableMetrics() {
        return Optional.empty();
    }

    /**
     * Returns a message which should be shown to user if licence is not found for the current product
     * @return text for displaying
     */
    String getMissingLicenseWarning();

    /**
     * Optional additional validation of licence. {@link Licence} object contains all data available in licence and
     * implementation might add some additional checks on the data.
     * @param lic validated licence object
     * @return true if other validation checks where successful, false otherwise.
     */
    default boolean additionalValidation(Licence lic) {
        return true;
    }
}
