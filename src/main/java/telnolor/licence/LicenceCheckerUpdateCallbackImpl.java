package telnolor.licence;

import telnolor.xml.Element;

/**
 * The callback of a component registered without one: its missing-licence warning is the updater's,
 * and its additional data names the component among the unlicensed ones.
 */
public class LicenceCheckerUpdateCallbackImpl
		extends LicenceCheckerUpdater
		implements LicenceCheckerUpdateCallback {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public Element getComponentAdditionalData() {
		return new Element("component", componentName);
	}
}
