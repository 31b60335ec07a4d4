package de.dn.synapse.llmgateway;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Versions- und Update-Steuerung der Gateway-Container.
 *
 * <p>Updates folgen dem Blau/Grün-Prinzip: der neue Container läuft erst gesund, dann wird der
 * Weiterbetrieb umgeschaltet, und die alte Fassung beendet im Hintergrund noch ihre laufenden
 * Anfragen und verschwindet danach.</p>
 */
final class Deployer {

    /** Kennzeichnet unsere Container. */
    static final String LABEL = "synapse.llm-gateway";
    /** Label mit der Fassung im Image. */
    static final String VERSION_LABEL = "org.opencontainers.image.version";

    /** Port des Gateways im Container. */
    static final int CONTAINER_PORT = 8080;

    private final GatewaySettings settings;
    private final Forwarder.Switch target;
    private final Consumer<String> log;
    /** Ein Update zur Zeit – zwei parallele Blau/Grün-Wechsel darf es nicht geben. */
    private final Object lock = new Object();
    /** Die zuletzt abgelöste Fassung, die im Hintergrund ihre Anfragen beendet. */
    private Thread retiring;

    Deployer(GatewaySettings settings, Forwarder.Switch target, Consumer<String> log) {
        this.settings = settings;
        this.target = target;
        this.log = log;
    }

    /** Ein gefundener Container des Gateways. */
    record Instance(String id, String name, String color, boolean running, String imageId,
                     String version, URI uri, long created) {
    }

