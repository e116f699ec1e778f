package ai.resourcepack.addons.portals.api;

import java.util.UUID;

/**
 * One portal — a linked pair of ends, as handed out by
 * {@link PortalsApi#open}, {@link PortalsApi#pairs()} or
 * {@link PortalsApi#pairNear}.
 */
public interface PortalPair {

    /** The pair's id. */
    UUID id();

    /** The owner, or the null UUID when unowned. */
    UUID owner();

    /** The near end. */
    PortalEnd here();

    /** The far end. */
    PortalEnd there();

    /** The hole's edge, in blocks. */
    double size();

    /** Whether the portal is open right now. */
    boolean isOpen();

    /** Whether the portal still exists at all. */
    boolean isValid();

    /** Open a shut portal. */
    void open();

    /** Shut an open portal. */
    void shut();

    /** Open when shut, shut when open. */
    void toggle();

    /** Remove the portal for good. */
    void remove();

    /** Whether the portal takes players through. */
    boolean travel();

    /** Set whether the portal takes players through. */
    void travel(boolean travel);

    /** Whether opening and closing make their sound. */
    boolean sounds();

    /** Set whether opening and closing make their sound. */
    void sounds(boolean sounds);
}
