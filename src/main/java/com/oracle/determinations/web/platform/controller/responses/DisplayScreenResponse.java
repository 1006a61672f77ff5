package com.oracle.determinations.web.platform.controller.responses;

/**
 * A response indicating to the client to display the given screen.
 */
public class DisplayScreenResponse extends Response {

	/**
	 * The content type of the screen to be displayed.
	 */
	private final String contentType;

	/**
	 * The character encoding of the screen.
	 */
	private final String characterEncoding;

	/**
	 * The contents of the screen.
	 */
	private final String content;

	/**
	 * Construct a new <code>DisplayScreenResponse</code> with a specified content type and
	 * screen contents.
	 * 
	 * @param contentType
	 *            the MIME type associtated with the screen.
	 * @param content
	 *            the contents of the screen.
	 */
	public DisplayScreenResponse(String contentType, String content) {
		this.characterEncoding = "utf-8";
		this.contentType = contentType;
		this.content = content;
	}

	/**
	 * Returns the content type of the screen.
	 * 
	 * @return the content type of the screen.
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * Returns the character encoding of the screen.
	 * 
	 * @return the character encoding of the screen.
	 */
	public String getCharacterEncoding() {
		return this.characterEncoding;
	}

	/**
	 * Returns the contents of the screen.
	 * 
	 * @return the contents of the screen.
	 */
	public String getContent() {
		return this.content;
	}

    @Override
    public String toString() {
        String result = "";

        result += "contentType:" + this.getContentType() + "'\n";
        result += "characterEncoding:" + this.getCharacterEncoding() + "'\n";
        result += "content:" + this.getContent() + "\n";

        return result;
    }
}
