package com.elrador.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base (English) message bundle for the ZumoDrive Client user interface. It holds no
 * entries: the msgids are the English texts, so every lookup misses and the caller's msgid (or
 * its plural form) is shown. The translated bundles (Messages_fr and others) fall back to it.
 */
public class Messages extends ResourceBundle
{
  /** No translation is held here: always null. */
  public Object lookup(String msgid) {
    return null;
  }

  public Object handleGetObject(String key) throws MissingResourceException {
    return lookup(key);
  }

  public Enumeration getKeys() {
    return Collections.enumeration(Collections.<String>emptyList());
  }

  /** English plural rule: the second form for every count other than 1. */
  public static long pluralEval(long n) {
    return (n != 1 ? 1 : 0);
  }

  public ResourceBundle getParent() {
    return parent;
  }
}
