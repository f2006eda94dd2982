// Stand-in for the ad network's ad request; the stand-in AdView needs nothing from it.
package com.google.ads;

public class AdRequest {
}
