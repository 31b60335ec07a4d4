/*
 * Reads and writes the gateway's settings in the registry under ROOT. KNOWN supplies each
 * setting's default and help text and is also the list of names that set() accepts. get() and
 * number() read values with defaults, set() validates before writing, and shown() hides secrets.
 * Other methods build derived values from these settings: the admin token, which is created on
 * first use, the image reference, the registry login, the reachable host and a container-engine
 * client. That client can be set up with TLS read from PEM files through tls() and privateKey().
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.HttpRoutes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Einstellungen des LLM-Gateways, abgelegt im Registrierungsbaum unter {@link #ROOT}.
 */
final class GatewaySettings
{
  /** Wurzel aller Einstellungen im Registrierungsbaum. */
  static final String ROOT = "system/llm-gateway/";

  /**
   * Alle bekannten Einstellungen mit Vorgabe und Hilfetext. Das Setzen nimmt nur Namen aus dieser
   * Liste an.
   */
  static final Map<String, String[]> KNOWN = new LinkedHashMap<>();

  /**
   * Names whose values shown() replaces with a marker.
   */
  static final List<String> SECRET = List.of("registry/password");

  /**
   * Insertion order is the order used by shown() and by the list of known names in set()'s error
   * message. Defaults made of digits (port, drainSeconds, autoUpdateMinutes) make set() accept
   * only digits for those names.
   */
  static
  {
    KNOWN.put("docker/endpoint", new String[] { "", "Docker-Engine: leer = dieser Rechner; unix:///…, npipe:////./pipe/…, tcp://host:2376" });
    KNOWN.put("docker/tlsDir",
        new String[] { "", "Ordner des Rechners mit ca.pem, cert.pem, key.pem für tcp mit TLS" });
    KNOWN.put("image", new String[] { "",
        "Image aus einer Registry, z. B. registry.example.de/synapse/llm-gateway; leer = aus dem Modulpaket hier bauen" });
    KNOWN.put("tag", new String[] { "latest", "Tag, das auf neue Fassungen geprüft wird" });
    KNOWN.put("registry/user", new String[] { "", "Benutzer der Container-Registry (leer = ohne Anmeldung)" });
    KNOWN.put("registry/password", new String[] { "", "Passwort/Token der Container-Registry (geheim)" });
    KNOWN.put("path",
        new String[] { "",
            "Pfad am Desktop-Port von Synapse, z. B. /llm → http(s)://<synapse>:8470/llm/v1 (leer = aus)" });
    KNOWN.put("port", new String[] { "8480", "Eigener Port für Clients (Weiterleiter von Synapse); 0 = keiner" });
    KNOWN.put("bind", new String[] { "0.0.0.0", "Adresse des Weiterleiters" });
    KNOWN.put("publishHost",
        new String[] { "127.0.0.1", "Adresse auf dem Docker-Rechner, an die der Container seinen Port legt" });
    KNOWN.put("reachHost", new String[] { "",
        "Adresse, unter der Synapse den Container erreicht (leer = 127.0.0.1 bzw. Host der Docker-Adresse)" });
    KNOWN.put("volume", new String[] { "synapse-llm-gateway", "Docker-Volume mit Datenbank und Schlüssel des Gateways" });
    KNOWN.put("drainSeconds", new String[] { "900", "So lange dürfen laufende Anfragen bei einem Wechsel zu Ende laufen" });
    KNOWN.put("autoUpdateMinutes", new String[] { "0", "Alle n Minuten auf eine neue Fassung prüfen und wechseln (0 = nur von Hand)" });
    KNOWN.put("env", new String[] { "", "Weitere Umgebungsvariablen des Containers, NAME=wert durch Semikolon getrennt" });
  }

  private final Registry registry;

  GatewaySettings(Registry registry)
  {
    this.registry = registry;
  }

  /**
   * Wert einer Einstellung ohne umgebenden Leerraum; fehlt er, gilt die Vorgabe.
   */
  String get(String name)
  {
    String[] known = KNOWN.get(name);
    // An unknown name reads with an empty default; the stored value is trimmed on every read.
    return registry.getString(ROOT + name, known == null ? "" : known[0]).trim();
  }

  /**
   * Falls back to the default when the stored text is not a number. For example, a port stored as
   * "abc" yields 8480.
   */
  int number(String name)
  {
    try
    {
      return Integer.parseInt(get(name));
    }
    catch (NumberFormatException e)
    {
      return Integer.parseInt(KNOWN.get(name)[0]);
    }
  }

