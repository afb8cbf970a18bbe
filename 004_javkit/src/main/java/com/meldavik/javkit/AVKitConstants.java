/*
 * Palette constants read from native code when the interface initializes.
 */
package com.meldavik.javkit;

public interface AVKitConstants {
  public final static int AVPALETTE_SIZE = AVKitJNI.AVPALETTE_SIZE_get();
  public final static int AVPALETTE_COUNT = AVKitJNI.AVPALETTE_COUNT_get();
}
