package com.oracle.determinations.interview.engine.screens;

/**
 * Shows an image (screen file control type "Image"): a file of the policy model's resources
 * (control property "file-name", under interview-theme/resources/images/) or a URL (control property "url").
 */
public class ImageInterviewControl extends LocalAbstractInterviewControl
{
	public String getImageFileName()
	{
		return (String) controlTemplate.getControlProperty("file-name", null);
	}

	public String getFileName()
	{
		return getImageFileName();
	}

	public String getImageUrl()
	{
		return (String) controlTemplate.getControlProperty("url", null);
	}

	public String getUrl()
	{
		return getImageUrl();
	}

	public String getImageURL()
	{
		return getImageUrl();
	}

	/** left, center or right (control property "horizontal-align", default left). */
	public String getHorizontalAlign()
	{
		return (String) controlTemplate.getControlProperty("horizontal-align", "left");
	}
}
