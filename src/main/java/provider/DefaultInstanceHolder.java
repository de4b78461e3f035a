package provider;

import agconnect.InstanceHolder;

/**
 * The holder InstanceHolder keeps for itself; it adds nothing to its base.
 */
public final class DefaultInstanceHolder extends InstanceHolder {
}
