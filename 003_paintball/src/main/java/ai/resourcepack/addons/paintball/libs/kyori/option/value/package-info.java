/**
 * Makes type usages in this package non-null unless marked nullable, following JSpecify.
 */
@NullMarked
package ai.resourcepack.addons.paintball.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
