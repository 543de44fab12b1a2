package com.QuariMex.Layers.FisicoLayer.Helpers;

import java.util.regex.Pattern;

/**
 * Tells whether a text already holds HTML: an opening, closing or self-closing tag, or a
 * character entity such as "&amp;" or "&#10;".
 */
public class DetectHtml {
  private static final Pattern HTML = Pattern.compile(
      "<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>|&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

  public static boolean isHtml(String texto) {
    return texto != null && HTML.matcher(texto).find();
  }
}
