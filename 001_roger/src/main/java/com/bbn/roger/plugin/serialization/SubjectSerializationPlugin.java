package com.bbn.roger.plugin.serialization;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code Subject} Serialization Plugin.
 */
public class SubjectSerializationPlugin implements SerializationPlugin {

  /**
   * The Logger for the {@code SubjectSerializationPlugin} class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SubjectSerializationPlugin.class);

  /**
   * Default constructor. In general this should be implicitly defined, in this case we want a
   * public, no-arg constructor to exist.
   */
  public SubjectSerializationPlugin() {

  }

  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

  }

  public void initialize() throws RogerInstantiationException {

  }

  /**
   * Casts the argument to Subject, so any other type fails with ClassCastException. Principals are
   * reduced to their names, and credentials to their encoded bytes.
   */
  @Override
  public Object serialize(Object object) throws SerializationException {
    //Convert to local type matching the avro type so implicit checking takes place.
    final Subject rogerSubject = (Subject) object;
    //Generate avro specific subject
    final com.bbn.roger.avro.message.Subject avroSubject = new com.bbn.roger.avro.message.Subject();

    //Convert principals
    final List<String> principals = rogerSubject.getPrincipals()
        .stream()
        .map(rPrincipal -> rPrincipal.getName())
        .collect(Collectors.toList());
    avroSubject.setPrincipals(principals);

    // A credential that cannot be encoded aborts the whole conversion with a
    // SerializationException.
    final List<ByteBuffer> pubCerts;
    final List<ByteBuffer> privateCerts;
    try {
      //Convert public certs
      pubCerts = rogerSubject.getPublicCredentials()
          .stream()
          .map(rCert -> {
            try {
              // Every public credential must be a Certificate. ByteBuffer.wrap shares the encoded
              // array rather than copying it.
              return ByteBuffer.wrap(((Certificate) rCert).getEncoded());
            } catch (CertificateEncodingException e) {
              // If a certificate cannot be encoded, the error is logged and the whole conversion is
              // aborted.
              LOGGER.error("Unable to get encoded form of public certificate", e);
              throw new IllegalArgumentException(
                  "Unable to get encoded form of public certificate", e);
            }
          })
          .collect(Collectors.toList());

      //Convert private certs
      privateCerts = rogerSubject.getPrivateCredentials()
          .stream()
          .map(rCert -> {
            try {
              // Private credentials are likewise expected to be Certificates, encoded the same way
              // as public ones.
              return ByteBuffer.wrap(((Certificate) rCert).getEncoded());
            } catch (CertificateEncodingException e) {
              LOGGER.error("Unable to get encoded form of private certificate", e);
              throw new IllegalArgumentException(
                  "Unable to get encoded form of private certificate", e);
            }
          })
          .collect(Collectors.toList());
    } catch (IllegalArgumentException e) {
      throw new SerializationException(e.getMessage(), e.getCause());
    }
    avroSubject.setPublicCertificates(pubCerts);
    avroSubject.setPrivateCertificates(privateCerts);

    return avroSubject;
  }

  /**
   * Rebuilds a Subject from the avro form. Each name becomes an X500Principal whatever its
   * original principal type was, so the names must parse as X.500 distinguished names.
   */
  @Override
  public Object deserialize(Object object) throws SerializationException {
    //Convert from local avro specific subject to roger subject
    final com.bbn.roger.avro.message.Subject avroSubject
        = (com.bbn.roger.avro.message.Subject) object;
    //Convert back to roger subject.
    final Set<Principal> principals = avroSubject.getPrincipals()
        .stream()
        .map(aPrincipal -> new X500Principal(aPrincipal))
        .collect(Collectors.toSet());
    final Set<Certificate> pubCredentials;
    final Set<Certificate> privCredentials;
    try {
      pubCredentials = avroSubject.getPublicCertificates()
          .stream()
          .map(aCert -> {
            try {
              // array() reads the whole backing array, so each buffer must hold exactly one encoded
              // certificate.
              return CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(aCert.array()));
            } catch (CertificateException e) {
              // A certificate that fails to parse aborts the conversion. Because the results are
              // collected into a set, duplicates collapse to one entry.
              LOGGER.error("Unable to deserialize avro certificate", e);
              throw new IllegalArgumentException("Unable to deserialize avro certificate", e);
            }
          })
          .collect(Collectors.toSet());
      privCredentials = avroSubject.getPrivateCertificates()
          .stream()
          .map(aCert -> {
            try {
              return CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(aCert.array()));
            } catch (CertificateException e) {
              LOGGER.error("Unable to deserialize avro certificate", e);
              throw new IllegalArgumentException("Unable to deserialize avro certificate", e);
            }
          })
          .collect(Collectors.toSet());
    } catch (IllegalArgumentException e) {
      throw new SerializationException(e.getMessage(), e.getCause());
    }
    // The true flag makes the Subject read-only, so later changes to its principal or credential
    // sets are rejected.
    return new Subject(true, principals, pubCredentials, privCredentials);
  }

  @Override
  public String getSerializationType() {
    return Subject.class.getName();
  }

  @Override
  public String getDeserializationType() {
    return com.bbn.roger.avro.message.Subject.class.getName();
  }

  @Override
  public String getAvroStringRepresentation(Object object) {
    return object.toString();
  }

  /**
   * This plugin takes no configuration, and each call returns a new empty set.
   */
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
