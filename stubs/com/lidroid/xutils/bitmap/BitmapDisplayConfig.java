/* Stand-in for xUtils 2's BitmapDisplayConfig: the display settings passed to BitmapLoadCallBack;
 * this stand-in has no settings (images are only scaled down to fit the screen). */
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
