package com.jetbrains.codeWithMe.signature;

// The signed content after the expected prefix, and the chain that vouched for its signer.
public record SignatureResult(byte[] payload, ChainVerifier chainVerifier) {
}
