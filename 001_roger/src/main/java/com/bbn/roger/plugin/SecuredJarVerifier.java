package com.bbn.roger.plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read all entries of a JAR file to check the certificates against one or more trust stores.
 */
public class SecuredJarVerifier {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecuredJarVerifier.class);

  public static final String DEFAULT_TRUST_STORE_TYPE = "JKS";
  public static final String DEFAULT_ALGORITHM = "PKIX";

  private final X509TrustManager x509TrustManager;

  /**
   * Null type or algorithm falls back to JKS and PKIX. Any failure in loading, including a null
   * password, is wrapped in SecuredJarVerifierException with the original as cause.
   */
  public SecuredJarVerifier(final String keyStoreFile,
      final String keyStorePass,
      final String trustStoreTypeParam,
      final String algorithmParam) throws SecuredJarVerifierException {

    final String trustStoreType = trustStoreTypeParam == null ? DEFAULT_TRUST_STORE_TYPE : trustStoreTypeParam;
    final String algorithm = algorithmParam == null ? DEFAULT_ALGORITHM : algorithmParam;

    // grab the 'x509TrustManager' that is present in the given keystore.
    X509TrustManager x509TrustManagerTemp = null;
    try (InputStream keyStoreFileInputStream = new FileInputStream(keyStoreFile)) {
      final KeyStore keyStore = KeyStore.getInstance(trustStoreType);
      keyStore.load(keyStoreFileInputStream, keyStorePass.toCharArray()); // keystore password

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
      trustManagerFactory.init(keyStore);

      final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      // Only the first X509TrustManager the factory yields is kept.
      for (final TrustManager trustManager : trustManagers) {
        if (trustManager instanceof X509TrustManager) {
          x509TrustManagerTemp = (X509TrustManager) trustManager;
          break;
        }
      }
    } catch (Exception e) {
      throw new SecuredJarVerifierException(e.getMessage(), e);
    }

    // Without an X.509 trust manager no chain can be checked, so construction fails.
    if (x509TrustManagerTemp == null) {
      throw new SecuredJarVerifierException("x509TrustManager cannot be found");
    }

    this.x509TrustManager = x509TrustManagerTemp;
  }

  /**
   * Loop through all entries of a JAR file and check certificate. If any {@link JarEntry} is unverify then the
   * {@link JarFile} is untrusted. Success is defined as every single {@link JarEntry} is trusted.
   *
   * @param jarFileName jar file name to check against trust stores.
   * @return true = the truststore contains all root certificate entries for each {@link JarEntry}
   * within {@link JarFile}.
   * @throws SecuredJarVerifierException when jar file cannot be found.
   */
  public boolean isTrustedJarFile(final String jarFileName) throws SecuredJarVerifierException {
    // Returns true only if every checked entry passes. A JAR with no checked entries returns true.
    // An IOException is wrapped.
    try (final JarFile jarFile = new JarFile(jarFileName)) {
      int loadedEntries = 0;
      for (final Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
        final JarEntry jarEntry = entries.nextElement();

        // Directories and META-INF entries are skipped because the signature files live there and
        // are not themselves signed.
        if (jarEntry.isDirectory() || jarEntry.getName().startsWith("META-INF/")) {
          continue;
        }

        final boolean validEntry = readJarEntry(jarFile, jarEntry);
        if (validEntry == false) {
          return false;
        }

        loadedEntries++;
        // Progress is logged every 100 checked entries, e.g. at 100, 200 and 300.
        if ((loadedEntries % 100) == 0) {
          LOGGER.debug("Loaded {} entries from this jar file", loadedEntries);
        }
      }
      return true;
    } catch (IOException e) {
      throw new SecuredJarVerifierException(e.getMessage(), e);
    }
  }

  private boolean readJarEntry(final JarFile jarFile, final JarEntry jarEntry) throws IOException {
    try (final InputStream jarEntryInputStream = jarFile.getInputStream(jarEntry)) {
      try {
        // The entry has to be read through before its certificates are available.
        final byte[] fakeRead = new byte[255];
        // JarFile verifies the digest while the entry is read, so a content mismatch surfaces as a
        // SecurityException inside this loop.
        while (jarEntryInputStream.available() > 0) {
          jarEntryInputStream.read(fakeRead);
        }
      } catch (SecurityException e) {
        LOGGER.info("SecurityException, filename: {}", jarEntry.getName());
        return false;
      }

      // When verifying a JAR, that is a matter of:
      // a) (content hashes match) ==> all entries pass as though they have certificates, and
      // b)a failure (content hashes do not match) ==> some entries still have certificates but some do not.
      final Certificate[] certificates = jarEntry.getCertificates();
      // A null array means the entry carries no signature, which counts as untrusted.
      if (certificates == null) {
        LOGGER.info("No certificate found for file " + jarEntry.getName());
        return false;
      }

      try {
        // The entry's chain, up to its first certificate in the trust store, is checked by PKIX
        // path validation against the trust manager's accepted issuers. A chain whose first
        // certificate is trusted passes. Any validation failure makes the entry untrusted.
        final List<X509Certificate> chain = Arrays.asList(castListOfCertificates(certificates));
        final List<X509Certificate> trusted = Arrays.asList(x509TrustManager.getAcceptedIssuers());
        int untrusted = 0;
        while (untrusted < chain.size() && !trusted.contains(chain.get(untrusted))) {
          untrusted++;
        }
        if (untrusted > 0) {
          final Set<TrustAnchor> trustAnchors = new HashSet<>();
          for (final X509Certificate issuer : trusted) {
            trustAnchors.add(new TrustAnchor(issuer, null));
          }
          final PKIXParameters parameters = new PKIXParameters(trustAnchors);
          parameters.setRevocationEnabled(false);
          final CertPath certPath = CertificateFactory.getInstance("X.509")
              .generateCertPath(chain.subList(0, untrusted));
          CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
        }
      } catch (GeneralSecurityException e) {
        LOGGER.warn("CertificateException for file {}", jarEntry.getName());
        return false;
      }
    }
    return true;
  }

  /**
   * Each certificate must be X.509, or the cast throws ClassCastException.
   */
  private static X509Certificate[] castListOfCertificates(final Certificate... certificates) {
    final X509Certificate[] arrayOfX509Certificate = new X509Certificate[certificates.length];
    for (int i = 0; i < certificates.length; i++) {
      arrayOfX509Certificate[i] = (X509Certificate) certificates[i];
    }
    return arrayOfX509Certificate;
  }
}
