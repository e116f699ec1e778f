package ai.resourcepack.addons.portals.api;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/**
 * The public face of one end of a portal.
 */
public interface PortalEnd {

    /** The centre of the hole, with its world. */
    Location middle();

    /** Which way the portal faces. */
    BlockFace facing();

    /** The square hole's edge, in blocks. */
    double hole();
}
