package com.lorlato.extensions.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class the AIR runtime instantiates for the Kiip extension.
 */
public class KiipExtension implements FREExtension {

  @Override
  public void initialize() {
  }

  @Override
  public FREContext createContext(String contextType) {
    return new KiipExtensionContext();
  }

  @Override
  public void dispose() {
  }
}
