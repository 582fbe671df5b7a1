// Stand-in for the app maker's ad library class com.bsoft.core.AdConfig (the library is not
// available here). The app only declares a field of this type.
package com.bsoft.core;

public class AdConfig {
}
