package photos.eyeq.dynamic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "photos.eyeq.dynamic";
  public static final String BUILD_TYPE = "release";
  public static final String DYNAMIC_KEY = "YOUR_DYNAMIC_KEY";
  public static final String DYNAMIC_CERT = "[cRaY[`n[kiX[bq[CiwNdV]lYklTmXrBRbhPuFhQSgfMW|gV^dGukRRcbqUH[c_i@HvGb|sYR[biZcQaQcfmTKjaWoTyLX`VVAtSnho`LtFM^`YY~kt]Xt\\RZoC`TjiResXndRZaOY\\Zm^Tkv`^kBnhXbmQFiCG{SVnk[TCirGIwhDwcSh\\\\z\\wxQvnePjaXu[`Tu_sq[ZoWi^_b|m]dq{||q}m}~q^V^UskpU^oyYYo~TSpbaePwuaTtU[~QzeS";
}
