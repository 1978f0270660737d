/*
 * Serializable record describing one photo or video entry, with its file path and two selection
 * flags.
 */
package com.melbelio.jinxingda.b;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoStore implements Serializable{
    public String title;
    public String summary;
    public boolean selected = false;
    public boolean checked = false;
    public String path;
    public boolean isVideo;
    /**
     * Because this list is static, one list is shared by the whole process and is not written out
     * when an instance is serialized.
     */
    public static List<PhotoStore> items = new ArrayList<PhotoStore>();
}
