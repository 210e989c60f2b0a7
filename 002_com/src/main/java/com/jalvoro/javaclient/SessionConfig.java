/*
 * Plain holder for three session settings, protocol, video and input, each read and set through
 * its own accessor pair with no checks; all three start null.
 */
package com.jalvoro.javaclient;

public class SessionConfig {


	private ProductConfig protocol;

	private ClientController video;

	private InputConfig input;

	public ProductConfig getProtocol() {
		return protocol;
	}

	public void setProtocol(ProductConfig protocol) {
		this.protocol = protocol;
	}

	public InputConfig getInput() {
		return input;
	}

	public void setInput(InputConfig input) {
		this.input = input;
	}

	public ClientController getVideo() {
		return video;
	}

	public void setVideo(ClientController video) {
		this.video = video;
	}
}
