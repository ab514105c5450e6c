package com.syvaria.contact.ui.camera;

import java.io.Serializable;

/**
 * A crop as numbers (CropImageActivity2.createSerialMatrix): the cut in the image, where it sits in
 * the frame, the frame's size and the image matrix.
 */
public class SerializableMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    public int realX;
    public int realY;
    public int realW;
    public int realH;
    public float realScale;
    public int inBitmapLeft;
    public int inBitmapTop;
    public int width;
    public int height;
    public float[] matrixValus;
}
