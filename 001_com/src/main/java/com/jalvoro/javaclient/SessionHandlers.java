package com.jalvoro.javaclient;

public class SessionHandlers
{
	private ProductConfig primary;
	private ViewerController secondary;
	private ConnectionInfo tertiary;

	public ProductConfig getPrimary()
	{
		return this.primary;
	}

	public void setPrimary(ProductConfig primary) {
		this.primary = primary;
	}

	public ConnectionInfo getTertiary() {
		return this.tertiary;
	}

	public void setTertiary(ConnectionInfo tertiary) {
		this.tertiary = tertiary;
	}

	public ViewerController getSecondary() {
		return this.secondary;
	}

	public void setSecondary(ViewerController secondary) {
		this.secondary = secondary;
	}
}
