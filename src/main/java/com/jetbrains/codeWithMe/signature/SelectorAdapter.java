package com.jetbrains.codeWithMe.signature;

import org.bouncycastle.util.Selector;

// Matches what the wrapped selector does not: given the signer's id, it selects the other certificates, the path.
final class SelectorAdapter<T> implements Selector<T> {
  private final Selector<T> selector;

  SelectorAdapter(Selector<T> selector) {
    this.selector = selector;
  }

  @Override
  public boolean match(T candidate) {
    return !selector.match(candidate);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object clone() {
    return new SelectorAdapter<>((Selector<T>) selector.clone());
  }
}
