/*
 * Holds three session objects, a product configuration, a viewer frame and a connect request,
 * behind plain getters and setters with no checks; each is null until set.
 */
package com.jalvoro.javaclient;

public class SessionHandlers
{
	private ProductConfig primary;
	private ViewerFrame secondary;
	private ConnectRequest tertiary;

	public ProductConfig getPrimary()
	{
		return this.primary;
	}

	public void setPrimary(ProductConfig primary) {
		this.primary = primary;
	}

	public ConnectRequest getTertiary() {
		return this.tertiary;
	}

	public void setTertiary(ConnectRequest tertiary) {
		this.tertiary = tertiary;
	}

	public ViewerFrame getSecondary() {
		return this.secondary;
	}

	public void setSecondary(ViewerFrame secondary) {
		this.secondary = secondary;
	}
}
