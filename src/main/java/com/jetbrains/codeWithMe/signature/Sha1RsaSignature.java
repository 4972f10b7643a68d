/*
 * Widens BouncyCastle's protected SHA-1/RSA signature engine methods to public overrides that only
 * delegate to the superclass. Callers use them in SPI order: initialize with a public key, feed
 * the signed data through either update method, then check the signature bytes.
 */
package com.jetbrains.codeWithMe.signature;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi;

// Makes the SHA1withRSA verification methods of the BouncyCastle SPI publicly callable.
class Sha1RsaSignature extends DigestSignatureSpi.SHA1 {
  /**
   * Must run before any update, since it sets the key the final check uses.
   */
  @Override
  public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    super.engineInitVerify(publicKey);
  }

  @Override
  public void engineUpdate(ByteBuffer input) {
    super.engineUpdate(input);
  }

  @Override
  public void engineUpdate(byte[] input, int off, int len) throws SignatureException {
    super.engineUpdate(input, off, len);
  }

  /**
   * Returns whether the signature matches the digest of all data fed since initialization.
   */
  @Override
  public boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return super.engineVerify(sigBytes);
  }
}
