/*
 * Logs each OkHttp call at a chosen verbosity and always reports the call's duration and a result
 * code to a CallListener. intercept reads the current LogLevel once; at NONE it only times the
 * downstream chain, otherwise it logs the request line, headers and optionally the body, proceeds,
 * and then logs the response the same way. isPlainText decides whether a buffered body is printed,
 * and hasEncodedBody suppresses bodies with a non-identity Content-Encoding. The level is the only
 * mutable state and may be changed from another thread between calls.
 */
package com.peldaria.gamesdk.rest;

import android.text.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.platform.Platform;

import okio.Buffer;
import okio.BufferedSource;

/**
 * An OkHttp interceptor which logs request and response information and reports
 * the duration and result code of each call to a {@link CallListener}.
 */
public final class HttpLoggingInterceptor implements Interceptor {
    /**
     * Fallback charset for logged bodies whose content type names none.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum LogLevel {
        /** No logs. */
        NONE,
        /** Logs request and response lines. */
        BASIC,
        /** Logs request and response lines and their respective headers. */
        HEADERS,
        /** Logs request and response lines and their respective headers and bodies (if present). */
        BODY
    }

    public interface Logger {
        void log(String message);

        /** A {@link Logger} defaults output appropriate for the current platform. */
        Logger DEFAULT = new Logger() {
            @Override public void log(String message) {
                Platform.get().log(Platform.INFO, message, null);
            }
        };
    }

    private final Logger logger;
    private final CallListener callListener;

    public HttpLoggingInterceptor() {
        this(Logger.DEFAULT, CallListener.NO_OP);
    }

    public HttpLoggingInterceptor(CallListener callListener) {
        this(Logger.DEFAULT, callListener);
    }

    public HttpLoggingInterceptor(Logger logger, CallListener callListener) {
        this.logger = logger;
        this.callListener = callListener;
    }

    /**
     * Volatile so a level set on one thread is seen by calls running on others; it starts at NONE,
     * so only timing is reported until setLevel is called.
     */
    private volatile LogLevel level = LogLevel.NONE;

    /** Change the level at which this interceptor logs. */
    public HttpLoggingInterceptor setLevel(LogLevel level) {
        // Null is rejected so intercept never has to test for it; NONE is the way to switch
        // logging off.
        if (level == null) throw new NullPointerException("level == null. Use LogLevel.NONE instead.");
        this.level = level;
        return this;
    }

    public LogLevel getLevel() {
        return level;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        // Copied into a local so one call uses a single level throughout, even if setLevel runs
        // mid-call.
        LogLevel level = this.level;

        Request request = chain.request();
        // At NONE nothing is logged, but the call is still timed and reported to the listener.
        if (level == LogLevel.NONE) {
            long t1 = System.nanoTime();
            // Starts at 200 and becomes the HTTP status once proceed returns, or 500 when the
            // exception text contains "SocketTimeoutException"; any other exception leaves 200 in
            // place.
            int errorType = 200;

            try {
                Response response = chain.proceed(request);
                errorType = response.code();
                return response;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.toString()) && e.toString().contains("SocketTimeoutException")) {
                    errorType = 500;
                }
                // The exception is rethrown unchanged; the finally block still reports it, so the
                // listener runs once per call whether proceed returns or throws.
                throw e;
            } finally {
                long t2 = System.nanoTime();
                long dt = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
                callListener.onCallFinished(dt, errorType);
            }
        }

        boolean logBody = level == LogLevel.BODY;
        boolean logHeaders = logBody || level == LogLevel.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // chain.connection() is null for an application interceptor, which is how NetworkAgent
        // registers this one, so the request line then shows HTTP/1.1.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;
        if (!logHeaders && hasRequestBody) {
            // contentLength() is -1 when the length is unknown, which is shown as "(-1-byte
            // body)".
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.log(requestStartMessage);

        if (logHeaders) {
            if (hasRequestBody) {
                // Log the body's own content headers explicitly.
                if (requestBody.contentType() != null) {
                    logger.log("Content-Type: " + requestBody.contentType());
                }
                if (requestBody.contentLength() != -1) {
                    logger.log("Content-Length: " + requestBody.contentLength());
                }
            }

            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    logger.log(name + ": " + headers.value(i));
                }
            }

            // Three endings: no body or no body logging, a compressed body that is not printed, or
            // the body copied into a buffer and printed if it looks like text.
            if (!logBody || !hasRequestBody) {
                logger.log("--> END " + request.method());
            } else if (hasEncodedBody(request.headers())) {
                logger.log("--> END " + request.method() + " (encoded body omitted)");
            } else {
                // The body is written into a separate buffer, so reading it for the log leaves the
                // RequestBody available for the real transmission.
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);

                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // A content type such as "text/plain; charset=ISO-8859-1" switches decoding to
                    // that charset; without one UTF-8 is used.
                    charset = contentType.charset(UTF8);
                }

                logger.log("");
                if (isPlainText(buffer)) {
                    logger.log(buffer.readString(charset));
                    logger.log("--> END " + request.method()
                            + " (" + requestBody.contentLength() + "-byte body)");
                } else {
                    logger.log("--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)");
                }
            }
        }

        // The clock starts only after request logging, so the reported time covers the downstream
        // chain and the network.
        long t1 = System.nanoTime();
        int errorType = 200;

        Response response;
        try {
            response = chain.proceed(request);
            errorType = response.code();
        } catch (Exception e) {
            // errorType here is still 200, because it is only replaced after proceed returns.
            logger.log("<-- HTTP httpCode : " + errorType + " FAILED: " + e);
            if (!TextUtils.isEmpty(e.toString()) && e.toString().contains("SocketTimeoutException")) {
                errorType = 500;
            }
            throw e;
        } finally {
            long t2 = System.nanoTime();
            long dt = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
            callListener.onCallFinished(dt, errorType);
        }

        // Measured again after the finally block, so tookMs also includes the time the listener
        // took.
        long t2 = System.nanoTime();
        long tookMs = TimeUnit.NANOSECONDS.toMillis(t2 - t1);

        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        // A 512-byte body gives "512-byte"; a length of -1, as with chunked responses, gives
        // "unknown-length".
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        logger.log("<-- " + response.code() + ' ' + response.message() + ' '
                + response.request().url() + " (" + tookMs + "ms" + (!logHeaders ? ", "
                + bodySize + " body" : "") + ')');

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }

            // hasBody is false for responses that carry no body, such as replies to HEAD, 204 and
            // 304.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                logger.log("<-- END HTTP");
            } else if (hasEncodedBody(response.headers())) {
                logger.log("<-- END HTTP (encoded body omitted)");
            } else {
                BufferedSource source = responseBody.source();
                // Reading the whole body into the source's buffer without consuming it lets the
                // caller still read the full response afterwards.
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer buffer = source.buffer();

                Charset charset = UTF8;
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    try {
                        charset = contentType.charset(UTF8);
                    } catch (UnsupportedCharsetException e) {
                        logger.log("");
                        logger.log("Couldn't decode the response body; charset is likely malformed.");
                        logger.log("<-- END HTTP");

                        // The response is returned unlogged but intact; an unsupported charset
                        // name only cuts logging short.
                        return response;
                    }
                }

                if (!isPlainText(buffer)) {
                    logger.log("");
                    logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                    return response;
                }

                // A declared length of 0 skips printing; an unknown length (-1) still prints
                // whatever was buffered.
                if (contentLength != 0) {
                    logger.log("");
                    // A clone is read so the shared buffer keeps its bytes for the caller.
                    logger.log(buffer.clone().readString(charset));
                }

                logger.log("<-- END HTTP (" + buffer.size() + "-byte body)");
            }
        }

        return response;
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small
     * sample of code points to detect unicode control characters commonly used in binary file
     * signatures.
     */
    static boolean isPlainText(Buffer buffer) throws EOFException {
        try {
            Buffer prefix = new Buffer();
            // At most 64 bytes are copied, so a large body costs a fixed small check; a 10-byte
            // body copies all 10.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            // Checks up to 16 code points: a body starting with byte 0x00 decodes to code point 0,
            // an ISO control that is not whitespace, so it counts as binary.
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                // Newline, carriage return and tab are ISO controls too, but white space in text.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * True for any Content-Encoding other than "identity" (compared ignoring case), e.g. "gzip";
     * an absent header means unencoded.
     */
    private boolean hasEncodedBody(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    public interface CallListener {
        CallListener NO_OP = new CallListener() {
            @Override
            public void onCallFinished(long costTime, int errorType) {

            }
        };

        /**
         * costTime is in milliseconds; errorType is the HTTP status, 500 for a socket timeout, or
         * 200 for other failures.
         */
        void onCallFinished(long costTime, int errorType);
    }
}
