// Stand-in for RP Engine: what a dialog definition says (its name and named console-command lists).
package ai.resourcepack.engine.api;

import java.util.Map;

public record DialogInfo(String name, Map<String, String> consoleCommands) {
}
