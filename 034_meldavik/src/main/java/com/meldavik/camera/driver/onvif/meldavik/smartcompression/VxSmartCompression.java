package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirror of {@link SmartCompression} object, with {@link VxVideoSourceCompression} and {@link VxDynamicGOP}
 * subclasses for custom handling of objects in those lists.
 * This is necessary to being able to handle SP5 and non-SP5 SmartCompression objects.
 * Generated code has just raw types in its lists, which are replaced here with the subclasses.
 */
public class VxSmartCompression
{
    /**
     * Both lists start empty and are returned live, so callers fill them through the getters.
     */
    private List<VxVideoSourceCompression> videoSourceCompression = new ArrayList<>();
    private List<VxDynamicGOP> dynamicGOP = new ArrayList<>();

    public List<VxVideoSourceCompression> getVideoSourceCompression()
    {
        return videoSourceCompression;
    }

    /**
     * Entries are matched to encoder configurations by token when built from settings.
     */
    public List<VxDynamicGOP> getDynamicGOP()
    {
        return dynamicGOP;
    }
}
