/*
 * Decides whether an image tool may start: open builds a token store, a device name and a device
 * authorisation around a Swing prompt, wraps them in an ApiClient, then checks the image licence
 * and records a start event. Every failure comes back as a Result rather than a thrown exception,
 * with licence-inactive errors kept apart and all others reported as UNCONFIRMED. The start record
 * is best effort and cannot turn an allowed launch into a failure. showFailure turns a failed
 * Result into an error dialog on the Swing thread.
 */
package net.dalledor.api;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/** Start-up authorisation, licence check and failure reporting for the image tools. */
public final class ImageToolSession {
    /** The shipped tools and their protocol values. */
    public enum Product {
        /**
         * Arguments follow the constructor order: the value sent to the licence and start calls,
         * the client id for device authorisation and token storage, the tool name and version used
         * for the ApiClient and the jar name, the title used in device names and messages, and the
         * main class printed by main.
         */
        MAKER("maker", "img_maker", "ImgMaker", "025", "こだわり画像加工ツール", "net.landenia.ImgMakerMain"),
        EFFECT("effect", "img_effect_tool", "ImgEffectTool", "038", "一括画像加工ツール", "com.garnobex.ImgEffectTool");

        final String product;
        final String clientId;
        final String tool;
        final String version;
        final String title;
        final String mainClass;

        Product(String product, String clientId, String tool, String version,
                String title, String mainClass) {
            this.product = product;
            this.clientId = clientId;
            this.tool = tool;
            this.version = version;
            this.title = title;
            this.mainClass = mainClass;
        }

        /** Prints each product's jar name and main class. */
        public static void main(String[] arguments) {
            // Prints e.g. "ImgMaker025.jar\tnet.landenia.ImgMakerMain".
            for (Product product : values()) {
                System.out.println(product.tool + product.version + ".jar\t" + product.mainClass);
            }
        }

    }

    /** Fail-closed outcomes for launching or continuing work. */
    public enum Status {
        /**
         * Only ALLOWED permits work; failure maps a LICENCE_INACTIVE error to LICENCE_INACTIVE and
         * every other ApiException to UNCONFIRMED.
         */
        ALLOWED, LICENCE_INACTIVE, UNCONFIRMED
    }

    /** The single decision passed from the authorisation layer to the tool's start-up code. */
    public static final class Result {
        private final Status status;
        /**
         * Null only for the ALLOWED result built at the end of open(Product, ApiClient); failure
         * results always carry the exception.
         */
        private final ApiException error;

        private Result(Status status, ApiException error) {
            this.status = status;
            this.error = error;
        }

        public Status status() {
            return status;
        }

        public ApiException error() {
            return error;
        }

    }


    private static final Logger LOG = Logger.getLogger("net.dalledor.api");

    private ImageToolSession() {
    }

    /** Runs device authorisation and the image licence check. */
    public static Result open(Product product) {
        try {
            // System properties may redirect the API and site; URI.create rejects malformed values
            // and tokenStore rejects differing origins, both with IllegalArgumentException.
            TokenStore store = tokenStore(product,
                    System.getProperty("dalledor.api.base", "https://tool-portal.example"),
                    System.getProperty("dalledor.site.base", "https://tool-portal.example"));
            DeviceAuthorization authorisation = new DeviceAuthorization(
                    product.clientId, deviceName(product), store, new SwingDevicePrompt());
            return open(product, new ApiClient(product.tool, product.version, authorisation));
        } catch (IllegalArgumentException e) {
            return failure(new ApiException(ApiException.Result.INVALID_ARGUMENT));
        } catch (ApiException e) {
            return failure(e);
        }
    }