  /**
   * Returns null on success and an error message otherwise; nothing is written when a message is
   * returned. A null value is stored as an empty string.
   */
  String set(String name, String value)
  {
    String[] known = KNOWN.get(name);

    if (known == null)
      return "Unbekannte Einstellung: " + name + " (bekannt: " + String.join(", ", KNOWN.keySet()) + ")";

    String text = value == null ? "" : value.trim();

    // Einstellungen mit einer Zahl als Vorgabe nehmen nur Ziffern an.
    if (known[0].matches("\\d+") && !text.matches("\\d+"))
      return name + " ist eine Zahl";

    // An empty path skips the checks below and is stored as is.
    if (name.equals("path") && !text.isEmpty())
    {
      // Only one trailing slash is removed, so "/llm/" becomes "/llm" before HttpRoutes.problem
      // checks it.
      String clean = text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
      String problem = HttpRoutes.problem(clean);

      if (problem != null)
        return problem;

      text = clean;
    }

    registry.put(ROOT + name, text);
    return null;
  }

  /** Alle Einstellungen zum Anzeigen; geheime Werte erscheinen nur als „(gesetzt)“. */
  Map<String, String> shown()
  {
    Map<String, String> all = new LinkedHashMap<>();

    for (String name : KNOWN.keySet())
    {
      String value = get(name);
      // An unset secret stays empty, so a display can tell "not set" apart from "(gesetzt)".
      all.put(name, SECRET.contains(name) ? (value.isEmpty() ? "" : "(gesetzt)") : value);
    }

    return all;
  }

  /**
   * Zufälliger Admin-Schlüssel des Gateways; beim ersten Abruf erzeugt und im Baum abgelegt.
   */
  String adminToken()
  {
    String token = registry.getString(ROOT + "adminToken", "");

    // 24 random bytes give 48 hex characters. The token is stored, so later calls return the same
    // value.
    if (token.isBlank())
    {
      byte[] random = new byte[24];
      new SecureRandom().nextBytes(random);
      token = HexFormat.of().formatHex(random);
      registry.put(ROOT + "adminToken", token);
    }

    return token;
  }

  String imageReference()
  {
    // Both parts are read with defaults, so an empty image gives ":latest".
    return get("image") + ":" + get("tag");
  }

