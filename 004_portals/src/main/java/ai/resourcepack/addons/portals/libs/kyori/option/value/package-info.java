/**
 * Makes types in this package non-null by default, as JSpecify defines.
 */
@NullMarked
package ai.resourcepack.addons.portals.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
