package com.jetbrains.codeWithMe.signature;

import com.jetbrains.rd.ide.model.CallSiteBootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

@SuppressWarnings({"unchecked", "SameParameterValue"})
public final class CmsSignatureVerifier {
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  private final SignatureSettings settings;
  private final boolean strict;

  public CmsSignatureVerifier(SignatureSettings settings, boolean strict) {
    this.settings = settings;
    this.strict = strict;
  }

  public SignatureResult verify(byte[] data, byte[] signature) throws SignatureException2 {
    long siteKey = 40897675715951L;
    // The checks below only run while this guard table is present.
    String[] flowGuard = loadEncodedNames(-1813302485175143107L, siteKey);
    SignatureResult result;
    try {
      CMSSignedData signedData = new CMSSignedData(data);
      Store<X509CertificateHolder> certs = certificateStore(signedData, -1820327889304347597L, siteKey);
      Collection signers = signerCollection(signerStore(signedData, -1820848298333195586L, siteKey), -1820733767225197318L, siteKey);

      boolean noSigners = isEmpty(signers, -1820196446316460779L, siteKey);
      int signerCount = noSigners ? 1 : 0;
      if (flowGuard != null) {
        if (noSigners) {
          throw new SignatureException2(decodeString(997097743, 997117321, (int) siteKey));
        }
        signerCount = countCandidates(signers, -1820097810599935645L, siteKey);
      }
      if (signerCount > 1) {
        throw new SignatureException2(decodeString(997097742, 997120849, (int) siteKey));
      }
      SignerInformation signer = (SignerInformation) nextSigner(iteratorOfSigners(signers, -1820074211652313640L, siteKey), -1814661693976774325L, siteKey);

      Collection<X509CertificateHolder> certificateMatches = certificatesFor(certs, signerIdOf(signer, -1820712657213861258L, siteKey), -1820593750028613115L, siteKey);
      Object signerCertCandidate = certificateMatches;
      if (flowGuard != null) {
        if (countMatches(certificateMatches, -1820097810599935645L, siteKey) != 1) {
          throw new SignatureException2(decodeString(997097741, -997098784, (int) siteKey));
        }
        signerCertCandidate = nextMatch(iteratorOfMatches(certificateMatches, -1820074211652313640L, siteKey), -1814661693976774325L, siteKey);
      }
      X509CertificateHolder signerCert = (X509CertificateHolder) signerCertCandidate;

      ArrayList<byte[]> path = new ArrayList<>();
      Iterator certificates = iteratorOfCertificates(certificatesMatching(certs, selectorFor(signerIdFrom(signer, -1820712657213861258L, siteKey), -1821127046790746753L, siteKey), -1820593750028613115L, siteKey), -1820074211652313640L, siteKey);
      while (hasNext(certificates, -1814156917344804099L, siteKey)) {
        Object candidate = nextCertificate(certificates, -1814661693976774325L, siteKey);
        if (flowGuard != null && candidate instanceof X509CertificateHolder) {
          addTo(path, encodedOfCert((X509CertificateHolder) candidate, -1821013104982674252L, siteKey), -1820947482962737880L, siteKey);
        }
        if (flowGuard == null) {
          break;
        }
      }

      SignatureSettings verifierSettings = settingsOf(this, -1820896766656488358L, siteKey);
      byte[] signerCertBytes = encodedOfHolder(signerCert, -1821013104982674252L, siteKey);
      boolean chainFlag = isStrict(this, -1821369481658612879L, siteKey);
      if (flowGuard != null) {
        chainFlag = !chainFlag;
      }
      ChainVerifier chainVerifier = chainOf(verifierSettings, signerCertBytes, path, chainFlag, -1824052185637934615L, siteKey);
      JcaSignerInfoVerifierBuilder builder = sharedBuilder(-1821323002371126695L, siteKey);
      X509Certificate certificate = certificateOf(chainVerifier, -1823974813936061515L, siteKey);
      SignerInformationVerifier verifier = verifierOf(builder, certificate, -1821264887654706669L, siteKey);
      if (!verifiedBy(signer, verifier, -1821188100972197952L, siteKey)) {
        throw new SignatureException2(decodeString(997097740, -997108583, (int) siteKey));
      }

      ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
      writeContent(contentOf(signedData, -1821646797984682948L, siteKey), contentBuffer, -1821594046916122246L, siteKey);
      byte[] contentBytes = toByteArray(contentBuffer, -1821510381766362105L, siteKey);
      byte[] contentPrefix = contentBytes;
      if (flowGuard != null) {
        if (contentBytes.length < signature.length) {
          throw new SignatureException2(decodeString(997097739, -997099955, (int) siteKey));
        }
        contentPrefix = prefixOf(contentBytes, signature.length, -1821462217872031205L, siteKey);
        if (!bytesEqual(contentPrefix, signature, -1821918268647141524L, siteKey)) {
          throw new SignatureException2(decodeString(997097738, -997112984, (int) siteKey));
        }
      }
      byte[] payloadBytes = sliceOf(contentBytes, signature.length, contentBytes.length, -1821891013963567369L, siteKey);
      result = new SignatureResult(payloadBytes, chainVerifier);
    }
    catch (CMSException | IOException | OperatorCreationException e) {
      throw new SignatureException2(messageOf(e, -1821810910794705203L, siteKey), e);
    }
    if (probeFlag(-1821769308052845744L, siteKey) == 0) {
      touch(new String[4], -1822268665631435829L, siteKey);
    }
    return result;
  }

  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new SelectorAdapter(selector);
  }

  private static CMSException toCmsException(CMSException e) {
    return e;
  }

  private static String decodeString(int token, int seed, int length) {
    int key = (token ^ length ^ 25696) & 0xffff;
    if (decodedStrings[key] == null) {
      char[] payload = encodedStrings[key].toCharArray();
      int state = switch (payload[0] & 0xff) {
        case 0 -> 222;
        case 1 -> 10;
        case 2 -> 162;
        case 3 -> 205;
        case 4 -> 206;
        case 5 -> 197;
        case 6 -> 144;
        case 7 -> 138;
        case 8 -> 24;
        case 9 -> 166;
        case 10 -> 96;
        case 11 -> 126;
        case 12 -> 30;
        case 13 -> 224;
        case 14 -> 41;
        case 15 -> 4;
        case 16 -> 100;
        case 17 -> 131;
        case 18 -> 3;
        case 19 -> 229;
        case 20 -> 238;
        case 21 -> 78;
        case 22 -> 213;
        case 23 -> 45;
        case 24 -> 208;
        case 25 -> 130;
        case 26 -> 232;
        case 27 -> 163;
        case 28 -> 167;
        case 29 -> 40;
        case 30 -> 173;
        case 31 -> 150;
        case 32 -> 86;
        case 33 -> 189;
        case 34 -> 145;
        case 35 -> 199;
        case 36 -> 110;
        case 37 -> 58;
        case 38 -> 75;
        case 39 -> 203;
        case 40 -> 28;
        case 41 -> 218;
        case 42 -> 133;
        case 43 -> 242;
        case 44 -> 124;
        case 45 -> 223;
        case 46 -> 43;
        case 47 -> 0;
        case 48 -> 202;
        case 49 -> 192;
        case 50 -> 83;
        case 51 -> 95;
        case 52 -> 11;
        case 53 -> 154;
        case 54 -> 226;
        case 55 -> 109;
        case 56 -> 61;
        case 57 -> 160;
        case 58 -> 141;
        case 59 -> 121;
        case 60 -> 177;
        case 61 -> 1;
        case 62 -> 69;
        case 63 -> 243;
        case 64 -> 137;
        case 65 -> 194;
        case 66 -> 119;
        case 67 -> 170;
        case 68 -> 142;
        case 69 -> 97;
        case 70 -> 240;
        case 71 -> 87;
        case 72 -> 228;
        case 73 -> 54;
        case 74 -> 168;
        case 75 -> 122;
        case 76 -> 157;
        case 77 -> 108;
        case 78 -> 245;
        case 79 -> 219;
        case 80 -> 116;
        case 81 -> 62;
        case 82 -> 56;
        case 83 -> 244;
        case 84 -> 7;
        case 85 -> 174;
        case 86 -> 211;
        case 87 -> 115;
        case 88 -> 34;
        case 89 -> 85;
        case 90 -> 23;
        case 91 -> 106;
        case 92 -> 73;
        case 93 -> 135;
        case 94 -> 20;
        case 95 -> 210;
        case 96 -> 66;
        case 97 -> 136;
        case 98 -> 249;
        case 99 -> 179;
        case 100 -> 15;
        case 101 -> 191;
        case 102 -> 88;
        case 103 -> 93;
        case 104 -> 18;
        case 105 -> 82;
        case 106 -> 235;
        case 107 -> 71;
        case 108 -> 44;
        case 109 -> 70;
        case 110 -> 127;
        case 111 -> 180;
        case 112 -> 234;
        case 113 -> 176;
        case 114 -> 215;
        case 115 -> 90;
        case 116 -> 63;
        case 117 -> 104;
        case 118 -> 140;
        case 119 -> 156;
        case 120 -> 101;
        case 121 -> 178;
        case 122 -> 55;
        case 123 -> 252;
        case 124 -> 241;
        case 125 -> 186;
        case 126 -> 99;
        case 127 -> 230;
        case 128 -> 57;
        case 129 -> 147;
        case 130 -> 196;
        case 131 -> 112;
        case 132 -> 19;
        case 133 -> 91;
        case 134 -> 79;
        case 135 -> 181;
        case 136 -> 12;
        case 137 -> 216;
        case 138 -> 165;
        case 139 -> 253;
        case 140 -> 161;
        case 141 -> 175;
        case 142 -> 103;
        case 143 -> 246;
        case 144 -> 77;
        case 145 -> 53;
        case 146 -> 187;
        case 147 -> 236;
        case 148 -> 74;
        case 149 -> 8;
        case 150 -> 76;
        case 151 -> 67;
        case 152 -> 31;
        case 153 -> 120;
        case 154 -> 94;
        case 155 -> 251;
        case 156 -> 247;
        case 157 -> 60;
        case 158 -> 212;
        case 159 -> 143;
        case 160 -> 89;
        case 161 -> 98;
        case 162 -> 81;
        case 163 -> 9;
        case 164 -> 2;
        case 165 -> 123;
        case 166 -> 254;
        case 167 -> 185;
        case 168 -> 39;
        case 169 -> 217;
        case 170 -> 146;
        case 171 -> 29;
        case 172 -> 158;
        case 173 -> 183;
        case 174 -> 92;
        case 175 -> 201;
        case 176 -> 42;
        case 177 -> 214;
        case 178 -> 171;
        case 179 -> 195;
        case 180 -> 200;
        case 181 -> 13;
        case 182 -> 35;
        case 183 -> 46;
        case 184 -> 26;
        case 185 -> 164;
        case 186 -> 155;
        case 187 -> 221;
        case 188 -> 107;
        case 189 -> 132;
        case 190 -> 105;
        case 191 -> 84;
        case 192 -> 49;
        case 193 -> 32;
        case 194 -> 113;
        case 195 -> 36;
        case 196 -> 129;
        case 197 -> 117;
        case 198 -> 149;
        case 199 -> 22;
        case 200 -> 193;
        case 201 -> 38;
        case 202 -> 151;
        case 203 -> 250;
        case 204 -> 227;
        case 205 -> 125;
        case 206 -> 50;
        case 207 -> 207;
        case 208 -> 37;
        case 209 -> 225;
        case 210 -> 48;
        case 211 -> 159;
        case 212 -> 21;
        case 213 -> 64;
        case 214 -> 128;
        case 215 -> 255;
        case 216 -> 220;
        case 217 -> 5;
        case 218 -> 134;
        case 219 -> 59;
        case 220 -> 204;
        case 221 -> 198;
        case 222 -> 118;
        case 223 -> 172;
        case 224 -> 80;
        case 225 -> 68;
        case 226 -> 248;
        case 227 -> 47;
        case 228 -> 17;
        case 229 -> 152;
        case 230 -> 239;
        case 231 -> 102;
        case 232 -> 72;
        case 233 -> 27;
        case 234 -> 139;
        case 235 -> 188;
        case 236 -> 51;
        case 237 -> 25;
        case 238 -> 233;
        case 239 -> 33;
        case 240 -> 6;
        case 241 -> 111;
        case 242 -> 114;
        case 243 -> 237;
        case 244 -> 209;
        case 245 -> 16;
        case 246 -> 184;
        case 247 -> 169;
        case 248 -> 148;
        case 249 -> 52;
        case 250 -> 65;
        case 251 -> 190;
        case 252 -> 182;
        case 253 -> 231;
        case 254 -> 14;
        default -> 153;
      };
      int xorByte = (seed ^ length) & 0xff;
      int evenState = ((xorByte - state) & 0xff);
      int oddState = ((((seed ^ length) & 0xffff) >>> 8) - state & 0xff);
      for (int i = 0; i < payload.length; i++) {
        if (i % 2 == 0) {
          payload[i] = (char) (payload[i] ^ evenState);
          evenState = (((evenState >>> 3 | evenState << 5) ^ payload[i]) & 0xff);
        }
        else {
          payload[i] = (char) (payload[i] ^ oddState);
          oddState = (((oddState >>> 3 | oddState << 5) ^ payload[i]) & 0xff);
        }
      }
      decodedStrings[key] = new String(payload).intern();
    }
    return decodedStrings[key];
  }

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Decodes the string table: each chunk is preceded by its length, and the two payloads use different keys.
  static {
    String payload = "$\237\016g9D\203\037Jt\024:@\374\2126>\004%`\344\245c\201a\363\212)\036~\300";
    int index = 0, step = 3, rotation = "$\237\016g9D\203\037Jt\024:@\374\2126>\004%`\344\245c\201a\363\212)\036~\300".length();

    int offset = -1;
    char limit = '\n';
    boolean lastPayload = false;

    String[] table = new String[6];
    while (true) {
      char[] buf = payload.substring(++offset, offset + limit).toCharArray();
      int i = 0;
      do {
        int key = switch (i % 7) {
          case 0 -> '\u0010';
          case 1 -> 'H';
          case 2 -> 'L';
          case 3 -> '\u000F';
          case 4 -> '_';
          case 5 -> 'P';
          default -> '\u0006';
        };
        buf[i] = (char) (buf[i] ^ (step ^ key));
        i++;
      } while (i < buf.length);

      table[index++] = new String(buf).intern();
      offset += limit;
      if (offset < rotation) {
        limit = payload.charAt(offset);
        continue;
      }
      if (lastPayload) {
        break;
      }
      payload = "\264\306T&`v\332T@\320q\244\205\323$\210\014\374\346\177\"\036T\270\335\271\231uF\241\310\315\324\377\336\037\031qV\3544s2i\006\311@@G\346&\375\355h\276\2538\013\005\233f\232+\022\367\233\334\261l\264\306_\023[\010DLW%/\370\0104r\325\037K\340!\340^x\315*\177\\1\336ph\012\217^\310T\003/\374+FG\012\037\303\250\274\302\316\255S\371\351\262\003\032%i;\000YH\262\340\031\371\372)\\\264#\251\342\357\033\334\335\0011\207\270\261\321B\354";
      rotation = payload.length();
      limit = '$';
      offset = -1;
      step = 125;
      lastPayload = true;
    }
    encodedStrings = table;
    decodedStrings = new String[6];
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  private static String[] loadEncodedNames(long arg0, long arg1) {
    CallLinker site = CallLinker.cells.get(0);
    if (site == null) {
      try {
        site = CallLinker.keep(0, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", namesType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(0, null, failure);
      }
    }
    try {
      return (String[]) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallLinker site = CallLinker.cells.get(1);
    if (site == null) {
      try {
        site = CallLinker.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException failure) {
        site = CallLinker.keep(1, null, CallLinker.failure(failure));
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(1, null, failure);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType namesType() {
    return MethodType.methodType(String[].class, long.class, long.class);
  }

  private static Store certificateStore(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(2);
    if (site == null) {
      try {
        site = CallLinker.keep(2, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(2, null, failure);
      }
    }
    try {
      return (Store) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType storeType() {
    return MethodType.methodType(Store.class, Object.class, long.class, long.class);
  }

  private static Collection signerCollection(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(3);
    if (site == null) {
      try {
        site = CallLinker.keep(3, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(3, null, failure);
      }
    }
    try {
      return (Collection) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType collectionType() {
    return MethodType.methodType(Collection.class, Object.class, long.class, long.class);
  }

  private static SignerInformationStore signerStore(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(4);
    if (site == null) {
      try {
        site = CallLinker.keep(4, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(4, null, failure);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType signerStoreType() {
    return MethodType.methodType(SignerInformationStore.class, Object.class, long.class, long.class);
  }

  private static boolean isEmpty(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(5);
    if (site == null) {
      try {
        site = CallLinker.keep(5, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(5, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType booleanType() {
    return MethodType.methodType(boolean.class, Object.class, long.class, long.class);
  }

  private static int countCandidates(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(8);
    if (site == null) {
      try {
        site = CallLinker.keep(8, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(8, null, failure);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType intType() {
    return MethodType.methodType(int.class, Object.class, long.class, long.class);
  }

  private static Object nextSigner(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(11);
    if (site == null) {
      try {
        site = CallLinker.keep(11, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(11, null, failure);
      }
    }
    try {
      return ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType objectType() {
    return MethodType.methodType(Object.class, Object.class, long.class, long.class);
  }

  private static Iterator iteratorOfSigners(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(12);
    if (site == null) {
      try {
        site = CallLinker.keep(12, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(12, null, failure);
      }
    }
    try {
      return (Iterator) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType iteratorType() {
    return MethodType.methodType(Iterator.class, Object.class, long.class, long.class);
  }

  private static Collection certificatesFor(Object argObj, Object argObj1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(13);
    if (site == null) {
      try {
        site = CallLinker.keep(13, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(13, null, failure);
      }
    }
    try {
      return (Collection) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType collectionPairType() {
    return MethodType.methodType(Collection.class, Object.class, Object.class, long.class, long.class);
  }

  private static SignerId signerIdOf(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(14);
    if (site == null) {
      try {
        site = CallLinker.keep(14, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(14, null, failure);
      }
    }
    try {
      return (SignerId) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType signerIdType() {
    return MethodType.methodType(SignerId.class, Object.class, long.class, long.class);
  }

  private static int countMatches(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(15);
    if (site == null) {
      try {
        site = CallLinker.keep(15, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(15, null, failure);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Object nextMatch(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(18);
    if (site == null) {
      try {
        site = CallLinker.keep(18, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(18, null, failure);
      }
    }
    try {
      return ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Iterator iteratorOfMatches(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(19);
    if (site == null) {
      try {
        site = CallLinker.keep(19, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(19, null, failure);
      }
    }
    try {
      return (Iterator) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Iterator iteratorOfCertificates(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(20);
    if (site == null) {
      try {
        site = CallLinker.keep(20, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(20, null, failure);
      }
    }
    try {
      return (Iterator) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Collection certificatesMatching(Object argObj, Object argObj1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(21);
    if (site == null) {
      try {
        site = CallLinker.keep(21, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(21, null, failure);
      }
    }
    try {
      return (Collection) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Selector selectorFor(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(22);
    if (site == null) {
      try {
        site = CallLinker.keep(22, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(22, null, failure);
      }
    }
    try {
      return (Selector) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType selectorType() {
    return MethodType.methodType(Selector.class, Object.class, long.class, long.class);
  }

  private static SignerId signerIdFrom(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(23);
    if (site == null) {
      try {
        site = CallLinker.keep(23, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(23, null, failure);
      }
    }
    try {
      return (SignerId) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static boolean hasNext(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(24);
    if (site == null) {
      try {
        site = CallLinker.keep(24, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(24, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static Object nextCertificate(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(25);
    if (site == null) {
      try {
        site = CallLinker.keep(25, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(25, null, failure);
      }
    }
    try {
      return ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static boolean addTo(Object argObj, Object argObj1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(27);
    if (site == null) {
      try {
        site = CallLinker.keep(27, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(27, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType booleanPairType() {
    return MethodType.methodType(boolean.class, Object.class, Object.class, long.class, long.class);
  }

  private static byte[] encodedOfCert(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(28);
    if (site == null) {
      try {
        site = CallLinker.keep(28, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(28, null, failure);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType bytesType() {
    return MethodType.methodType(byte[].class, Object.class, long.class, long.class);
  }

  private static SignatureSettings settingsOf(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(30);
    if (site == null) {
      try {
        site = CallLinker.keep(30, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", settingsType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(30, null, failure);
      }
    }
    try {
      return (SignatureSettings) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType settingsType() {
    return MethodType.methodType(SignatureSettings.class, Object.class, long.class, long.class);
  }

  private static byte[] encodedOfHolder(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(31);
    if (site == null) {
      try {
        site = CallLinker.keep(31, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(31, null, failure);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static boolean isStrict(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(32);
    if (site == null) {
      try {
        site = CallLinker.keep(32, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(32, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static ChainVerifier chainOf(Object argObj, Object argObj1, Object argObj2, boolean arg3, long arg4, long arg5) {
    CallLinker site = CallLinker.cells.get(34);
    if (site == null) {
      try {
        site = CallLinker.keep(34, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", chainType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(34, null, failure);
      }
    }
    try {
      return (ChainVerifier) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, argObj2, arg3, arg4, arg5);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType chainType() {
    return MethodType.methodType(ChainVerifier.class, Object.class, Object.class, Object.class, boolean.class, long.class, long.class);
  }

  private static boolean verifiedBy(Object argObj, Object argObj1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(35);
    if (site == null) {
      try {
        site = CallLinker.keep(35, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(35, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static SignerInformationVerifier verifierOf(Object argObj, Object argObj1, long arg2, long arg3) throws OperatorCreationException {
    CallLinker site = CallLinker.cells.get(36);
    if (site == null) {
      try {
        site = CallLinker.keep(36, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(36, null, failure);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType verifierType() {
    return MethodType.methodType(SignerInformationVerifier.class, Object.class, Object.class, long.class, long.class);
  }

  private static JcaSignerInfoVerifierBuilder sharedBuilder(long arg0, long arg1) {
    CallLinker site = CallLinker.cells.get(37);
    if (site == null) {
      try {
        site = CallLinker.keep(37, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(37, null, failure);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType builderType() {
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, long.class, long.class);
  }

  private static X509Certificate certificateOf(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(38);
    if (site == null) {
      try {
        site = CallLinker.keep(38, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(38, null, failure);
      }
    }
    try {
      return (X509Certificate) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType certificateType() {
    return MethodType.methodType(X509Certificate.class, Object.class, long.class, long.class);
  }

  private static void writeContent(Object argObj, Object argObj1, long arg2, long arg3) throws IOException {
    CallLinker site = CallLinker.cells.get(40);
    if (site == null) {
      try {
        site = CallLinker.keep(40, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(40, null, failure);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType voidPairType() {
    return MethodType.methodType(void.class, Object.class, Object.class, long.class, long.class);
  }

  private static CMSTypedData contentOf(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(41);
    if (site == null) {
      try {
        site = CallLinker.keep(41, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(41, null, failure);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType typedDataType() {
    return MethodType.methodType(CMSTypedData.class, Object.class, long.class, long.class);
  }

  private static byte[] toByteArray(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(42);
    if (site == null) {
      try {
        site = CallLinker.keep(42, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(42, null, failure);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static byte[] prefixOf(Object argObj, int arg1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(45);
    if (site == null) {
      try {
        site = CallLinker.keep(45, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesWithIntType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(45, null, failure);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType bytesWithIntType() {
    return MethodType.methodType(byte[].class, Object.class, int.class, long.class, long.class);
  }

  private static boolean bytesEqual(Object argObj, Object argObj1, long arg2, long arg3) {
    CallLinker site = CallLinker.cells.get(46);
    if (site == null) {
      try {
        site = CallLinker.keep(46, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(46, null, failure);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(argObj, argObj1, arg2, arg3);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static byte[] sliceOf(Object argObj, int arg1, int arg2, long arg3, long arg4) {
    CallLinker site = CallLinker.cells.get(49);
    if (site == null) {
      try {
        site = CallLinker.keep(49, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesWithIntsType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(49, null, failure);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2, arg3, arg4);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType bytesWithIntsType() {
    return MethodType.methodType(byte[].class, Object.class, int.class, int.class, long.class, long.class);
  }

  private static String messageOf(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(50);
    if (site == null) {
      try {
        site = CallLinker.keep(50, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(50, null, failure);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, Object.class, long.class, long.class);
  }

  private static int probeFlag(long arg0, long arg1) {
    CallLinker site = CallLinker.cells.get(51);
    if (site == null) {
      try {
        site = CallLinker.keep(51, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromLongsType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(51, null, failure);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType intFromLongsType() {
    return MethodType.methodType(int.class, long.class, long.class);
  }

  private static void touch(Object argObj, long arg1, long arg2) {
    CallLinker site = CallLinker.cells.get(52);
    if (site == null) {
      try {
        site = CallLinker.keep(52, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
      }
      catch (LinkageError failure) {
        site = CallLinker.keep(52, null, failure);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(argObj, arg1, arg2);
    }
    catch (Throwable _t) {
      throw CallLinker.pass(_t);
    }
  }

  private static MethodType voidType() {
    return MethodType.methodType(void.class, Object.class, long.class, long.class);
  }

  // Caches, per slot, either the linked call site or the linkage error that occurred.
  private static final class CallLinker {
    static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<>(53);

    final Object value;
    final LinkageError error;

    CallLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinker keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallLinker(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType types = bootstrap.type();
        if (types.parameterCount() < 2
            || types.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object bound = bootstrap.invokeWithArguments(args);
        if (!(bound instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) bound).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return bound;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError error;
      if (e.getCause() instanceof LinkageError) {
        error = (LinkageError) e.getCause();
      }
      else {
        error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
      }
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
