package io.github.priteto.createlanterns.feedback;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends the feedback to its webhook, on daemon threads of its own.
 *
 * <p>A failed send is logged and forgotten, the sent bodies are never written
 * anywhere, and a redirect is never followed.
 */
public final class FeedbackSender {
    /** How long connecting may take. */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(4);
    /** How long a whole send may take. */
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient client;
    private final String userAgent;
    /**
     * Sends are added on the caller's thread and removed on client threads, so this is a
     * concurrent set.
     */
    private final Set<CompletableFuture<Boolean>> pending = ConcurrentHashMap.newKeySet();

    public FeedbackSender(String userAgent) {
        // Daemon threads never keep the game from exiting. The shutdown hook waits at most
        // QUIT_WAIT instead.
        ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Create Lanterns feedback");
            thread.setDaemon(true);
            return thread;
        });
        // An unfollowed 3xx answer is not 2xx, so it completes to false.
        this.client = HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .executor(threads)
                        .build();
        this.userAgent = userAgent;
    }

    /** Sends a JSON body. Completes to whether Discord took it. */
    public CompletableFuture<Boolean> postJson(URI address, String json) {
        HttpRequest request = request(address, "application/json",
                        HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        return send(request);
    }

    /** Sends a body with one file attached, as multipart/form-data. */
    public CompletableFuture<Boolean> postFile(URI address, String json, String fileName, byte[] file) {
        // A random boundary makes it unlikely to appear inside the file or the JSON.
        String boundary = "CreateLanterns" + UUID.randomUUID().toString().replace("-", "");
        byte[] body = multipart(boundary, json, fileName, file);
        HttpRequest request = request(address, "multipart/form-data; boundary=" + boundary,
                        HttpRequest.BodyPublishers.ofByteArray(body));
        return send(request);
    }

    /**
     * Waits up to {@code most} for the pending sends. False when a send failed or
     * something is still pending.
     */
    public boolean awaitPending(Duration most) {
        long until = System.nanoTime() + most.toNanos();
        // This works on a copy, so sends that finish mid-loop do not change the set being walked.
        // Sends started after the copy still make the final isEmpty false.
        for (CompletableFuture<Boolean> sending : Set.copyOf(pending)) {
            long left = until - System.nanoTime();
            if (left <= 0) {
                // When time runs out, the result is whether everything happens to be done.
                return pending.isEmpty();
            }
            try {
                // Any exception here, a timeout included, ends the wait with false.
                sending.get(left, TimeUnit.NANOSECONDS);
                pending.remove(sending);
            } catch (Exception e) {
                return false;
            }
        }
        return pending.isEmpty();
    }

    /** The number of sends still running. */
    public int pendingCount() {
        return pending.size();
    }

    /** Builds the multipart/form-data body with the payload_json and file parts Discord reads. */
    static byte[] multipart(String boundary, String json, String fileName, byte[] file) {
        // This is only a starting size. The stream grows when the UTF-8 JSON is longer than its
        // char count.
        ByteArrayOutputStream out = new ByteArrayOutputStream(file.length + json.length() + 512);
        // A file name goes into a header quoted: a quote or line break in it would end
        // the part early and start headers of its own, so it is replaced, not escaped.
        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");

        write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"payload_json\"\r\n"
                        + "Content-Type: application/json\r\n"
                        + "\r\n");
        write(out, json);
        // payload_json and files[0] are the part names Discord reads. Every file is labelled
        // text/plain.
        write(out, "\r\n--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"files[0]\"; filename=\"" + safeName + "\"\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\n"
                        + "\r\n");
        out.writeBytes(file);
        write(out, "\r\n--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private HttpRequest request(URI address, String type, HttpRequest.BodyPublisher body) {
        return HttpRequest.newBuilder(address)
                        .timeout(REQUEST_TIMEOUT)
                        .header("User-Agent", userAgent)
                        .header("Content-Type", type)
                        .POST(body)
                        .build();
    }

    private CompletableFuture<Boolean> send(HttpRequest request) {
        CompletableFuture<Boolean> sending;
        try {
            // handle turns both transport errors and non-2xx answers into false, so callers see a
            // failure as false, not as an exception.
            sending = client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                            .handle((response, problem) -> {
                                if (problem != null) {
                                    CreateLanterns.LOGGER.info("Couldn't send feedback: {}", problem.toString());
                                    return false;
                                }
                                // Any 2xx counts, so 200 and 204 both mean taken.
                                boolean sent = response.statusCode() / 100 == 2;
                                if (!sent) {
                                    // Only the status code is logged, never the response body.
                                    CreateLanterns.LOGGER.info("Discord didn't take the feedback. It said {}", response.statusCode());
                                }
                                return sent;
                            });
        } catch (RuntimeException e) {
            // sendAsync can throw before any future exists. That case never enters pending.
            CreateLanterns.LOGGER.info("Couldn't send feedback: {}", e.toString());
            return CompletableFuture.completedFuture(false);
        }

        // The send is added before whenComplete, so one that has already finished is removed at
        // once instead of being left behind.
        pending.add(sending);
        sending.whenComplete((sent, problem) -> pending.remove(sending));
        return sending;
    }
}
