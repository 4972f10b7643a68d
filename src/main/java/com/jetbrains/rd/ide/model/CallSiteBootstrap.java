/*
 * Serves as an invokedynamic bootstrap. Each linked site becomes a ConstantCallSite whose target
 * packs all arguments into an Object[] and passes them to dispatch, together with the caller's
 * Lookup. dispatch reads the long key from the second-to-last argument and resolves the matching
 * entry of members through that Lookup, which makes members private to the caller reachable. It
 * caches the handle in linked and invokes it with the arguments that come before the key. The
 * seed, the last argument, is dropped without being read.
 */
package com.jetbrains.rd.ide.model;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Map.entry;

import com.jetbrains.codeWithMe.signature.ChainVerifier;
import com.jetbrains.codeWithMe.signature.CmsSignatureVerifier;
import com.jetbrains.codeWithMe.signature.SignatureSettings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Links the call sites of InfoSerializer and CmsSignatureVerifier. Each call ends with (key, seed): the key
 * names the member that the call site calls with the leading arguments, found through the caller's lookup.
 */
public final class CallSiteBootstrap {
  /**
   * Resolution waits until a caller's Lookup is known, because several entries need the caller's
   * class or its access rights.
   */
  private interface Member {
    MethodHandle find(MethodHandles.Lookup caller) throws ReflectiveOperationException;
  }

  /**
   * Map.ofEntries throws IllegalArgumentException on a repeated key, so an entry that reuses a key
   * makes class initialization fail. Entries built with virtual take the receiver as the first
   * remaining argument. The static getters take no arguments, so their sites pass only the key and
   * the seed.
   */
  private static final Map<Long, Member> members = Map.ofEntries(
    // CmsSignatureVerifier
    entry(-1813302485175143107L, caller -> caller.findStaticGetter(CmsSignatureVerifier.class, "encodedStrings", String[].class)),
    virtual(-1820327889304347597L, CMSSignedData.class, "getCertificates", Store.class),
    virtual(-1820848298333195586L, CMSSignedData.class, "getSignerInfos", SignerInformationStore.class),
    virtual(-1820733767225197318L, SignerInformationStore.class, "getSigners", Collection.class),
    virtual(-1820196446316460779L, Collection.class, "isEmpty", boolean.class),
    virtual(-1820097810599935645L, Collection.class, "size", int.class),
    virtual(-1820074211652313640L, Collection.class, "iterator", Iterator.class),
    virtual(-1814661693976774325L, Iterator.class, "next", Object.class),
    virtual(-1814156917344804099L, Iterator.class, "hasNext", boolean.class),
    virtual(-1820712657213861258L, SignerInformation.class, "getSID", SignerId.class),
    virtual(-1820593750028613115L, Store.class, "getMatches", Collection.class, Selector.class),
    entry(-1821127046790746753L, caller -> caller.findStatic(CmsSignatureVerifier.class, "wrapSelector", methodType(Selector.class, Selector.class))),
    virtual(-1820947482962737880L, List.class, "add", boolean.class, Object.class),
    virtual(-1821013104982674252L, X509CertificateHolder.class, "getEncoded", byte[].class),
    entry(-1820896766656488358L, caller -> caller.findGetter(CmsSignatureVerifier.class, "settings", SignatureSettings.class)),
    entry(-1821369481658612879L, caller -> caller.findGetter(CmsSignatureVerifier.class, "strict", boolean.class)),
    entry(-1824052185637934615L, caller -> caller.findConstructor(ChainVerifier.class,
      methodType(void.class, SignatureSettings.class, byte[].class, List.class, boolean.class))),
    entry(-1821323002371126695L, caller -> caller.findStaticGetter(CmsSignatureVerifier.class, "verifierBuilder", JcaSignerInfoVerifierBuilder.class)),
    virtual(-1823974813936061515L, ChainVerifier.class, "getCertificate", X509Certificate.class),
    virtual(-1821264887654706669L, JcaSignerInfoVerifierBuilder.class, "build", SignerInformationVerifier.class, X509Certificate.class),
    virtual(-1821188100972197952L, SignerInformation.class, "verify", boolean.class, SignerInformationVerifier.class),
    virtual(-1821646797984682948L, CMSSignedData.class, "getSignedContent", CMSTypedData.class),
    virtual(-1821594046916122246L, CMSTypedData.class, "write", void.class, OutputStream.class),
    virtual(-1821510381766362105L, ByteArrayOutputStream.class, "toByteArray", byte[].class),
    entry(-1821462217872031205L, caller -> caller.findStatic(Arrays.class, "copyOf", methodType(byte[].class, byte[].class, int.class))),
    entry(-1821918268647141524L, caller -> caller.findStatic(Arrays.class, "equals", methodType(boolean.class, byte[].class, byte[].class))),
    entry(-1821891013963567369L, caller -> caller.findStatic(Arrays.class, "copyOfRange", methodType(byte[].class, byte[].class, int.class, int.class))),
    virtual(-1821810910794705203L, Throwable.class, "getMessage", String.class),
    // The probe reads the size of the string table, and touch hashes its argument: neither changes a result.
    entry(-1821769308052845744L, caller -> MethodHandles.filterReturnValue(
      caller.findStaticGetter(CmsSignatureVerifier.class, "encodedStrings", String[].class), MethodHandles.arrayLength(String[].class))),
    virtual(-1822268665631435829L, Object.class, "hashCode", int.class),
    // InfoSerializer: its serial name, set once it has loaded, and sameFailure
    entry(-9024268293094615532L, caller -> MethodHandles.filterReturnValue(
      MethodHandles.filterReturnValue(instance(caller), caller.findVirtual(caller.lookupClass(), "getDescriptor", methodType(SerialDescriptor.class))),
      caller.findVirtual(SerialDescriptor.class, "getSerialName", methodType(String.class)))),
    entry(-9023510741422780575L, caller -> MethodHandles.collectArguments(caller.findVirtual(caller.lookupClass(), "sameFailure",
      methodType(UnknownFieldException.class, UnknownFieldException.class)), 0, instance(caller)))
  );

