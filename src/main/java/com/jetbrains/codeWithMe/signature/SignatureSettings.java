package com.jetbrains.codeWithMe.signature;

import java.security.cert.X509Certificate;
import java.util.List;

// What a certificate chain is checked against: the root certificates its caller trusts.
public record SignatureSettings(List<X509Certificate> trustedRoots) {
}
