/*
 * Does all its checking in the constructor. After parsing the certificates, it climbs from the
 * signer and, at each step, asks the trusted roots for an issuer before it asks the path
 * certificates. On success it keeps only the parsed signer certificate for getCertificate. A
 * GeneralSecurityException comes back as SignatureException2 with the same message.
 */
package com.jetbrains.codeWithMe.signature;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks from the signer's certificate through the path certificates up to a trusted root of the settings,
 * checking each certificate's SHA1withRSA signature with its issuer's key. Unless lenient, each certificate
 * must also be valid now.
 */
public final class ChainVerifier {
  private final X509Certificate certificate;

  public ChainVerifier(SignatureSettings settings, byte[] signerCertificate, List<byte[]> pathCertificates, boolean lenient)
    throws SignatureException2 {
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signerCertificate));
      List<X509Certificate> path = new ArrayList<>();
      for (byte[] encoded : pathCertificates) {
        path.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded)));
      }
      X509Certificate current = certificate;
      // At most path.size() + 1 certificates are visited, so issuers that name each other cannot
      // loop forever. With one intermediate, depth 0 tests the signer and depth 1 tests the
      // intermediate, and then the loop ends and throws. A null issuer also ends the loop.
      for (int depth = 0; current != null && depth <= path.size(); depth++) {
        if (!lenient) {
          current.checkValidity();
        }
        X509Certificate root = issuerAmong(settings.trustedRoots(), current);
        if (root != null) {
          if (!lenient) {
            root.checkValidity();
          }
          return;
        }
        current = issuerAmong(path, current);
      }
      throw new SignatureException2("The certificate chain reaches no trusted root");
    }
    catch (GeneralSecurityException e) {
      throw new SignatureException2(e.getMessage(), e);
    }
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Takes the first candidate whose subject equals the certificate's issuer name. If that
   * candidate's key does not verify the signature, it throws at once, so a root with the same name
   * but another key fails the chain instead of being skipped.
   */
  private static X509Certificate issuerAmong(List<X509Certificate> candidates, X509Certificate certificate)
    throws GeneralSecurityException, SignatureException2 {
    for (X509Certificate candidate : candidates) {
      if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
        if (!signedBy(certificate, candidate.getPublicKey())) {
          throw new SignatureException2("A certificate signature does not verify");
        }
        return candidate;
      }
    }
    return null;
  }

  /**
   * Always verifies with Sha1RsaSignature over the to-be-signed bytes, whatever signature
   * algorithm the certificate names.
   */
  private static boolean signedBy(X509Certificate certificate, PublicKey issuerKey) throws GeneralSecurityException {
    Sha1RsaSignature signature = new Sha1RsaSignature();
    signature.engineInitVerify(issuerKey);
    byte[] signed = certificate.getTBSCertificate();
    signature.engineUpdate(signed, 0, signed.length);
    return signature.engineVerify(certificate.getSignature());
  }
}