  /**
   * Anmeldedaten der Container-Registry als URL-sicher Base64-kodiertes JSON; ohne Benutzer null. Der
   * Server-Anteil wird aus dem Image-Namen abgeleitet (alles vor dem ersten Schrägstrich, sofern es
   * wie ein Host aussieht).
   */
  String registryAuth()
  {
    String user = get("registry/user");

    if (user.isEmpty())
      return null;

    String image = get("image");
    int slash = image.indexOf('/');
    // The host part is used only when the text before the first slash contains a dot or a colon.
    // "registry.example.de/synapse/x" gives "registry.example.de", while "synapse/x" gives an
    // empty server.
    String server = slash > 0 && image.substring(0, slash).matches(".*[.:].*") ? image.substring(0, slash) : "";
    String json = Json.write(Map.of("username", user, "password", get("registry/password"), "serveraddress", server));
    return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Der Rechner, unter dem Synapse den Container erreicht. Bei einer tcp- oder http-Adresse der
   * Docker-Engine ist das deren Host, sonst die Veröffentlichungsadresse bzw. 127.0.0.1.
   */
  String reachHost()
  {
    String host = get("reachHost");

    if (!host.isEmpty())
      return host;

    String endpoint = get("docker/endpoint");

    if (endpoint.startsWith("tcp://") || endpoint.startsWith("http"))
      return URI.create(endpoint.replaceFirst("^(tcp|http|https)://", "tcp://")).getHost();

    String publish = get("publishHost");
    return publish.isEmpty() || publish.equals("0.0.0.0") ? "127.0.0.1" : publish;
  }

  DockerClient docker() throws IOException
  {
    String dir = get("docker/tlsDir");
    SSLContext tls = null;

    // TLS is set up only when a folder is configured; otherwise the opener gets null.
    if (!dir.isEmpty())
    {
      try
      {
        tls = tls(Path.of(dir));
      }
      catch (GeneralSecurityException e)
      {
        // Wraps the failure so callers handle a single IOException, and names the folder in the
        // message.
        throw new IOException("TLS-Dateien in " + dir + " nicht verwendbar: " + e.getMessage(), e);
      }
    }

    return new DockerClient(DockerConnection.opener(get("docker/endpoint"), tls));
  }

  /** SSLContext aus den PEM-Dateien ca.pem, cert.pem und key.pem. */
  static SSLContext tls(Path dir) throws IOException, GeneralSecurityException
  {
    // Builds both key stores in memory only; nothing is written to disk.
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    int index = 0;

    for (Certificate ca : factory.generateCertificates(
        new ByteArrayInputStream(Files.readAllBytes(dir.resolve("ca.pem")))))
    {
      // Every certificate in ca.pem becomes a trust entry named ca0, ca1 and so on.
      trust.setCertificateEntry("ca" + index++, ca);
    }

    Certificate[] chain = factory.generateCertificates(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("cert.pem")))).toArray(Certificate[]::new);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    // cert.pem supplies the chain for the client key. The empty password here must match the one
    // passed to keyManagers.init.
    keys.setKeyEntry("client", privateKey(Files.readString(dir.resolve("key.pem"))), new char[0], chain);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, new char[0]);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trust);
    SSLContext context = SSLContext.getInstance("TLS");
    // A null SecureRandom makes the context use its default source of randomness.
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }

  /** Privater Schlüssel aus einer PEM-Datei – RSA als PKCS#1 oder PKCS#8, EC nur als PKCS#8. */
  static PrivateKey privateKey(String pem) throws GeneralSecurityException
  {
    // The header decides the format: RSA PKCS#1 is converted to PKCS#8, while EC in SEC1 form is
    // rejected with a hint.
    boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
    if (pem.contains("BEGIN EC PRIVATE KEY"))
      throw new GeneralSecurityException("EC-Schlüssel bitte als PKCS#8 (openssl pkcs8 -topk8 -nocrypt)");
    // Removes every armor line of the form "-----…-----" and all whitespace, leaving only the
    // Base64 body.
    String base64 = pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
    byte[] der = Base64.getDecoder().decode(base64);

    if (pkcs1)
    {
      der = pkcs1ToPkcs8(der);
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    // PKCS#8 does not name its key type in the header, so RSA is tried first and then EC; a
    // failure of the EC attempt is passed on to the caller.
    try
    {
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
    catch (GeneralSecurityException e)
    {
      return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
  }

  /**
   * PKCS#1 → PKCS#8: der Schlüssel reist unverändert in eine PrivateKeyInfo mit rsaEncryption als
   * Algorithmus.
   */
  private static byte[] pkcs1ToPkcs8(byte[] pkcs1)
  {
    // SEQUENCE { INTEGER 0, AlgorithmIdentifier rsaEncryption, OCTET STRING pkcs1 }
    byte[] algorithm =
    { 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };
    // The PKCS#1 bytes go unchanged into an OCTET STRING. The body adds version 0 and the
    // algorithm, and the outer SEQUENCE wraps all of it with its DER length.
    byte[] octet = concat(new byte[] { 0x04 }, length(pkcs1.length), pkcs1);
    byte[] body = concat(new byte[] { 0x02, 0x01, 0x00 }, algorithm, octet);
    return concat(new byte[] { 0x30 }, length(body.length), body);
  }

  /**
   * DER length: below 128 it is a single byte; otherwise 0x81, 0x82 or 0x83 is followed by 1 to 3
   * big-endian bytes. For example, 1190 (0x4A6) gives 0x82 0x04 0xA6.
   */
  private static byte[] length(int length)
  {
    if (length < 0x80)
      return new byte[] { (byte) length };

    if (length < 0x100)
      return new byte[] { (byte) 0x81, (byte) length };

    if (length < 0x10000)
      return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };

    return new byte[] { (byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length };
  }

  /**
   * Joins the parts in argument order into one new array sized to their total length.
   */
  private static byte[] concat(byte[]... parts)
  {
    int size = 0;

    for (byte[] part : parts)
      size += part.length;

    byte[] all = new byte[size];
    int at = 0;

    for (byte[] part : parts)
    {
      System.arraycopy(part, 0, all, at, part.length);
      at += part.length;
    }

    return all;
  }
}
