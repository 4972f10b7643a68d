/*
 * Tests CmsSignatureVerifier against CMS SignedData that BouncyCastle builds during the test, with
 * RSA keys and certificates created per test instance. The encapsulated content is PREFIX followed
 * by the payload, and verify must return just the payload. The cases cover a direct signer, a
 * signer reached through an intermediate, six broken inputs that must each fail with a different
 * non-empty message, chains with no trusted issuer, and an expired signer that only the verifier
 * built with true rejects.
 */
package com.jetbrains.codeWithMe.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class CmsSignatureVerifierTest {
  private static final byte[] PREFIX = "signed-by:".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] PAYLOAD = "the payload".getBytes(StandardCharsets.US_ASCII);
  private static final long DAY = 86_400_000L;

  private final KeyPair rootKeys = keys();
  /**
   * Self-signed: subject and issuer are both CN=Root, and its own private key signs it. A shift of
   * 0 makes it valid from a day ago to a day ahead.
   */
  private final X509Certificate root = certificate("CN=Root", "CN=Root", rootKeys, rootKeys.getPrivate(), 0);
  private final KeyPair signerKeys = keys();
  /**
   * Issued by the root and carrying signerKeys' public key, which is the key that sign() always
   * signs with.
   */
  private final X509Certificate signer = certificate("CN=Signer", "CN=Root", signerKeys, rootKeys.getPrivate(), 0);
  private final SignatureSettings settings = new SignatureSettings(List.of(root));

  @Test
  void verifiesTheSignerAndReturnsThePayload() throws Exception {
    SignatureResult result = new CmsSignatureVerifier(settings, true).verify(sign(content(PAYLOAD), signer), PREFIX);

    assertArrayEquals(PAYLOAD, result.payload());
    // Certificate equality compares encoded forms, so this shows the chain starts from this exact
    // signer certificate.
    assertEquals(signer, result.chainVerifier().getCertificate());

    KeyPair intermediateKeys = keys();
    X509Certificate intermediate = certificate("CN=Intermediate", "CN=Root", intermediateKeys, rootKeys.getPrivate(), 0);
    // The leaf reuses signerKeys but is issued by CN=Intermediate, so reaching the root takes one
    // step through the intermediate carried in the CMS: depth 0 is the leaf and depth 1 is the
    // intermediate, whose issuer is the trusted root.
    X509Certificate leaf = certificate("CN=Leaf", "CN=Intermediate", signerKeys, intermediateKeys.getPrivate(), 0);
    byte[] throughIntermediate = generate(content(PAYLOAD), List.of(leaf, intermediate), leaf, signerKeys);
    assertArrayEquals(PAYLOAD, new CmsSignatureVerifier(settings, true).verify(throughIntermediate, PREFIX).payload());
  }

  @Test
  void everyFailureIsASignatureExceptionWithItsOwnMessage() throws Exception {
    CmsSignatureVerifier verifier = new CmsSignatureVerifier(settings, true);
    byte[] altered = sign(content(PAYLOAD), signer);
    // Flips the low bit of the first occurrence of the payload in the encoding, turning 't' into
    // 'u'. The CMS still parses, but the content no longer matches its signature.
    altered[indexOf(altered, PAYLOAD)] ^= 1;
    byte[] twoSigners = generate(content(PAYLOAD), List.of(signer), signer, signerKeys, signer, signerKeys);
    // Has a signer info but an empty certificate store, so the signer's certificate cannot be
    // found.
    byte[] noCertificate = generate(content(PAYLOAD), List.of(), signer, signerKeys);
    byte[] noSigner = generate(content(PAYLOAD), List.of(signer));
    // One content byte, which is shorter than the ten-byte prefix.
    byte[] shortContent = sign(new byte[] {'s'}, signer);
    // The same length as the real prefix but with "at" where it has "by", so only the byte
    // comparison can reject it.
    byte[] otherPrefix = sign("signed-at:the payload".getBytes(StandardCharsets.US_ASCII), signer);

    Set<String> messages = new HashSet<>();
    for (byte[] data : List.of(noSigner, twoSigners, noCertificate, altered, shortContent, otherPrefix)) {
      String message = assertThrows(SignatureException2.class, () -> verifier.verify(data, PREFIX)).getMessage();
      assertFalse(message == null || message.isEmpty());
      messages.add(message);
    }
    // Six distinct messages for six inputs means each failure takes its own path.
    assertEquals(6, messages.size());

    // Bytes that do not parse as CMS must also surface as SignatureException2.
    assertThrows(SignatureException2.class, () -> verifier.verify("not CMS".getBytes(StandardCharsets.US_ASCII), PREFIX));
  }

  @Test
  void rejectsAChainThatNoTrustedRootVouchesFor() throws Exception {
    KeyPair otherKeys = keys();
    // Bears the same subject name as the real root but holds another key, so the signer's issuer
    // name matches and the signature check then fails.
    X509Certificate otherRoot = certificate("CN=Root", "CN=Root", otherKeys, otherKeys.getPrivate(), 0);
    byte[] signed = sign(content(PAYLOAD), signer);

    assertThrows(SignatureException2.class,
      () -> new CmsSignatureVerifier(new SignatureSettings(List.of(otherRoot)), true).verify(signed, PREFIX));
    KeyPair strangerKeys = keys();
    // Self-issued under the name CN=Stranger, which no trusted root bears, so no issuer is ever
    // found.
    X509Certificate stranger = certificate("CN=Signer", "CN=Stranger", strangerKeys, strangerKeys.getPrivate(), 0);
    assertThrows(SignatureException2.class,
      () -> new CmsSignatureVerifier(settings, true).verify(generate(content(PAYLOAD), List.of(stranger), stranger, strangerKeys), PREFIX));
  }

  @Test
  void onlyTheStrictVerifierRejectsAnExpiredSigner() throws Exception {
    // Shifting ten days back gives a window from eleven to nine days ago. The key still signs the
    // content correctly, so only the validity check can fail.
    X509Certificate expired = certificate("CN=Signer", "CN=Root", signerKeys, rootKeys.getPrivate(), -10 * DAY);
    byte[] signed = sign(content(PAYLOAD), expired);

    assertThrows(SignatureException2.class, () -> new CmsSignatureVerifier(settings, true).verify(signed, PREFIX));
    assertArrayEquals(PAYLOAD, new CmsSignatureVerifier(settings, false).verify(signed, PREFIX).payload());
  }

  private static byte[] content(byte[] payload) {
    byte[] content = new byte[PREFIX.length + payload.length];
    System.arraycopy(PREFIX, 0, content, 0, PREFIX.length);
    System.arraycopy(payload, 0, content, PREFIX.length, payload.length);
    return content;
  }

  private byte[] sign(byte[] content, X509Certificate certificate) throws Exception {
    return generate(content, List.of(certificate), certificate, signerKeys);
  }

  // signersAndKeys: certificate, key pair, certificate, key pair...
  private static byte[] generate(byte[] content, List<X509Certificate> certificates, Object... signersAndKeys) throws Exception {
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    for (int i = 0; i < signersAndKeys.length; i += 2) {
      // A direct signature has no signed attributes, so the RSA signature covers the content
      // itself.
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .setDirectSignature(true)
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(((KeyPair) signersAndKeys[i + 1]).getPrivate()),
          (X509Certificate) signersAndKeys[i]));
    }
    generator.addCertificates(new JcaCertStore(certificates));
    // Passing true encapsulates the content in the SignedData, where verify reads it and indexOf
    // can find it.
    return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
  }

  private static int indexOf(byte[] data, byte[] part) {
    // Has no bound: if part never occurs, the range runs past the end of data and Arrays.equals
    // throws.
    for (int i = 0; ; i++) {
      if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
        return i;
      }
    }
  }

  private static KeyPair keys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    }
    catch (Exception e) {
      // Wrapped as an unchecked exception so that field initializers can call this method.
      throw new IllegalStateException(e);
    }
  }

  private static X509Certificate certificate(String subject, String issuer, KeyPair subjectKeys, PrivateKey issuerKey, long shift) {
    try {
      long now = System.currentTimeMillis() + shift;
      // Certificates are signed with SHA1withRSA, the algorithm ChainVerifier checks them with,
      // while generate signs the CMS with SHA256withRSA. The shifted time also serves as the
      // serial number.
      X509CertificateHolder holder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
        new Date(now - DAY), new Date(now + DAY), new X500Name(subject), subjectKeys.getPublic())
        .build(new JcaContentSignerBuilder("SHA1withRSA").build(issuerKey));
      return new JcaX509CertificateConverter().getCertificate(holder);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