    /** Alle Container des Gateways, nach Erstellzeit sortiert. */
    List<Instance> instances() throws IOException {
        DockerClient docker = settings.docker();
        List<Instance> result = new ArrayList<>();
        // Only containers carrying the label with value "1" are found, which is exactly what
        // launch sets, so foreign containers on the same Docker host are never touched.
        for (Map<String, Object> listed : docker.containers(LABEL + "=1")) {
            // A container for which inspect yields null is left out rather than failing the whole
            // listing.
            Map<String, Object> details = docker.inspect(String.valueOf(listed.get("Id")));
            if (details != null) {
                result.add(instance(details));
            }
        }
        // Ascending by creation time, so the last element is the newest; an unparseable time
        // counts as 0 and sorts first.
        result.sort(Comparator.comparingLong(Instance::created));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Instance instance(Map<String, Object> details) {
        Map<String, Object> config = (Map<String, Object>) details.getOrDefault("Config", Map.of());
        Map<String, Object> labels = config.get("Labels") instanceof Map<?, ?> l
                ? (Map<String, Object>) l : Map.of();
        Map<String, Object> state = (Map<String, Object>) details.getOrDefault("State", Map.of());

        URI uri = null;
        // The URI stays null unless port 8080/tcp has a host binding with a HostPort; callers must
        // check for null.
        if (details.get("NetworkSettings") instanceof Map<?, ?> network
                && network.get("Ports") instanceof Map<?, ?> ports) {
            Object bound = ports.get(CONTAINER_PORT + "/tcp");
            if (bound instanceof List<?> list && !list.isEmpty()
                    && list.get(0) instanceof Map<?, ?> host && host.get("HostPort") != null) {
                uri = URI.create("http://" + settings.reachHost() + ":" + host.get("HostPort"));
            }
        }
        // The Docker API reports names with a leading slash, e.g. "/synapse-llm-gateway-blue"
        // becomes "synapse-llm-gateway-blue".
        String name = String.valueOf(details.get("Name")).replaceFirst("^/", "");
        String created = String.valueOf(details.getOrDefault("Created", ""));
        return new Instance(
                String.valueOf(details.get("Id")),
                name,
                String.valueOf(labels.getOrDefault(LABEL + ".color", "")),
                Boolean.TRUE.equals(state.get("Running")),
                String.valueOf(details.get("Image")),
                String.valueOf(labels.getOrDefault(LABEL + ".version", "")),
                uri,
                createdMillis(created));
    }

    /**
     * Any parse failure, including the "" default for a missing field, yields 0 instead of an
     * exception.
     */
    private static long createdMillis(String created) {
        try {
            return Instant.parse(created).toEpochMilli();
        } catch (RuntimeException unparseable) {
            return 0;
        }
    }

    /**
     * Der Container, der den Weiterbetrieb trägt – der, auf den der Forwarder gerade zeigt, sonst
     * der neueste laufende (Container aus einem vorigen Lauf).
     */
    Instance active() throws IOException {
        URI pointed = target.target();
        Instance running = null;
        // The container the forwarder points at wins even if it is not running; otherwise the last
        // running one in creation order, i.e. the newest, is returned.
        for (Instance instance : instances()) {
            if (pointed != null && pointed.equals(instance.uri())) {
                return instance;
            }
            if (instance.running()) {
                running = instance;
            }
        }
        return running;
    }

    /** Ein Client für den Container, auf den der Forwarder gerade zeigt. */
    GatewayClient client() throws IOException {
        URI pointed = target.target();
        if (pointed == null) {
            throw new IOException("Das LLM-Gateway läuft nicht (llm-gateway start).");
        }
        return new GatewayClient(pointed, settings.adminToken());
    }

    /**
     * Nimmt beim Start einen noch laufenden Container in Betrieb. Fehlen Docker oder Gateway,
     * bleibt der Weiterbetrieb ungesetzt – {@code llm-gateway start} holt es nach.
     */
    void attach() {
        try {
            Instance active = active();
            // The forwarder is only set for a running container with a published port; otherwise
            // it stays null.
            if (active != null && active.running() && active.uri() != null) {
                target.target(active.uri());
                log.accept("verbunden mit " + active.name() + " (" + active.version() + ")");
            }
        } catch (IOException e) {
            log.accept("Docker nicht erreichbar: " + e.getMessage());
        }
    }

    /**
     * Holt die eingestellte Fassung (oder baut das mitgelieferte Paket), ohne an den laufenden
     * Containern etwas zu verändern. Liefert die erkannte Fassung.
     */
    String available(Consumer<String> progress) throws IOException {
        return versionOf(pull(progress));
    }

    @SuppressWarnings("unchecked")
    private static String versionOf(Map<String, Object> image) {
        Map<String, Object> config = (Map<String, Object>) image.getOrDefault("Config", Map.of());
        Object version = config.get("Labels") instanceof Map<?, ?> labels
                ? labels.get(VERSION_LABEL) : null;
        // Without the version label, a short image id is used. For example,
        // "sha256:abcdef0123456789…" gives "id-abcdef012345".
        if (version != null) {
            return String.valueOf(version);
        }
        String id = String.valueOf(image.get("Id")).replaceFirst("^sha256:", "");
        return "id-" + id.substring(0, Math.min(12, id.length()));
    }

    /**
     * Holt die Fassung: {@code image}/{@code tag} laden – ohne eingestelltes Image wird das
     * mitgelieferte Paket gebaut. Misslingt das Holen, greift ein vorhandenes lokales Image.
     */
    private Map<String, Object> pull(Consumer<String> progress) throws IOException {
        DockerClient docker = settings.docker();
        // An empty image setting means the bundled package is built instead of pulled.
        if (settings.get("image").isEmpty()) {
            GatewayBundle bundle = GatewayBundle.find().orElseThrow(() -> new IOException(
                    "Kein Image eingestellt und das Modulpaket bringt kein Gateway mit "
                            + "(llm-gateway set image <registry/pfad/llm-gateway>)."));
            String tag = bundle.ensureImage(docker, progress);
            Map<String, Object> built = docker.image(tag);
            if (built == null) {
                throw new IOException("Image " + tag + " ist nach dem Bauen nicht da.");
            }
            return built;
        }
        String reference = settings.imageReference();

        // If the pull fails, an existing local image of the same reference is used. Only when none
        // exists is the original pull error rethrown.
        try {
            docker.pull(settings.get("image"), settings.get("tag"),
                    settings.registryAuth(), progress);
        } catch (IOException pullError) {
            Map<String, Object> local = docker.image(reference);
            if (local == null) {
                throw pullError;
            }
            progress.accept("Holen nicht möglich (" + pullError.getMessage()
                    + ") – nehme das vorhandene Image.");
        }
        // The image is always read back after pulling, because its Id and labels come from this
        // lookup.
        Map<String, Object> image = docker.image(reference);
        if (image == null) {
            throw new IOException("Image " + reference + " ist nach dem Holen nicht da.");
        }
        return image;
    }

    /**
     * Update auf die neueste Fassung – Blau/Grün: ohne {@code force} nur bei neuer Fassung,
     * Wechsel nach dem Bereitschaftssignal, Altaufräumen im Hintergrund.
     *
     * @return die Rückmeldung, was geschehen ist
     */
    String update(boolean force, Consumer<String> progress) throws IOException {
        // Pull, launch and switch all run under the lock, so a start, stop or second update cannot
        // interleave.
        synchronized (lock) {
            Map<String, Object> image = pull(progress);
            String version = versionOf(image);
            Instance active = active();

            // The same version is not relaunched without force; at most, a forwarder left unset is
            // pointed back at it.
            if (!force && active != null && active.running() && active.version().equals(version)) {
                if (target.target() == null && active.uri() != null) {
                    target.target(active.uri());
                }
                return "Fassung " + version + " läuft bereits (" + active.name() + ").";
            }

            // Order matters: launch only returns once the new container is healthy, and only then
            // is the forwarder switched and the old one retired. If launch throws, the old
            // container keeps serving unchanged.
            Instance fresh = launch(String.valueOf(image.get("Id")), version, active, progress);
            target.target(fresh.uri());
            log.accept("Wechsel auf " + fresh.name() + " (" + version + ")");
            if (active != null) {
                retire(active, progress);
            }
            return active == null
                    ? "Gestartet: " + fresh.name() + " (" + version + ")."
                    : "Gewechselt: " + active.name() + " (" + active.version() + ") → "
                    + fresh.name() + " (" + version + "); die alte Fassung beendet laufende "
                    + "Anfragen und wird dann entfernt.";
        }
    }

    /** Startet eine neue Fassung mit dem anderen Farbnamen und wartet, bis sie gesund ist. */
    private Instance launch(String imageId, String version, Instance active,
                            Consumer<String> progress) throws IOException {
        DockerClient docker = settings.docker();
        // Colours alternate. No active container, or a non-blue one, leads to "blue".
        String color = active != null && active.color().equals("blue") ? "green" : "blue";
        String containerName = "synapse-llm-gateway-" + color;

        // Die zuletzt abgelöste Fassung trägt diesen Namen – erst ihre Anfragen zu Ende bringen
        // lassen.
        if (retiring != null) {
            try {
                retiring.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Ein Rest mit dem Namen stammt von einem gescheiterten Lauf – dessen Daten bleiben über
        // das Volume ohnehin, also weg damit.
        for (Instance leftover : instances()) {
            if (leftover.name().equals(containerName)
                    && (active == null || !leftover.id().equals(active.id()))) {
                docker.remove(leftover.id());
            }
        }
        // The volume is shared by both colours and mounted at /data, so data carries over from one
        // version to the next.
        docker.volume(settings.get("volume"));

        List<String> env = new ArrayList<>(List.of(
                "LLM_ADMIN_TOKEN=" + settings.adminToken(),
                "LLM_INSTANCE=" + containerName,
                "LLM_DRAIN_SECONDS=" + settings.number("drainSeconds")));
        // Extra variables are separated by ";". Entries without "=" are dropped and the rest
        // trimmed, e.g. "A=1; B=2;x" gives "A=1" and "B=2".
        for (String extra : settings.get("env").split(";")) {
            if (extra.contains("=")) {
                env.add(extra.trim());
            }
        }

        Map<String, Object> config = new LinkedHashMap<>();
        config.put("Image", imageId);
        config.put("Env", env);
        // The LABEL=1 entry is what makes instances() find this container later.
        config.put("Labels", Map.of(
                LABEL, "1",
                LABEL + ".color", color,
                LABEL + ".version", version));
        config.put("ExposedPorts", Map.of(CONTAINER_PORT + "/tcp", Map.of()));
        // The Docker stop timeout equals the drain time the gateway is told about, so a stop
        // leaves it that long to finish requests.
        config.put("StopTimeout", settings.number("drainSeconds"));
        config.put("HostConfig", Map.of(
                "PortBindings", Map.of(CONTAINER_PORT + "/tcp", List.of(
                        Map.of("HostIp", settings.get("publishHost"), "HostPort", ""))),
                "Binds", List.of(settings.get("volume") + ":/data"),
                // Nach einem Host-Neustart läuft das Gateway von selbst wieder; von Hand
                // beendet bleibt es beendet.
                "RestartPolicy", Map.of("Name", "unless-stopped")));

        progress.accept("Starte " + containerName + " (" + version + ") …");
        String id = docker.create(containerName, config);
        docker.start(id);
        Instance fresh = instance(docker.inspect(id));
        if (fresh.uri() == null) {
            docker.remove(id);
            throw new IOException("Der Container hat keinen Port veröffentlicht.");
        }

        GatewayClient probe = new GatewayClient(fresh.uri(), settings.adminToken());
        // Health is polled every 500 ms for up to 90 s. The loop gives up early once the container
        // stops running, removes it and reports its last 30 log lines.
        long deadline = System.currentTimeMillis() + 90_000;
        while (!probe.healthy()) {
            if (System.currentTimeMillis() > deadline || !Boolean.TRUE.equals(running(docker, id))) {
                String output = docker.logs(id, 30);
                docker.remove(id);
                throw new IOException("Die neue Fassung startet nicht"
                        + (active == null ? "" : " – die alte läuft weiter") + ":\n" + output.trim());
            }
            sleep(500);
        }
        return fresh;
    }

    @SuppressWarnings("unchecked")
    private static Object running(DockerClient docker, String id) throws IOException {
        Map<String, Object> details = docker.inspect(id);
        // A container that no longer exists counts as not running; a missing Running field gives
        // null, which callers treat as not running.
        return details == null ? Boolean.FALSE
                : ((Map<String, Object>) details.getOrDefault("State", Map.of())).get("Running");
    }

    /** Stilllegen im Hintergrund: laufende Anfragen zu Ende bringen lassen, dann stoppen und entfernen. */
    private void retire(Instance old, Consumer<String> progress) {
        // This runs outside the lock and after update has returned. Failures are only logged.
        Thread thread = new Thread(() -> {
            try {
                if (old.uri() != null) {
                    GatewayClient client = new GatewayClient(old.uri(), settings.adminToken());
                    try {
                        // Drain mode is requested first, then the active request count is polled
                        // until it reaches 0, is not a number, or drainSeconds has passed. For
                        // example, 30 gives a 30 000 ms deadline.
                        client.map("POST", "/admin/drain", Map.of("on", true));
                        long deadline = System.currentTimeMillis()
                                + settings.number("drainSeconds") * 1000L;
                        while (System.currentTimeMillis() < deadline) {
                            Object active = client.map("GET", "/admin/status", null).get("active");
                            if (!(active instanceof Number n) || n.intValue() == 0) {
                                break;
                            }
                            sleep(500);
                        }
                    } catch (IOException ignored) {
                        // Der Container ist weg oder antwortet nicht mehr – aufräumen genügt.
                    }
                }
                DockerClient docker = settings.docker();
                // Stop and remove happen even when the drain calls failed.
                docker.stop(old.id(), 10);
                docker.remove(old.id());
                log.accept(old.name() + " (" + old.version() + ") beendet und entfernt");
            } catch (IOException e) {
                log.accept("Alte Fassung " + old.name() + " nicht entfernt: " + e.getMessage());
            }
        }, "llm-gateway-retire");
        // Daemon, so a pending retirement never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        retiring = thread;
        progress.accept(old.name() + " beendet laufende Anfragen im Hintergrund.");
    }

    /** Startet den zuletzt erstellten Container – sonst die neueste Fassung. */
    String start(Consumer<String> progress) throws IOException {
        synchronized (lock) {
            List<Instance> instances = instances();
            Instance running = null;
            for (Instance instance : instances) {
                if (instance.running()) {
                    running = instance;
                }
            }
            // The newest running container is taken.
            if (running != null) {
                target.target(running.uri());
                return "Läuft bereits: " + running.name() + " (" + running.version() + ").";
            }
            if (!instances.isEmpty()) {
                // Otherwise the newest stopped one is restarted. The forwarder is switched after
                // at most 60 s, even if the probe never reported healthy.
                Instance last = instances.get(instances.size() - 1);
                DockerClient docker = settings.docker();
                docker.start(last.id());
                Instance fresh = instance(docker.inspect(last.id()));
                GatewayClient probe = new GatewayClient(fresh.uri(), settings.adminToken());
                long deadline = System.currentTimeMillis() + 60_000;
                while (!probe.healthy() && System.currentTimeMillis() < deadline) {
                    sleep(500);
                }
                target.target(fresh.uri());
                return "Gestartet: " + fresh.name() + " (" + fresh.version() + ").";
            }
        }
        // Noch nie einen Container – Start heißt: installieren.
        return update(true, progress);
    }

    /** Stoppt alle Container des Gateways (geordnet, mit Frist fürs Zu-Ende-Schreiben). */
    String stop() throws IOException {
        synchronized (lock) {
            // Forwarding is cleared before stopping, so client() and the desktop route report "not
            // running" instead of reaching a dying container.
            target.target(null);
            DockerClient docker = settings.docker();
            int stopped = 0;
            for (Instance instance : instances()) {
                if (instance.running()) {
                    docker.stop(instance.id(), settings.number("drainSeconds"));
                    stopped++;
                }
            }
            return stopped == 0 ? "Es lief kein Container." : stopped + " Container gestoppt.";
        }
    }

    /** Die Logs des aktiven Containers. */
    String logs(int lines) throws IOException {
        Instance active = active();
        if (active == null) {
            return "Kein Container des Gateways.";
        }
        return settings.docker().logs(active.id(), lines);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt status is kept for the caller; the polling loops themselves run on
            // until their deadline.
            Thread.currentThread().interrupt();
        }
    }
}
