package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.BufferedResource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Formats image controls as base64 encoded strings.
 */

public class ImageControlFormatter {
    private ResourceManager resourceManager;

    public ImageControlFormatter(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Formats an image control by returning it as a base64 encoded string
     * <p/>
     * @param imageFileName the name of the image file
     * @return a base64 encoded string of the image
     */

    public String formatImageControlAsBase64(String imageFileName) throws IOException {
        // Images are looked up under "images/", and the whole file is read into memory before
        // encoding.
        BufferedResource bufferedResource = resourceManager.getResource(null, "images/" + imageFileName);
        InputStream inStr = bufferedResource.getContent();
        byte[] imageBytes = IOUtils.toByteArray(inStr);
        String base64Image = Base64.encodeToString(imageBytes);
        return base64Image;
    }

    public String getImageMimeType(String imageFileName) {
        // Uses the same lookup as formatImageControlAsBase64, so both describe the same resource.
        BufferedResource bufferedResource = resourceManager.getResource(null, "images/" + imageFileName);
        return bufferedResource.getMimeType();
    }
}
