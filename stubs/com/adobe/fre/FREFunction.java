// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions).
package com.adobe.fre;

/**
 * A native function the ActionScript side calls by the name its context's getFunctions maps it to.
 */
public interface FREFunction
{
    FREObject call( FREContext context, FREObject[] args );
}
