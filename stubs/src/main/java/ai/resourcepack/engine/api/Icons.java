// Stand-in for RP Engine: icon glyphs (content/<ns>/icons/*.yml); a glyph prints as its "char" when the definition
// gives one (a digit, a mark), else as [ns:path], as the player sees the picture.
package ai.resourcepack.engine.api;

import java.util.Optional;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Icons {
    private final RPEnginePlugin engine;

    public Icons(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Optional<String> character(ContentId id) {
        return engine.definition("icons", id).map(d -> d.string("char").orElse("[" + id + "]"));
    }
}
