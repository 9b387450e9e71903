// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions): not the runtime, only
// what this project's extensions call and what a runtime's part needs to drive them.
package com.adobe.fre;

/**
 * What the runtime instantiates for an extension: initialize, then createContext for each context
 * the ActionScript side asks for, and dispose when the extension is unloaded.
 */
public interface FREExtension
{
    void initialize();

    FREContext createContext( String contextType );

    void dispose();
}