    /** Stored tokens are used only when the site is the default production origin. */
    static TokenStore tokenStore(Product product, String api, String site) {
        URI apiUri = URI.create(api);
        URI siteUri = URI.create(site);
        if (!origin(apiUri).equals(origin(siteUri))) {
            throw new IllegalArgumentException("API とサイトの接続先は同じオリジンにしてください。");
        }
        // Two identical non-default origins pass the check above but take the TokenStore(null)
        // branch, not the per-client store.
        return origin(siteUri).equals(origin(URI.create("https://tool-portal.example")))
                ? TokenStore.forClient(product.clientId)
                : new TokenStore(null);
    }

    private static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort() == -1 && "https".equals(scheme) ? 443 : uri.getPort();
        return scheme + "://" + host + ":" + port;
    }

    /**
     * Reads the COMPUTERNAME environment variable first, then the local host name (null on any
     * lookup failure), then the os.name property.
     */
    static String deviceName(Product product) {
        return deviceName(product, System.getenv("COMPUTERNAME"), () -> {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return null;
            }
        }, System.getProperty("os.name", "OS"));
    }

    /**
     * Takes the first non-blank candidate, else "OS", trims it and appends " / " plus the title,
     * cutting the name so the whole result is at most 64 code points. Example: a 10-code-point
     * title gives a 13-code-point suffix, leaving room for 51, so a 60-code-point host name keeps
     * its first 51. Counting code points keeps surrogate pairs whole.
     */
    static String deviceName(Product product, String computerName, Supplier<String> hostName, String osName) {
        String name = computerName;
        if (blank(name)) {
            name = hostName.get();
        }
        if (blank(name)) {
            name = osName;
        }
        if (blank(name)) {
            name = "OS";
        }
        name = name.trim();
        String suffix = " / " + product.title;
        int room = 64 - suffix.codePointCount(0, suffix.length());
        if (name.codePointCount(0, name.length()) > room) {
            name = name.substring(0, name.offsetByCodePoints(0, room));
        }
        return name + suffix;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A failed licence check ends the launch; the start record runs only after a passed check, and
     * its failures, including recorded=false, are only logged.
     */
    static Result open(Product product, ApiClient client) {
        try {
            client.checkImageLicense(product.product);
        } catch (ApiException e) {
            return failure(licenceFailure(product, e));
        }
        try {
            if (!client.recordStart(product.product)) {
                LOG.warning("bapi telemetry_start recorded=false");
            }
        } catch (ApiException e) {
            LOG.warning("bapi telemetry_start result=" + e.result() + " requestId=" + e.requestId());
        }
        return new Result(Status.ALLOWED, null);
    }

    /** Adds the product title while preserving the API's request id. */
    static ApiException licenceFailure(Product product, ApiException e) {
        // Only LICENCE_INACTIVE gets the product-specific message; other errors pass through with
        // their own message.
        if (e.result() != ApiException.Result.LICENCE_INACTIVE) {
            return e;
        }
        return new ApiException(e.result(), e.requestId(), product.title + "のご契約が有効ではありません。"
                + "マイページでご契約内容をご確認ください。"
                + "別のアカウントで承認した時は、マイページの「接続中の端末」でこのパソコンを解除し、"
                + "ご契約時のメールアドレスのアカウントで承認し直してください。");
    }

    /**
     * Each failure is logged with status, result and request id before it is wrapped.
     */
    private static Result failure(ApiException e) {
        Status status = e.result() == ApiException.Result.LICENCE_INACTIVE
                ? Status.LICENCE_INACTIVE : Status.UNCONFIRMED;
        LOG.warning("bapi startup status=" + status + " result=" + e.result()
                + " requestId=" + e.requestId());
        return new Result(status, e);
    }

    /** Shows the failure message on the Swing thread. */
    public static void showFailure(Result result) {
        // ALLOWED results and displayless environments show nothing; off the Swing thread, onEdt
        // blocks until the dialog is dismissed.
        if (result.error() == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingDevicePrompt.onEdt(() -> JOptionPane.showMessageDialog(null,
                result.error().getMessage(), "BUYER ASSIST", JOptionPane.ERROR_MESSAGE));
    }
}
