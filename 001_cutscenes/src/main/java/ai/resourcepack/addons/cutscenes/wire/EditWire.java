package ai.resourcepack.addons.cutscenes.wire;

import com.google.gson.JsonObject;

import java.util.List;

/** The wire between this server and the web editor. Field names are the
 *  wire keys (Gson maps them as declared). */
public final class EditWire {
    /**
     * Holds only the wire types and is never instantiated.
     */
    private EditWire() {}

    public static final class Open {
        public String client, kind, label, minecraftVersion;
        public Cutscene cutscene;
    }

    public static final class Cutscene {
        public String id;
        public JsonObject scene;
        public String snapshot, catalogue;
        public List<CutscenePack> packs;
        public String opener;
    }

    public static final class CutscenePack {
        public String sha1;
        public double size;
        public String bundle;
    }

    public static final class Opened {
        public String id, url, pullToken, expiresAt;
        /**
         * A primitive reads as 0 when the key is absent.
         */
        public int revision;
    }

    public static final class Status {
        public String id, kind, label;
        public int revision;
        public String expiresAt;
        /** Whether the editor was opened, and the play revision it reports. */
        public Boolean opened;
        /**
         * Both are boxed, so a reply that leaves them out reads as null, not false or 0.
         */
        public Integer playRevision;
    }

    /** The editor's response to a pull. */
    public static final class Pull {
        public String id, kind;
        public int revision;
        public List<File> files;
        public JsonObject cutscene;
    }

    public static final class File {
        public String path, encoding, content;
    }

    public static final class Failure {
        public String error;
    }
}
