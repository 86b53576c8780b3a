package com.Renrivo.android.colors;

/**
 * Color resource ids of this app project.
 */
public final class R {
  private R() {}

  public static final class color {
    public final static int nameA = 0x7f0600c0;

    public final static int nameB = 0x7f0600c1;

    public final static int nameC = 0x7f0600c2;

    public final static int nameD = 0x7f0600c3;

    public final static int nameE = 0x7f0600c4;

    public final static int nameF = 0x7f0600c5;

    public final static int nameFallback = 0x7f0600c6;

    public final static int nameG = 0x7f0600c7;

    public final static int nameH = 0x7f0600c8;

    public final static int nameI = 0x7f0600c9;

    public final static int nameJ = 0x7f0600ca;

    public final static int nameK = 0x7f0600cb;

    public final static int nameL = 0x7f0600cc;

    public final static int nameM = 0x7f0600cd;

    public final static int nameN = 0x7f0600ce;

    public final static int nameO = 0x7f0600cf;

    public final static int nameP = 0x7f0600d0;

    public final static int nameQ = 0x7f0600d1;

    public final static int nameR = 0x7f0600d2;

    public final static int nameS = 0x7f0600d3;

    public final static int nameT = 0x7f0600d4;

    public final static int nameU = 0x7f0600d5;

    public final static int nameV = 0x7f0600d6;

    public final static int nameW = 0x7f0600d7;

    public final static int nameX = 0x7f0600d8;

    public final static int nameY = 0x7f0600d9;

    public final static int nameZ = 0x7f0600da;

    private color() {}
  }
}
