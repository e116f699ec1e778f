/**
 * Declares that types in this package are non-null unless annotated otherwise, per JSpecify.
 */
@NullMarked
package ai.resourcepack.addons.gokarts.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
