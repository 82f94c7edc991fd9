package org.restlet.engine.netty;

/**
 * Upgrades a connection through the given upgrade context.
 */
@FunctionalInterface
public interface NettyConnectionUpgrade {

    /** Context attribute holding the connection upgrade. */
    String ATTRIBUTE = "org.restlet.engine.netty.connectionUpgrade";

    /**
     * Applies the upgrade.
     *
     * @param context
     *            The upgrade context.
     */
    void upgrade(NettyUpgradeContext context) throws Exception;
}
