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
import java.util.ArrayList;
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
    avroSubject.setPublicCertificates(encode(rogerSubject.getPublicCredentials(), "public"));
    // Private credentials are likewise expected to be Certificates, encoded the same way as
    // public ones.
    avroSubject.setPrivateCertificates(encode(rogerSubject.getPrivateCredentials(), "private"));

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
    final Set<Certificate> pubCredentials = decode(avroSubject.getPublicCertificates());
    final Set<Certificate> privCredentials = decode(avroSubject.getPrivateCertificates());
    // The true flag makes the Subject read-only, so later changes to its principal or credential
    // sets are rejected.
    return new Subject(true, principals, pubCredentials, privCredentials);
  }

  /**
   * Every credential must be a Certificate. ByteBuffer.wrap shares the encoded array rather than
   * copying it. If a certificate cannot be encoded, the error is logged and the whole conversion
   * is aborted.
   */
  private static List<ByteBuffer> encode(Set<Object> credentials, String kind)
      throws SerializationException {
    final List<ByteBuffer> encoded = new ArrayList<>();
    for (Object credential : credentials) {
      try {
        encoded.add(ByteBuffer.wrap(((Certificate) credential).getEncoded()));
      } catch (CertificateEncodingException e) {
        LOGGER.error("Unable to get encoded form of {} certificate", kind, e);
        throw new SerializationException(
            "Unable to get encoded form of " + kind + " certificate", e);
      }
    }
    return encoded;
  }

  /**
   * array() reads the whole backing array, so each buffer must hold exactly one encoded
   * certificate. A certificate that fails to parse aborts the conversion. Because the results are
   * collected into a set, duplicates collapse to one entry.
   */
  private static Set<Certificate> decode(List<ByteBuffer> certificates)
      throws SerializationException {
    final Set<Certificate> decoded = new HashSet<>();
    for (ByteBuffer certificate : certificates) {
      try {
        decoded.add(CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificate.array())));
      } catch (CertificateException e) {
        LOGGER.error("Unable to deserialize avro certificate", e);
        throw new SerializationException("Unable to deserialize avro certificate", e);
      }
    }
    return decoded;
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
