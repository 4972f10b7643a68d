package com.jetbrains.codeWithMe.signature;

// The failure of a signature verification.
public class SignatureException2 extends Exception {
  public SignatureException2(String message) {
    super(message);
  }

  public SignatureException2(String message, Throwable cause) {
    super(message, cause);
  }
}
