/*
 * Picks the directory for stored tokens: a preferred path taken from LOCALAPPDATA on Windows or
 * XDG_STATE_HOME on non-Mac systems, and a fixed path under the user home. Each candidate must
 * pass safe, which rejects paths that look like cloud-sync folders; the first that passes is
 * returned normalised, and null means neither did.
 */
package net.dalledor.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

/** OS-specific token directories and synced-folder rejection. */
final class TokenLocation {
    private TokenLocation() {}

    static Path directory(String os, String home, Map<String, String> environment) {
        String name = os.toLowerCase(Locale.ROOT);
        Path userHome = Paths.get(home).toAbsolutePath();
        Path fallback;
        Path preferred;
        if (name.startsWith("windows")) {
            fallback = userHome.resolve("AppData/Local/DalleDor");
            preferred = fromEnvironment(environment.get("LOCALAPPDATA"), "DalleDor", fallback);
        } else if (name.contains("mac")) {
            fallback = userHome.resolve("Library/Application Support/DalleDor");
            preferred = fallback;
        } else {
            fallback = userHome.resolve(".local/state/dalledor");
            preferred = fromEnvironment(environment.get("XDG_STATE_HOME"), "dalledor", fallback);
        }
        if (safe(preferred)) {
            return preferred.normalize();
        }
        return safe(fallback) ? fallback.normalize() : null;
    }

    private static Path fromEnvironment(String value, String child, Path fallback) {
        try {
            // A missing, blank, relative or unparsable variable falls back to the home-based path.
            if (value == null || Json.blank(value) || !Paths.get(value).isAbsolute()) {
                return fallback;
            }
            return Paths.get(value).resolve(child);
        } catch (InvalidPathException ignored) {
            return fallback;
        }
    }

    /** Rejects synced cloud folders, checking both the given path and the real path of its nearest existing ancestor. */
    static boolean safe(Path target) {
        if (target == null || synced(target.toString())) {
            return false;
        }
        try {
            Path existing = target.toAbsolutePath().normalize();
            // Walks up to the closest existing ancestor so a directory not yet created can still
            // be checked; toRealPath then resolves links, catching one that points into a synced
            // folder.
            while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
                existing = existing.getParent();
            }
            return existing != null && !synced(existing.toRealPath().toString());
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    private static boolean synced(String path) {
        // Case-insensitive substring match on the forward-slash form, so any path segment
        // containing one of these names is rejected.
        String value = path.toLowerCase(Locale.ROOT).replace("\\", "/");
        return value.contains("onedrive") || value.contains("dropbox")
                || value.contains("googledrive") || value.contains("google drive")
                || value.contains("icloud") || value.contains("mobile documents")
                || value.contains("clouddocs") || value.contains("cloudstorage");
    }
}