  /**
   * Caches by key alone, so whichever caller links a key first fixes the handle for every later
   * site that uses that key. Two threads linking a new key at once may each resolve it, and the
   * later put replaces the earlier one.
   */
  private static final Map<Long, MethodHandle> linked = new ConcurrentHashMap<>();

  private CallSiteBootstrap() {
  }

  /**
   * Returns a call site of exactly the given type whose target calls the member named by the key argument.
   */
  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) throws ReflectiveOperationException {
    // Found through this class's own Lookup because dispatch is private.
    MethodHandle dispatch = MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "dispatch",
      methodType(Object.class, MethodHandles.Lookup.class, Object[].class));
    // bindTo fixes the caller. asCollector gathers exactly type.parameterCount() arguments and
    // boxes primitives, so the key arrives as a Long. asType converts the Object result back to
    // the site's return type, by unboxing or casting it, or drops it for void. For example, a site
    // calling Collection.size receives {collection, key, seed} and its Integer result is unboxed
    // to int.
    return new ConstantCallSite(dispatch.bindTo(caller).asCollector(Object[].class, type.parameterCount()).asType(type));
  }

  private static Object dispatch(MethodHandles.Lookup caller, Object[] arguments) throws Throwable {
    long key = (Long) arguments[arguments.length - 2];
    MethodHandle target = linked.get(key);
    if (target == null) {
      Member member = members.get(key);
      // An unknown key surfaces as an Error rather than as a checked exception.
      if (member == null) {
        throw new NoSuchMethodError("No member is linked to the call site key " + key);
      }
      try {
        target = member.find(caller);
      }
      catch (ReflectiveOperationException e) {
        // Lookup failures become LinkageError, so the call site does not need to handle
        // ReflectiveOperationException.
        throw new LinkageError(e.getMessage(), e);
      }
      linked.put(key, target);
    }
    // Drops the key and the seed. invokeWithArguments spreads the rest and converts each argument
    // to the handle's parameter type, so a wrongly typed argument fails here at the call.
    return target.invokeWithArguments(Arrays.copyOf(arguments, arguments.length - 2));
  }

  /**
   * The parameter order mirrors methodType: the result type comes first, then the parameter types.
   * findVirtual also resolves interface methods such as Collection.size.
   */
  private static Map.Entry<Long, Member> virtual(long key, Class<?> owner, String name, Class<?> result, Class<?>... parameters) {
    return entry(key, caller -> caller.findVirtual(owner, name, methodType(result, parameters)));
  }

  // The instance of the calling Kotlin object
  private static MethodHandle instance(MethodHandles.Lookup caller) throws ReflectiveOperationException {
    // Reads the static INSTANCE field that a Kotlin object carries. The serial-name entry pipes
    // this instance into getDescriptor and then getSerialName, so its site passes only the key and
    // the seed. The sameFailure entry uses collectArguments to put the instance in front of the
    // exception, so its site passes just the exception. Both require the caller to be a Kotlin
    // object that has those methods.
    return caller.findStaticGetter(caller.lookupClass(), "INSTANCE", caller.lookupClass());
  }
}
