package nl.quabeno.lowcost;

import java.io.Serializable;

/**
 * An extra booking link of an offer: the seller's code and the address to open.
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String url;

	public Link(String code, String url) {
		this.code = code;
		this.url = url;
	}

	public String getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}
}
