/*
 * Bundles seven adjustable picture settings, each a PropertyInt carrying its own min, max and
 * current value, so limits travel with the value. Fields are public and the constructor stores the
 * references it is given.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class PictureParameters {
    public PropertyInt saturation;
    public PropertyInt brightness;
    public PropertyInt contrast;
    public PropertyInt sharpness;
    public PropertyInt rgbR;
    public PropertyInt rgbG;
    public PropertyInt rgbB;

    public PictureParameters(PropertyInt saturation, PropertyInt brightness, PropertyInt contrast, PropertyInt sharpness, PropertyInt rgbR, PropertyInt rgbG, PropertyInt rgbB) {
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;
        this.sharpness = sharpness;
        this.rgbR = rgbR;
        this.rgbG = rgbG;
        this.rgbB = rgbB;
    }
}
