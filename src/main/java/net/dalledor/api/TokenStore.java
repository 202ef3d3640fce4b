/*
 * Holds one refresh token, either in a file or, when the path is null, in a field for as long as
 * the object lives. All three accessors are synchronized on the instance, and any IOException
 * becomes an ApiException with INTERNAL_ERROR. forClient names the file after the client id inside
 * the TokenLocation directory, and falls back to memory when that directory is null.
 */
package net.dalledor.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * refreshToken の保存先。ファイルがない時は、プロセスが終わるまでメモリだけに保持する。
 */
public final class TokenStore {
    private final Path file;
    private String memory;

    /** file が null の時はメモリだけに保持する。 */
    public TokenStore(Path file) {
        this.file = file;
    }

    /** TokenLocation のディレクトリ内に、クライアントIDの名前のファイルで保存する。 */
    static TokenStore forClient(String clientId) {
        Path directory = TokenLocation.directory(System.getProperty("os.name", ""),
                System.getProperty("user.home", ""), System.getenv());
        // The client id is used unchanged as the file name, so "img_maker" ends up as
        // ".../dalledor/img_maker" in StartupFlowTest.
        return new TokenStore(directory == null ? null : directory.resolve(clientId));
    }

    /** 保存済みの refreshToken。なければ null。 */
    public synchronized String load() {
        if (file == null) {
            return memory;
        }
        try {
            // A missing file reads as null, just as memory mode does with nothing saved. The
            // file's whole content is returned without trimming.
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new ApiException(ApiException.Result.INTERNAL_ERROR);
        }
    }

    public synchronized void save(String refreshToken) {
        if (file == null) {
            memory = refreshToken;
            return;
        }
        try {
            // createDirectories makes the parent folders on the first save. writeString then
            // replaces any earlier token.
            Files.createDirectories(file.getParent());
            Files.writeString(file, refreshToken, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ApiException(ApiException.Result.INTERNAL_ERROR);
        }
    }

    public synchronized void clear() {
        memory = null;
        if (file == null) {
            return;
        }
        try {
            // Deleting with deleteIfExists means clearing when no token is saved is not an error.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new ApiException(ApiException.Result.INTERNAL_ERROR);
        }
    }
}
